package com.web.old.fly.bean;

/**
 * The HTML bundle check's answer: {is_update, url, version}.
 */
public class ResourceBean {
	private int is_update;
	private String url;
	private String version;

	public int is_update() {
		return is_update;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}
}
