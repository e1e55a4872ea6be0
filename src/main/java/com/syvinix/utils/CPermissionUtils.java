/*
 * Checks this app's permission state through the context from CUtils.getContext(). Overlay
 * permission is checked in two ways: a reflective AppOpsManager.checkOp call, and
 * Settings.canDrawOverlays on API 23+. Notification permission goes through
 * NotificationManagerCompat. getAppOps returns false on any failure instead of throwing.
 */
package com.syvinix.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;

import androidx.core.app.NotificationManagerCompat;

public class CPermissionUtils {

    private CPermissionUtils() {
        throw new UnsupportedOperationException("NotificationsUtils cannot be initialized");
    }

    //1、判断系统权限是否开启
    public static boolean getAppOps() {
        try {
            int OP_SYSTEM_ALERT_WINDOW = 24;
            Object object = CUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
            if (object == null) {
                return false;
            }
            // checkOp(int, int, String) is found by reflection. Any lookup or invocation failure
            // is logged through CLogger and makes the method return false.
            Class appOpsClass = object.getClass();
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", paramTypes);
            if (method == null) {
                return false;
            }
            Object[] args = new Object[3];
            args[0] = Integer.valueOf(OP_SYSTEM_ALERT_WINDOW);
            // Outside an incoming binder call, getCallingUid returns this process's own uid.
            args[1] = Integer.valueOf(Binder.getCallingUid());
            args[2] = CUtils.getContext().getPackageName();
            int mode = (Integer) method.invoke(object, args);
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
            // give false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ex) {
            CLogger.e("permissions judge", ex.toString());
        }
        return false;
    }

    // 判断该应用是否开启通知栏权限
    public static boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(CUtils.getContext()).areNotificationsEnabled();
    }

    /**
     * Callers must check SDK_INT >= 23 before calling this method.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean isGrantedDrawOverlays() {
        return Settings.canDrawOverlays(CUtils.getContext());
    }
}
