/*
 * Builds Android intents for dialing, calling, SMS, APK install, web pages, app launch and this
 * app's settings screens. Some methods only return the Intent for the caller to start. The others
 * start it themselves, on either the Context passed in or the one from CUtils.getContext(). Most
 * of the launchers catch and print or log exceptions; jumpSystemWeb lets them reach the caller.
 * The two settings helpers check resolveActivity first and show a toast when nothing handles the
 * intent. No state is shared between methods.
 */
package com.syvinix.utils;

import static android.Manifest.permission.CALL_PHONE;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.FileProvider;

import java.io.File;

public class CIntentUtils {

    /**
     * Throwing here means the class can only be used through its static methods, even if something
     * tries to instantiate it by reflection.
     */
    private CIntentUtils() {
        throw new UnsupportedOperationException("CIntentUtils cannot be initialized");
    }

    //1、判断该intent是否有效
    public static boolean isIntentAvailable(@NonNull Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity adds to implicit intents. A true result therefore means startActivity
        // should not throw ActivityNotFoundException for lack of a handler.
        return context
                .getApplicationContext()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    //2、直接跳转拨号页面(不自动拨打)
    public static void callPhone2Page(String phone) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and needs no permission. The
            // number is concatenated as given, so "123" becomes "tel:123".
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            // An activity started from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            CUtils.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //3、直接拨打电话(6.0以上需要申请动态权限)
    @RequiresPermission(CALL_PHONE)
    public static void callPhone(String phone) {
        try {
            // This action string is the value of Intent.ACTION_CALL, which places the call
            // directly. On API 23+ CALL_PHONE must be granted at runtime; otherwise startActivity
            // throws a SecurityException, which is caught and printed below.
            Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
            intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            CUtils.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned without flags, so a caller starting it from a non-Activity context must add
     * FLAG_ACTIVITY_NEW_TASK itself.
     */
    public static Intent dialIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    }

    //5、安装应用(参数：file需要安装文件，authority需要跟在Manifest中初始化的时候设置一个保持一致)
    public static Intent installIntent(Context context, File file, String authority) {
        // A null file yields a null intent, so callers must check the result before starting it.
        if (file == null) return null;
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri data;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            data = Uri.fromFile(file);
        } else {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(context.getApplicationContext(), authority, file);
        }
        // This MIME type marks the data as an APK, so the package installer is the activity that
        // resolves it.
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        return intent;
    }

    //4、系统发送短信
    public static Intent smsIntent(String number, String body) {
        // ACTION_SENDTO with the smsto: scheme restricts the chooser to messaging apps, and the
        // "sms_body" extra pre-fills the message text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", body);
        return intent;
    }

    //6、系统显示一个网址
    public static void jumpSystemWeb(String msg) {
        // There is no try/catch here, so an ActivityNotFoundException reaches the caller. msg must
        // carry its scheme, because a string without one may match no activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(msg));
        CUtils.getContext().startActivity(intent);
    }

    //9、跳转系统设置-设置该App的详情页面
    public static void jumpToSettingPage(Context context) {
        try {
            Uri uri = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

            // A null result means no settings activity handles this intent, so a toast is shown
            // instead of letting startActivity throw.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                CToastUtils.show("请先到[权限管理页面]为[示例应用]开启权限~~");
            } else {
                // No FLAG_ACTIVITY_NEW_TASK is set, so the context is expected to be an Activity.
                // Any exception raised here is logged through CLogger.
                context.startActivity(intent);
            }
        } catch (Exception e) {
            CLogger.e("CIntentUtils", "==jumpToSettingPage======e:" + e.toString());
        }
    }

    //10、跳转系统设置-跳转系统设置界面打开push开启画面
    public static void jumpToPushSettingPage(Context context) {
        try {
            // The settings screen opens only while notifications are disabled; when they are
            // enabled, the call does nothing. The target is the app-details page, built with
            // Uri.fromParts in the same package:<name> form as jumpToSettingPage.
            if (!CPermissionUtils.isNotificationEnabled()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // 下面这种方案是直接跳转到当前应用的设置界面。
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            CLogger.e("CIntentUtils", "===jumpToPushSettingPage=====e:" + e.toString());
        }
    }

    //7、跳转应用
    public static void jumpOtherApp(String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity. startActivity then fails, and the exception is printed.
            Intent intent = CIntentUtils.openAppIntent(CUtils.getContext(), packageName);
            CUtils.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Intent openAppIntent(Context context, String packageName) {
        return context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Follows the same resolve-then-start pattern as jumpToSettingPage, but targets the
     * overlay-permission screen. ACTION_MANAGE_OVERLAY_PERMISSION exists from API 23, so older
     * devices resolve nothing and get the toast.
     */
    public static void jumpToOverFloatingPage(Context context) {
        try {
            Uri uri = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,uri);

            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                CToastUtils.show("请先到[权限管理页面]为[示例应用]开启悬浮窗权限~~");
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            CLogger.e("CIntentUtils", "==jumpToOverFloatingPage======e:" + e.toString());
        }
    }
}
