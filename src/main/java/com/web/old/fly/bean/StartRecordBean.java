package com.web.old.fly.bean;

/**
 * 页面 startRecord 事件的参数
 */
public class StartRecordBean {
}
