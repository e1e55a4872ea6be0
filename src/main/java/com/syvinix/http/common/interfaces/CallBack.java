package com.syvinix.http.common.interfaces;

/**
 * Result of a get or post: onStart, then onSuccess with the body text or onError with the HTTP
 * status (-1 when no response came), then onFinish.
 */
public interface CallBack {
    void onStart();

    void onSuccess(String body);

    void onError(int code, Throwable e);

    void onFinish();
}
