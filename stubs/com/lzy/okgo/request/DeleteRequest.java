/* Stand-in for OkGo 3.0.4's DeleteRequest (com.lzy.net:okgo, not served): an HTTP DELETE with a body. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.BodyRequest;

public class DeleteRequest<T> extends BodyRequest<T, DeleteRequest<T>> {
    public DeleteRequest(String url) {
        super(url, "DELETE");
    }
}
