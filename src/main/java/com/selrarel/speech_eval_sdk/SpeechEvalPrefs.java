/*
 * Reads and writes string and long values in one private SharedPreferences file, opened again from
 * the given context on each call.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SpeechEvalPrefs {
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("hy-soe-sdk", Context.MODE_PRIVATE);
    }

    public static void putPrefString(Context context, String key, String value) {
        SharedPreferences.Editor prefsEditor = getPrefs(context).edit();
        prefsEditor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // write failure is not reported.
        prefsEditor.apply();
    }

    public static void putPrefLong(Context context, String key, long value){
        SharedPreferences.Editor prefsEditor = getPrefs(context).edit();
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
    }

    public static long getPrefLong(Context context, String key){
        // A missing key yields 0, which looks the same as a stored zero; getPrefString likewise
        // yields "" for a missing key.
        return getPrefs(context).getLong(key, 0);
    }

    public static String getPrefString(Context context, String key){
        return getPrefs(context).getString(key, "");
    }
}
