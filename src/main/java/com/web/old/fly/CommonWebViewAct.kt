/*
 * CommonWebViewAct is a web-view screen that takes its page URL from the launching intent, plays
 * audio through a bound AudioPlayService and answers events sent by the page. onCreate binds the
 * service, and onDestroy unbinds it. Once connected, the service's callback forwards playback
 * progress, end, pause and errors to the page event names that the latest playAudio call stored.
 * For exam resources, loadExamData compares the zip on disk with an expected MD5 and a stored
 * "unzipped" flag, then chooses to download, unzip or answer at once. Results go back to the page
 * as small status JSON objects. Judge data from the page is appended to a local judge.json, and
 * the back key is swallowed.
 */
package com.web.old.fly

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager

import androidx.annotation.RequiresApi

import com.syvinix.dataparser.json.CommonJsonBuilder
import com.web.old.fly.bean.LoadExamBean
import com.web.old.fly.bean.StartRecordBean
import com.web.old.fly.manager.ResourceManager
import com.web.old.fly.utils.CFileUtils
import com.syvinix.utils.CLogger
import com.web.old.fly.utils.FileIOUtils
import com.web.old.fly.utils.GlobalPath
import com.syvinix.utils.CMD5Utils
import com.web.old.fly.utils.SpUtils
import com.web.old.fly.utils.ZipUtils
import com.web.old.fly.view.OralDownLoadDialog

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class CommonWebViewAct : BaseWebViewAct() {

    /**
     * Log tag, kept internal so ExamDownloadCallback can log under the same name.
     */
    internal val COMMOM_WEV_TAG = "CommonWebViewAct"

    private var mIsRecording = false
    private var mCancelRecordName = ""
    /**
     * These page event names are replaced on every playAudio call, and the service callbacks send
     * to whatever names are current; they stay empty until the first call.
     */
    private var globalStopCb = ""      // 停止播放的回调
    private var globalEndCb = ""      // 播放结束的回调
    private var globalErrCb = ""  // 音频加载异常          播放异常的回调
    private var globalPlayingCb = ""      // 播放中的回调
    private var isHide = false
    /**
     * Seek position and loop flag from the last playAudio request, passed straight to the service.
     */
    private var globalPlaySeek = 0
    private var globalPlayIsLoop= false

    companion object {
        val EXERCISE_PHOTO_BROADCAST_FILTER = "photoReturnResult"
    }




    override fun globalPlayerSetLoop(json: String) {

    }

    /**
     * Null until onServiceConnected and again after a disconnect or onDestroy; playAudio does
     * nothing while it is null.
     */
    private var mPlayOperation: AudioPlayService.AudioPlayOperation?=null

    private val mPlayConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The safe cast yields null if the binder is not the expected type, so every later
            // play request is skipped instead of crashing.
            mPlayOperation = service as? AudioPlayService.AudioPlayOperation
            mPlayOperation?.setAudioPlayCallback(object : AudioPlayService.AudioPlayCallback {
                override fun playEnd() {
                    sendEvent(globalEndCb, "{}")
                }

                override fun playing(url: String, mediaDuration: Int, mediaPosition: Int) {
                    // Example payload: {"src":"a.mp3","duration":12000,"position":3400}, using
                    // whatever units the service reports.
                    sendEvent(globalPlayingCb, JSONObject().put("src", url)
                        .put("duration", mediaDuration).put("position", mediaPosition).toString())
                }

                override fun playPause(mediaDuration: Int, mediaPosition: Int) {
                    sendEvent(globalStopCb, JSONObject().put("duration", mediaDuration)
                        .put("position", mediaPosition).toString())
                }

                override fun playError(mediaPosition: Int, msg: String) {
                    sendEvent(globalErrCb, JSONObject().put("position", mediaPosition)
                        .put("msg", msg).toString())
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mPlayOperation = null
        }
    }

    /**
     * playAudio 事件：经 AudioPlayService 播放，进度、结束、暂停、出错回调给页面
     */
    override fun playAudio(path: String, json: String) {
        // Malformed json throws here, before any callback name is replaced; missing keys become ""
        // for names, 0 for seek and false for loop.
        val j = JSONObject(json)
        globalPlayingCb = j.optString("playingCb")
        globalEndCb = j.optString("endCb")
        globalStopCb = j.optString("stopCb")
        globalErrCb = j.optString("errCb")
        globalPlaySeek = j.optInt("seek")
        globalPlayIsLoop = j.optBoolean("isLoop")
        // If the service has not connected yet, the request is dropped, but the callback names
        // above have already been updated.
        mPlayOperation?.play(path, globalPlayIsLoop, globalPlaySeek)
    }


    private fun recordStart(eventType: String?) {


    }

    private fun recordCancel(showType: Boolean, cancelRecordCb: String) {

    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun cancelHorizontalRotation() {
        // The cast assumes the decor view is attached with WindowManager.LayoutParams; the
        // modified params only take effect through updateViewLayout.
        val params = window.decorView.layoutParams as WindowManager.LayoutParams
        params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(window.decorView, params)
    }

    /**
     * super.setupData runs first, then initData reads the url extra into mMainUrl; getStringExtra
     * gives null when the extra is absent.
     */
    override fun setupData() {
        super.setupData()
        initData()
        initEvent()
    }

    /**
     * Always reports to the fixed page event "recordErrorCb" with a msg and error_code pair;
     * failures are only printed.
     */
    private fun recordError(errorCode: String, errorMsg: String) {
        try {
            val obj = JSONObject()
            obj.put("msg", errorMsg)
            obj.put("error_code", errorCode)
            mWebView.send("recordErrorCb", obj.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initEvent() {


    }



    private fun initData() {
        mMainUrl = intent.getStringExtra("url")
    }

    override fun onResume() {
        super.onResume()
        isHide = false
    }

    override fun onStop() {
        super.onStop()
        isHide = true
    }



    override fun cancelRecord(json: String) {
        super.cancelRecord(json)
        try {
            // Stores the page's cancel callback name; malformed json is printed and the previous
            // name is kept.
            mCancelRecordName = JSONObject(json).optString("cancelRecordCb")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    // 将需要本地提交的判题数据追加保存到 judge.json
    private fun saveJudgeAgainJson(json: String): Boolean {
        // The file holds one JSON array; each call reads it whole, parses it, appends json as a
        // new object and rewrites it. For example, [{"a":1}] plus {"b":2} becomes
        // [{"a":1},{"b":2}]. A new or empty file starts as []. Any exception, such as a missing
        // directory, non-array content or json that is not an object, returns false.
        val jsonFile = GlobalPath.JUDGE_LOCAL_AGAIN + "judge.json"
        try {
            if (!CFileUtils.isFileExists(jsonFile)) {
                File(jsonFile).createNewFile()
            }
            val content = FileIOUtils.readFile2String(jsonFile)
            val jsonArray = if (!(content.isNullOrEmpty())) JSONArray(content) else JSONArray()
            jsonArray.put(JSONObject(json))
            return FileIOUtils.writeFileFromString(jsonFile, jsonArray.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }





    /**
     * The four named types return true, meaning handled here; every other type is passed to the
     * base class, whose result is returned.
     */
    override fun customizedLocalEvent(type: String, json: String) : Boolean {
        Log.e("000000------","customizedLocalEvent："+"---type:"+type+"---json："+json)
        CLogger.i("CommonWebViewAct", "localEvent: ====> type=$type json=$json")
        return when (type) {
            "needNativeToSubmit" -> {
                CLogger.e(COMMOM_WEV_TAG, "type===$type====json===$json")
                // This parse is outside any try, so malformed json throws out of this method
                // before anything is saved; the whole json, callBack included, is what gets
                // appended.
                val callBack = JSONObject(json).optString("callBack")
                // WebView calls must run on the UI thread. Success is reported only once the save
                // has succeeded; a failed save is answered with status 0.
                val saved = saveJudgeAgainJson(json)
                runOnUiThread {
                    mWebView.send(
                        callBack,
                        if (saved) "{ \"status\": 1, \"msg\": \"成功\" }" else "{ \"status\": 0, \"msg\": \"失败\" }"
                    )
                }
                true
            }
            "ek_privacy_back" -> {
                true
            }
            "showClipIntroduce" -> {
                try {
                    val callback = JSONObject(json).optString("callback")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            }
            "startToClip" -> {
                try {
                    val callback = JSONObject(json).optString("callback")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                true
            }
            else -> {
                super.customizedLocalEvent(type, json)
            }
        }
    }

    /**
     * 加载试卷资源
     */
    override fun loadExamData(json: String) {
        // Four outcomes. If no file exists, it is downloaded. If the file exists but its MD5
        // differs from pack_url_md5, it is downloaded again. If the MD5 matches and the flag is
        // false, the existing zip is unzipped. If the MD5 matches and the flag is true, the page
        // gets status 1 at once.
        val examBean = CommonJsonBuilder.toObject(
            json, LoadExamBean::class.java
        )
        val fileName = CFileUtils.getFileNameFromUrl(examBean.url)
        val downloadPath = GlobalPath.EXAM_QUES_PATH
        if (!CFileUtils.isFileExists(downloadPath + fileName)) {
            downloadExamDataZip(examBean, downloadPath, fileName)
        } else {
            val fileMD5 = CMD5Utils.getFileMD5(File(downloadPath + fileName))
            // The flag is stored under pack_url_md5 after a successful unzip, and it is read here
            // under the file's own MD5, which equals that value in this branch, so a package with
            // new content is never treated as already unzipped.
            if (fileMD5 == examBean.pack_url_md5) {
                val isUnzip =
                    SpUtils.getResourceSp(applicationContext).getBoolean(fileMD5, false)
                if (!isUnzip) {
                    unZipExamDataZip(downloadPath, fileName, examBean)
                } else {
                    runOnUiThread {
                        val obj = JSONObject()
                        obj.put("status", 1)
                        obj.put("data", "已存在该资源包")
                        obj.put("errCode", "")
                        mWebView.send(examBean.callback, obj.toString())
                        CLogger.e(
                            COMMOM_WEV_TAG,
                            "发送了事件" + examBean.callback + "给前端" + "====> " + obj
                        )
                    }
                }
            } else {
                downloadExamDataZip(examBean, downloadPath, fileName)
            }
        }
    }


    /**
     * Internal because ExamDownloadCallback calls it after a download finishes. The zip is
     * extracted into the same directory it sits in, with examBean.key passed to ResourceManager.
     * The listener then drives the dialog and the page replies.
     */
    internal fun unZipExamDataZip(downloadPath: String, fileName: String, examBean: LoadExamBean) {
        ResourceManager.getInstance().unzipFile(
            downloadPath,
            fileName,
            downloadPath,
            examBean.key,
            object : ZipUtils.UnzipListener {
                override fun unzipStart() {
                    mDownloadDialog.showOperationWindow(OralDownLoadDialog.OPERATION_PROGRESS, "试卷资源解压")
                }

                override fun unzipFinish() {
                    mDownloadDialog.showOperationWindow(OralDownLoadDialog.OPERATION_SUCCESS, "试卷资源解压")
                    mDownloadDialog.dismissDownloadWindow()
                    // Success
                    runOnUiThread {
                        val obj = JSONObject()
                        obj.put("status", 1)
                        obj.put("data", "成功")
                        obj.put("errcode", "")
                        mWebView.send(examBean.callback, obj.toString())
                        // The flag is written only after a successful unzip, so a failed unzip
                        // leaves it false and the next loadExamData unzips again.
                        SpUtils.getResourceSp(applicationContext).edit()
                            .putBoolean(examBean.pack_url_md5, true).apply()
                        CLogger.e(
                            COMMOM_WEV_TAG,
                            "发送了事件" + examBean.callback + "给前端,====>" + obj
                        )
                    }
                }

                override fun unzipPing() {}
                override fun unzipError(msg: String?) {
                    mDownloadDialog.showOperationWindow(
                        OralDownLoadDialog.OPERATION_FAILURE,
                        "试卷资源解压"
                    )
                    mDownloadDialog.dismissDownloadWindow()
                    runOnUiThread {
                        val obj = JSONObject()
                        obj.put("status", 0)
                        obj.put("data", "解压失败")
                        obj.put("errcode", "")
                        // Errors go to errorCb with status 0, not to callback, so the page tells
                        // failure apart by event name.
                        mWebView.send(examBean.errorCb, obj.toString())
                        CLogger.e(
                            COMMOM_WEV_TAG,
                            "发送了事件" + examBean.errorCb + "给前端,====>" + obj
                        )
                    }
                }
            })
    }


    override fun globalStopAudio(json: String) {

    }

    private fun downloadExamDataZip(
        examBean: LoadExamBean,
        downloadPath: String,
        fileName: String
    ) {
        // Nothing is downloaded directly here: the dialog gets a ConfirmDownloadListener built
        // from the same bean, path and file name, along with a warning about non-Wi-Fi data use.
        mDownloadDialog.showNetDialog(
            ConfirmDownloadListener(
                examBean,
                downloadPath, this, fileName
            ), "当前处于非WIFI网络环境下, 继续可能会产生流量, 是否继续"
        )
    }



    override fun globalPlayAudio(json: String) {

        super.globalPlayAudio(json)


    }


    override fun endRecord(json: String) {
        super.endRecord(json)
        try {
            val name = JSONObject(json).optString("id")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Matches the bindService in onCreate; mPlayOperation is cleared by hand because unbinding
        // does not trigger onServiceDisconnected.
        unbindService(mPlayConnection)
        mPlayOperation =null
    }

    override fun startRecord(json: String) {
        super.startRecord(json)
        CLogger.e(COMMOM_WEV_TAG, "接收到前端启动录音的事件")
        try {

            val recordParams =
                CommonJsonBuilder.toObject(json, StartRecordBean::class.java)

            val data: JSONObject? = JSONObject(json).optJSONObject("data")
            if (data != null) {
                val eventType = data.optString("name")
                val isDingPlay = data.optBoolean("isDingPlay")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CLogger.e(COMMOM_WEV_TAG, "录音出错，startRecord=====> " + e.message)
        }
    }






    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming only KEYCODE_BACK keeps the default back handling from closing this screen,
        // while all other keys still reach the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIsAppDo = false
        // BIND_AUTO_CREATE starts the service if needed, but the connection arrives
        // asynchronously, so a playAudio call made before onServiceConnected is dropped.
        bindService(Intent(this, AudioPlayService::class.java), mPlayConnection, Context.BIND_AUTO_CREATE)
    }



}
