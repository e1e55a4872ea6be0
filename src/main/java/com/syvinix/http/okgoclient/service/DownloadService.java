/*
 * A singleton that passes each download, with its target folder, file name and progress callback,
 * to the shared HttpProxy's download call.
 */
package com.syvinix.http.okgoclient.service;

import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseProgressCallBack;

/**
 * Downloads a file through HttpProxy, tagged with its url.
 */
public class DownloadService {
    private static final DownloadService INSTANCE = new DownloadService();

    public static DownloadService getInstance() {
        return INSTANCE;
    }

    public void start(String url, String folder, String fileName, BaseProgressCallBack callBack) {
        // start returns nothing, so progress and the outcome reach the caller only through
        // callBack.
        HttpProxy.getInstance().download(url, url, null, folder, fileName, false, callBack);
    }
}
