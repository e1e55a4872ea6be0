package com.syvinix.http.okgoclient.rx.entity;

/**
 * The server's JSON envelope: {"code":0,"msg":"...","data":...}; code 0 is success.
 */
public class HttpResult<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
