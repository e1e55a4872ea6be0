/*
 * A read-only holder for the page's exam-loading parameters. It has no setters, so only
 * reflection, such as a JSON parser, fills its fields.
 */
package com.web.old.fly.bean;

/**
 * 页面 loadExamData 事件的参数
 */
public class LoadExamBean {
	private String url;
	private String pack_url_md5;
	private String key;
	private String callback;
	private String errorCb;

	public String getUrl() {
		return url;
	}

	public String getPack_url_md5() {
		return pack_url_md5;
	}

	public String getKey() {
		return key;
	}

	public String getCallback() {
		return callback;
	}

	public String getErrorCb() {
		return errorCb;
	}
}
