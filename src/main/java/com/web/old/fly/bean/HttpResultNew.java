package com.web.old.fly.bean;

import com.syvinix.http.okgoclient.rx.entity.HttpResult;

/**
 * The server's JSON envelope as the web/old code names it: {"code":0,"msg":"...","data":...}.
 */
public class HttpResultNew<T> extends HttpResult<T> {
}
