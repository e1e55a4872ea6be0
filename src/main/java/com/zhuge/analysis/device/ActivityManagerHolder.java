/*
 * Fetches the system ActivityManager from a context once, at construction, and exposes it in a
 * public field.
 */
package com.zhuge.analysis.device;

import android.app.ActivityManager;
import android.content.Context;

public class ActivityManagerHolder {

    public ActivityManager activityManager;

    public ActivityManagerHolder(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
