package com.web.old.fly.bean;

/**
 * The server's JSON envelope: {"code":0,"msg":"...","data":...}; code 0 is success.
 */
public class HttpResultNew<T> {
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
