/*
 * Inspects the device build with reflection. Two methods read the system property
 * "ro.build.hw_emui_api_level" through android.os.SystemProperties.get and compare its integer
 * value against a threshold. isFlyMe checks whether Build exposes a public hasSmartBar method.
 * Every failure is caught, so each method returns false instead of throwing.
 */
package com.syvinix.utils;

import android.os.Build;

import java.lang.reflect.Method;

public class CRomUtils {

    /**
     * 华为是否8.0(HMS for Android O)
     */
    public static boolean isEMUISupportPushHms() {
        // Starts at 0, so a failed read or parse gives false. Only a level of 9 or more returns
        // true.
        int EMUIVerCode = 0;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Class paramTypes[] = new Class[1];
            paramTypes[0] = String.class;
            Method get = c.getDeclaredMethod("get", paramTypes);
            String[] params = {"ro.build.hw_emui_api_level"};
            // The receiver argument c is ignored because get is static. An unset property yields a
            // string that does not parse, and the default value remains.
            EMUIVerCode = Integer.parseInt((String) get.invoke(c, params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EMUIVerCode >= 9;
    }

    /**
     * 是否华为手机
     */
    public static boolean isEMUI() {
        // The default is -1 here, so any level of 1 or more counts as true.
        int EMUIVerCode = -1;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Class paramTypes[] = new Class[1];
            paramTypes[0] = String.class;
            Method get = c.getDeclaredMethod("get", paramTypes);
            String[] params = {"ro.build.hw_emui_api_level"};
            EMUIVerCode = Integer.parseInt((String) get.invoke(c, params));
        } catch (Exception e) {
            // 非华为手机也跳进来抛异常了
        }
        return EMUIVerCode >= 1;
    }

    public static boolean isFlyMe() {
        boolean ret = false;
        try {
            // A NoSuchMethodException is swallowed below, leaving ret false.
            Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

}
