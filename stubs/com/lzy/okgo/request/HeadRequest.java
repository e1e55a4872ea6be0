/* Stand-in for OkGo 3.0.4's HeadRequest (com.lzy.net:okgo, not served): an HTTP HEAD with the params in the query. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

public class HeadRequest<T> extends Request<T, HeadRequest<T>> {
    public HeadRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request generateRequest(okhttp3.Request.Builder builder) {
        return builder.url(urlWithParams()).head().build();
    }
}
