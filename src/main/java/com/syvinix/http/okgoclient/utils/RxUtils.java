package com.syvinix.http.okgoclient.utils;

import android.util.Log;

import com.syvinix.http.okgoclient.rx.transforme.SchedulerTransformer;

import io.reactivex.plugins.RxJavaPlugins;

public class RxUtils {
    /**
     * Requests run on the io scheduler and deliver on the main thread.
     */
    public static <T> SchedulerTransformer<T> apply() {
        return SchedulerTransformer.apply();
    }

    /**
     * Errors that arrive after an observer was disposed (a cancelled request) are logged instead of
     * crashing the app.
     */
    public static void initErrorHandler() {
        RxJavaPlugins.setErrorHandler(e -> Log.w("RxUtils", "undeliverable error", e));
    }
}
