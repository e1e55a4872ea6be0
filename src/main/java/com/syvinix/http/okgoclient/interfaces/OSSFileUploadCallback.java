/*
 * Callback contract for an upload's lifecycle: start, order id, progress from 0 to 1, then success
 * with url and original name or failure with message, code and body; every event carries the
 * upload index that identifies its upload.
 */
package com.syvinix.http.okgoclient.interfaces;

import androidx.annotation.FloatRange;

public interface OSSFileUploadCallback {

    //开始上传
    void onStart(int uploadIndx);

    //得到oss订单号
     void onOssOrder(String ossOrderId,int uploadIndx);
    //上传结果返回
    void onSuccess(String url, String originName, int uploadIndx, long ossCatchTime);

    //上传失败
    void onFailure(String msg, int errorcode, String body, int uploadIndx, long ossCatchTime);

    /**
     * 上传中
     *
     * @param progress   上传进度,范围0到1
     * @param uploadIndx 上传索引
     */
    void onLoading(@FloatRange(from = 0.00f, to = 1.00f) float progress, int uploadIndx);
}
