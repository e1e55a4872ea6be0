/*
 * ExamDownloadCallback relays the progress of an exam zip download to the activity's download
 * dialog. On success it shows completion and hands the same path, file name and bean to
 * unZipExamDataZip. On error it sends status 0, the throwable text and the code to the page's
 * errorCb. onFinish always dismisses the window.
 */
package com.web.old.fly

import com.syvinix.http.common.imp.BaseProgressCallBack
import com.web.old.fly.bean.LoadExamBean
import com.syvinix.utils.CLogger

import org.json.JSONObject

class ExamDownloadCallback(
        val act: CommonWebViewAct,
        val downloadPath: String,
        val fileName: String,
        val examBean: LoadExamBean
) : BaseProgressCallBack() {
    override fun onStart() {
        act.mDownloadDialog.resetDownloadWindowLocation()
        act.mDownloadDialog.showDownLoadStartWindow()
    }

    override fun onProgress(progress: Float, byteRead: Long, contentLength: Long) {
        // progress is scaled by 100 for the dialog, so 0.42 becomes 42.0.
        act.mDownloadDialog.setPopProgress(progress * 100)
    }

    override fun onSuccess(path: String) {
        act.mDownloadDialog.showDownloadFinish("试卷资源包下载完成")
        act.unZipExamDataZip(downloadPath, fileName, examBean)
    }

    override fun onError(code: Int, throwable: Throwable) {
        act.runOnUiThread {
            act.mDownloadDialog.showDownloadFailed("试卷资源包下载失败")
            val obj = JSONObject()
            obj.put("status", 0)
            obj.put("data", throwable.toString())
            // The code is sent as a string, so 404 becomes "404".
            obj.put("errCode", code.toString())
            act.mWebView.send(examBean.errorCb, obj.toString())
            CLogger.e(act.COMMOM_WEV_TAG, "发送了事件" + examBean.errorCb + "给前端====> " + obj)
        }
    }

    override fun onFinish() {
        super.onFinish()
        act.mDownloadDialog.dismissDownloadWindow()
    }
}
