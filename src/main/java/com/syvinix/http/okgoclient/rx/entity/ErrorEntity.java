package com.syvinix.http.okgoclient.rx.entity;

public class ErrorEntity {
    private int code;
    private String msg;
    private long time;

    public ErrorEntity() {
    }

    public ErrorEntity(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "ErrorEntity{" +
                "status=" + code +
                ", errorMsg='" + msg + '\'' +
                '}';
    }
}
