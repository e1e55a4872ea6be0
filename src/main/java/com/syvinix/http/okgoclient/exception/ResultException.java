package com.syvinix.http.okgoclient.exception;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A request that gave no usable result; the message is the text to show the user.
 */
public class ResultException extends Exception {
    private final int code;
    private final transient Request request;
    private final transient Response response;

    public ResultException(int code, String msg, Request request, Response response, Throwable cause) {
        super(msg, cause);
        this.code = code;
        this.request = request;
        this.response = response;
    }

    public static ResultException createResultException(int code, String msg, Request request, Response response, Throwable cause) {
        return new ResultException(code, msg, request, response, cause);
    }

    public int getCode() {
        return code;
    }

    public String getToastMessage() {
        return getMessage();
    }
}
