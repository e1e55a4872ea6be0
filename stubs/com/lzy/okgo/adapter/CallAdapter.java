/*
 * Stand-in for OkGo 3.0.4's call adapter (com.lzy.net:okgo, not served): turns a built request
 * into what the caller subscribes to.
 */
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.base.Request;

public interface CallAdapter<T, R> {
    R adapt(Request<T, ?> request);
}
