/*
 * Defines the HTTP operations the plugin calls, with OkGoWrapper as the shown implementation. They
 * cover cancelling by tag or all at once, downloads and uploads that report through
 * ProgressCallBack, and get and post overloads that report through CallBack. The overloads narrow
 * down to the fullest one by filling in defaults.
 */
package com.syvinix.http.common.interfaces;

import com.syvinix.http.common.CacheMode;

import java.util.Map;

public interface Http {
    void cancelAll();

    void cancelTag(Object tag);

    void clearCache();

    /**
     * With isResume, a partly written file is continued; OkGoWrapper appends only when the server
     * answers 206.
     */
    void download(String url, Object tag, Map<String, String> headers, String folder, String fileName,
                  boolean isResume, ProgressCallBack progressCallBack);

    void get(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack);

    void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack);

    void get(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack);

    void post(String url, Object tag, Map<String, String> headers, boolean isSync, CallBack callBack);

    void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CallBack callBack);

    void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, CacheMode cacheMode, CallBack callBack);

    /**
     * isJson picks a JSON body over a form; OkGoWrapper's shorter post overloads pass false here.
     */
    void post(String url, Object tag, Map<String, String> headers, Map<String, String> params, boolean isSync, boolean isJson, CacheMode cacheMode, CallBack callBack);

    void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CallBack callBack);

    void post(String url, Object tag, Map<String, String> headers, String fileName, String path, boolean isSync, CacheMode cacheMode, CallBack callBack);

    void release();

    /**
     * This takes isAsync, while get and post take isSync, so the meaning of true is reversed.
     */
    void upload(String url, Object tag, Map<String, String> headers, Map<String, Object> files, boolean isAsync, ProgressCallBack progressCallBack);
}
