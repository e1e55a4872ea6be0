package speech.callback

interface JustRecordListener {

    /**
     * Called when recording completes, with the path of the written audio file and its length in bytes.
     */
    fun onFinish(desFilePath: String, fileLength: Long, fileName: String)

// 取消当前录音的回调
    fun onCancel(cancelFlag: Boolean, fileName: String)

// 开始录音回调
    fun onStart(desFilePath: String, fileName: String)

// 录音失败的回调
    fun onError(error: String)
}
