/*
 * Sends SDK messages to Android's log under one tag. The Throwable overloads log the exception
 * text with its stack trace, and the debug flag is read on every call, so changing it applies at
 * once.
 */
package cc.selvozo.linkaccount.util;

import android.util.Log;

import cc.selvozo.linkaccount.prefs.PrefsStore;

/**
 * SDK log: info always, debug only when PrefsStore.debugEnabled.
 */
public class Logger {
    private static final String TAG = "LinkAccount";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(Throwable e) {
        Log.i(TAG, e.toString(), e);
    }

    public static void debug(String msg) {
        if (PrefsStore.debugEnabled) Log.d(TAG, msg);
    }

    public static void debug(Throwable e) {
        if (PrefsStore.debugEnabled) Log.d(TAG, e.toString(), e);
    }
}
