package com.syvinix.http.okgoclient.rx.entity;

/**
 * The server's JSON envelope: {"code":0,"msg":"...","data":...}; code 0 is success.
 */
public class HttpResult<T> {
    private int code;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
