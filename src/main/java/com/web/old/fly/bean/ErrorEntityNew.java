/*
 * Error payload with a numeric code, a message and a time. The message is exposed as errorMsg, and
 * toString prints the code under the label status and leaves out time.
 */
package com.web.old.fly.bean;

public class ErrorEntityNew {
	private int code;
	private String msg;
	private long time;

	public int getCode() {
		return code;
	}

	public String getErrorMsg() {
		return msg;
	}

	public long getTime() {
		return time;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setErrorMsg(String msg) {
		this.msg = msg;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return "ErrorEntity{" +
				"status=" + code +
				", errorMsg='" + msg + '\'' +
				'}';
	}

	public ErrorEntityNew() {
	}

	public ErrorEntityNew(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

}
