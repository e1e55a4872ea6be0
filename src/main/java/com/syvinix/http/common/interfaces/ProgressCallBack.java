package com.syvinix.http.common.interfaces;

/**
 * Result of a download or upload: onStart, onProgress (progress from 0 to 1), then onSuccess (the
 * file's path for a download, the response body for an upload) or onError, then onFinish.
 */
public interface ProgressCallBack {
    void onStart();

    void onProgress(float progress, long current, long total);

    void onSuccess(String path);

    void onError(int code, Throwable e);

    void onFinish();
}
