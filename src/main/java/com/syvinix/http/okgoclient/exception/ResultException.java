package com.syvinix.http.okgoclient.exception;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A request that gave no usable result; the message is the text to show the user.
 */
public class ResultException extends Exception {
    private final int code;

    private ResultException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public static ResultException createResultException(int code, String msg, Request request, Response response, Throwable cause) {
        return new ResultException(code, msg, cause);
    }

    public int getCode() {
        return code;
    }

    public String getToastMessage() {
        return getMessage();
    }
}
