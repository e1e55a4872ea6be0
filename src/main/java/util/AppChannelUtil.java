/*
 * Reads the APP_CHANNEL string from the application element's manifest meta-data, and answers null
 * whenever it cannot be read.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 类描述：读取应用的分发渠道(清单文件 application 下的 meta-data "APP_CHANNEL")
 */
public class AppChannelUtil {

    private static final String CHANNEL_KEY = "APP_CHANNEL";

    private AppChannelUtil() {
        throw new UnsupportedOperationException("AppChannelUtil cannot be initialized");
    }

    /**
     * @return 渠道名，未配置时为 null
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data; getString also gives
            // null for a missing or non-string key.
            return info.metaData == null ? null : info.metaData.getString(CHANNEL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup answers the same null as an unset channel.
            return null;
        }
    }
}
