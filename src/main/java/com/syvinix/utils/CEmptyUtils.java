/*
 * Tests char sequences for emptiness, counting null as empty.
 */
package com.syvinix.utils;

import android.text.TextUtils;

/**
 * 类描述：判空的工具类
 */
public class CEmptyUtils {

    private CEmptyUtils() {
        throw new UnsupportedOperationException("CEmptyUtils cannot be initialized");
    }

    public static boolean isEmpty(CharSequence str) {
        // TextUtils.isEmpty is true for both null and zero-length text, so isNotEmpty is false for
        // null.
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }
}
