/*
 * Provides one shared HttpsChecker that has no behaviour of its own; the private constructor keeps
 * INSTANCE the only instance.
 */
package com.syvinix.http.common.imp;

import com.syvinix.http.common.interfaces.HttpsChecker;

public class DefaultHttpsChecker implements HttpsChecker {
    private static final DefaultHttpsChecker INSTANCE = new DefaultHttpsChecker();

    private DefaultHttpsChecker() {
    }

    public static DefaultHttpsChecker getInstance() {
        return INSTANCE;
    }
}
