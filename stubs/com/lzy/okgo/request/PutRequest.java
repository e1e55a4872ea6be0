/* Stand-in for OkGo 3.0.4's PutRequest (com.lzy.net:okgo, not served): an HTTP PUT with a body. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class PutRequest<T> extends BodyRequest<T, PutRequest<T>> {
    public PutRequest(String url) {
        super(url, "PUT");
    }
}
