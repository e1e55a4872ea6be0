/*
 * A dialog callback that, on confirm, downloads the exam's resource package from examBean.url into
 * downloadPath and reports the result to ExamDownloadCallback. Cancel does nothing.
 */
package com.web.old.fly

import com.web.old.fly.bean.LoadExamBean
import com.web.old.fly.manager.ResourceManager
import com.web.old.fly.view.CommonDialog

/**
 * 确认下载试卷资源包（WIFI下直接确认）
 */
class ConfirmDownloadListener(
        val examBean: LoadExamBean,
        val downloadPath: String,
        val act: CommonWebViewAct,
        val fileName: String
) : CommonDialog.DialogClickCallback {
    override fun onConfirmDownload() {
        ResourceManager.getInstance().downloadResource(
                examBean.url, downloadPath, ExamDownloadCallback(act, downloadPath, fileName, examBean))
    }

    override fun onCancel() {}
}
