/*
 * A single shared Http entry point that forwards every request, cancel, cache and release call to
 * a client installed through initClient. Until a client is installed, each operation returns at
 * once and does nothing, so no callback ever fires. getInstance creates the one instance lazily.
 * The volatile fields let a client set on one thread be seen by threads that later issue requests.
 * Callers must call initClient before any request, and calling it again swaps the client that
 * later calls reach.
 */
package com.syvinix.http.common;

import com.syvinix.http.common.interfaces.CallBack;
import com.syvinix.http.common.interfaces.Http;
import com.syvinix.http.common.interfaces.ProgressCallBack;
import com.syvinix.http.common.utils.Utils;

import java.util.Map;

public class HttpProxy implements Http {

    /**
     * Volatile is needed for double-checked locking, so that no thread sees a reference to a
     * partly built instance.
     */
    private static volatile HttpProxy httpProxy;
    /**
     * Null means no client has been installed yet, and every forwarding method checks this before
     * delegating.
     */
    private volatile Http httpClient;

    /**
     * The constructor is private so that getInstance is the only way to get an instance.
     */
    private HttpProxy() {

    }

    @Override
    public void cancelAll() {
        // Without a client the call is silently dropped instead of raising an error, and the same
        // guard is repeated in every overridden method.
        if (httpClient == null) {
            return;
        }
        httpClient.cancelAll();
    }

    @Override
    public void cancelTag(Object tag) {
        if (httpClient == null) {
            return;
        }
        httpClient.cancelTag(tag);
    }

    @Override
    public void clearCache() {
        if (httpClient == null) {
            return;
        }
        httpClient.clearCache();
    }

    @Override
    public void download(String url, Object tag, Map<String, String> headers, String folder, String fileName,
                         boolean isResume, ProgressCallBack progressCallBack) {
        if (httpClient == null) {
            return;
        }
        // The arguments are passed on unchanged, so the client alone decides where the file goes
        // and whether resuming applies.
        httpClient.download(url, tag, headers, folder, fileName, isResume, progressCallBack);
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack) {
        // A request made before initClient is lost; the callback is not invoked, so the caller
        // gets neither a success nor a failure.
        if (httpClient == null) {
            return;
        }
        httpClient.get(url, tag, headers, isSync, callBack);
    }

    /**
     * Lazy creation with double-checked locking: the unlocked check avoids taking the lock once
     * the instance exists.
     */
    public static HttpProxy getInstance() {
        if (httpProxy == null) {
            synchronized (HttpProxy.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (httpProxy == null) {
                    httpProxy = new HttpProxy();
                }
            }
        }
        return httpProxy;
    }

    public Http getHttpClient() {
        return httpClient;
    }

    public void initClient(Http httpClient) {
        // The field is set before the check runs, so a null argument still replaces any earlier
        // client, and later calls become no-ops.
        this.httpClient = httpClient;
        Utils.checkNotNull(this.httpClient, "httpClient must not be null");
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, isSync, callBack);
    }

    @Override
    public void release() {
        // Releasing leaves the field set, so later calls still go to the same client object.
        if (httpClient == null) {
            return;
        }
        httpClient.release();
    }

    @Override
    public void upload(String url, Object tag, Map<String, String> headers, Map<String, Object> files, boolean isAsync, ProgressCallBack progressCallBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.upload(url, tag, headers, files, isAsync, progressCallBack);
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.get(url, tag, headers, params, isSync, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, params, isSync, callBack);
    }

    @Override
    public void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.get(url, tag, headers, params, isSync, cacheMode, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, params, isSync, cacheMode, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, boolean isJson, CacheMode cacheMode, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, params, isSync, isJson, cacheMode, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, fileName, path, isSync, callBack);
    }

    @Override
    public void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CacheMode cacheMode, CallBack callBack) {
        if (httpClient == null) {
            return;
        }
        httpClient.post(url, tag, headers, fileName, path, isSync, cacheMode, callBack);
    }
}
