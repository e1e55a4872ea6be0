package com.syvinix.http.okgoclient.interceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one setting: with the system property app.server.url set (e.g. http://127.0.0.1:8080),
 * requests for the app's API hosts go to that base URL instead, path and query kept. Unset,
 * nothing changes.
 */
public class ServerUrlInterceptor implements Interceptor {
    public static final String PROPERTY = "app.server.url";
    private static final List<String> HOSTS = Arrays.asList("api.app-host.example", "api.app.example", "upload.example");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || !HOSTS.contains(request.url().host())) {
            return chain.proceed(request);
        }
        HttpUrl to = HttpUrl.get(base);
        String prefix = to.encodedPath().endsWith("/") ? to.encodedPath().substring(0, to.encodedPath().length() - 1) : to.encodedPath();
        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port())
                .encodedPath(prefix + request.url().encodedPath()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
