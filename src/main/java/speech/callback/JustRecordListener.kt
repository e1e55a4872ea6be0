package speech.callback

interface JustRecordListener {

    /**
     * Called when recording completes, with the path of the written audio file and its duration.
     */
    fun onFinish(desFilePath: String, duration: Long, wordStartTimes: String)

// 取消当前录音的回调
    fun onCancel(cancelFlag: Boolean, wordStartTimes: String)

// 开始录音回调
    fun onStart(desFilePath: String, wordStartTimes: String)

// 录音失败的回调
    fun onError(error: String)
}
