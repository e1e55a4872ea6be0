/*
 * Reads the version code or version name of this app or another package from PackageManager, and
 * checks whether a package is installed by asking for its launch intent. The overloads without a
 * package name pass this app's package name into the by-name versions. A null or empty name yields
 * -1 or null rather than an exception.
 */
package com.syvinix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public class CPackageUtils {

    private CPackageUtils() {
        throw new UnsupportedOperationException("CPackageUtils cannot be initialized");
    }

    // 获得versionCode
    public static int getVersionCode(Context context) {
        // Returns -1 when the package lookup fails.
        return getAppVersionCode(context, getPackageName(context));
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    // 根据包名获取应用的versionCode
    public static int getAppVersionCode(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return -1;
        }
        PackageInfo packageInfo;
        try {
            // Flags 0 request only the basic PackageInfo, which is enough for the version fields.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            return packageInfo == null ? -1 : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 根据包名判断是否安装此应用
    public static boolean isAppInstalled(Context context, @NonNull String packageName) {
        // The null check runs despite @NonNull, because the annotation is not enforced at runtime.
        if (packageName == null || packageName.isEmpty()) return false;
        // An installed package that has no launcher activity also reports false.
        return context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    // 获得versionName
    public static String getVersionName(Context context) {
        return getAppVersionName(context, getPackageName(context));
    }

    // 根据包名获取应用的versionName
    public static String getAppVersionName(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        PackageInfo packageInfo;
        try {
            // NameNotFoundException for a package that is not installed leads to the null at the
            // end.
            packageInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            return packageInfo == null ? null : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

}
