/* Stand-in for OkGo 3.0.4's PostRequest (com.lzy.net:okgo, not served): an HTTP POST with a body. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class PostRequest<T> extends BodyRequest<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url, "POST");
    }
}
