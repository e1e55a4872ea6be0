package com.syvinix.utils;

import android.content.Context;

import java.util.Objects;

public class CUtils {

    private static Context mContext;
    public static void init(Context context) {
        Objects.requireNonNull(context, "context must not be null");
        // Only the first context is kept; later calls are ignored but still reject null.
        if (mContext == null){
            mContext = context;
        }
    }

    /**
     * Return the context passed to init.
     *
     * @return the context passed to init
     */
    public static Context getContext() {
        if (mContext != null) {
            return mContext;
        }
        // Every helper that reads the context fails this way until init has run.
        throw new IllegalArgumentException("must init first!!!");
    }
}
