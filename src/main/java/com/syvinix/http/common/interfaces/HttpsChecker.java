package com.syvinix.http.common.interfaces;

/**
 * Marks the object a Config carries for deciding HTTPS use; Config falls back to
 * DefaultHttpsChecker.
 */
public interface HttpsChecker {
}
