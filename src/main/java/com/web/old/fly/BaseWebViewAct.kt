/*
 * Base activity for web screens that answers bridge calls from the page with native work, and also
 * serves as the progress indicator for HTTP helpers through a single ProgressDialog.
 * customizedLocalEvent handles some method names itself: cache clearing, local file reads, audio
 * download paths and runtime permission requests; every other name goes to the parent class. A
 * permission request is stored in jsRequestPermissionJson, explained in a dialog and then sent to
 * the system. Each result comes back through permissionResultCallback, which counts denials per
 * permission name. File reads are checked to stay under HTML_PATH, run off the main thread and are
 * answered through sendEvent. initViews creates the dialogs, so show, dismiss and onDestroy rely
 * on it having run.
 */
package com.web.old.fly

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.os.Looper
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.syvinix.http.okgoclient.utils.Base64Utils
import com.syvinix.webplugins.EkwWebBaseAct
import com.syvinix.webplugins.jsbridge.EkwJsBridge
import com.web.old.R
import com.web.old.fly.httpPlus.SingleDialogHelper
import com.web.old.fly.httpPlus.interfaces.IProgressBar
import com.syvinix.utils.CDisplayUtils
import com.web.old.fly.utils.CFileUtils
import com.syvinix.utils.CLogger
import com.syvinix.utils.CToastUtils
import com.web.old.fly.utils.FileIOUtils
import com.web.old.fly.utils.GlobalPath
import com.web.old.fly.view.CommonDialog
import com.web.old.fly.view.CommonDialog.DialogClickCallback
import com.web.old.fly.view.OralDownLoadDialog
import com.web.old.fly.view.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Subclasses add recording and audio behaviour by overriding the empty open hooks. This class
 * supplies the bridge dispatch, the permission flow and the loading UI.
 */
open class BaseWebViewAct : EkwWebBaseAct(), IProgressBar<ProgressDialog> {
    /**
     * Set in initDialog. If that method fails, these stay uninitialized, and later show, dismiss
     * or onDestroy calls throw UninitializedPropertyAccessException.
     */
    lateinit var mProgressDialog: ProgressDialog
    lateinit var mDownloadDialog: OralDownLoadDialog
    lateinit var mDialogHelper: SingleDialogHelper<ProgressDialog>

    /**
     * Only the result of requestRecord changes this flag.
     */
    var hasRecordPermission = false
    private var permissionDialog: CommonDialog? = null
    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so the
     * launcher is created during construction. When permission is granted, startRecord receives
     * recordJson, so recordJson must be set before this launcher is used.
     */
    private val requestRecord: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            hasRecordPermission = it
            if (!it) {
                // When permission is denied, the user gets a toast asking them to enable recording
                // permission, and recording does not start.
                CToastUtils.show("请开启录音权限", true)

            } else {
                startRecord(recordJson)
            }
        }

    /**
     * Holds the number of consecutive denials for each bridge permission name. A grant resets the
     * count to 0.
     */
    private val permissionDeniedCountMap = HashMap<String, Int>()
    /**
     * Holds the most recent requestPermission payload. permissionResultCallback reads the name and
     * the callback from it, so a new request made before the previous one finishes takes over the
     * reply.
     */
    private var jsRequestPermissionJson = JSONObject()
    private fun initDialog() {
        try {
            mDownloadDialog = OralDownLoadDialog(this)
            mProgressDialog = ProgressDialog(this)
            //这里是默认的加载提示框
            mProgressDialog.setText("载入中...")
            // The helper always returns the same mProgressDialog, so every show and dismiss in
            // this class goes through the helper and acts on that one dialog.
            mDialogHelper = object : SingleDialogHelper<ProgressDialog>() {
                override fun getDialog(): ProgressDialog {
                    return mProgressDialog
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Launcher for permissions the page asks for. Each result, granted or denied, is passed to
     * permissionResultCallback.
     */
    internal val requestJsCustomerPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permissionResultCallback(isGranted)
    }

    /**
     * Updates the denial count, replies to the page and, after repeated denials, offers the
     * settings page. Example: camera is denied for the first time, so the count goes from 0 to 1
     * and only the reply is sent. On a second denial the count reaches 2 and the settings dialog
     * also opens. A grant in between resets the count, so two more denials are needed before the
     * dialog appears.
     */
    internal fun permissionResultCallback(isGranted: Boolean) {
        val permissionName = jsRequestPermissionJson.optString("permissionName")
        var count = permissionDeniedCountMap[permissionName] ?: 0
        if (isGranted) {
            //权限允许
            permissionDeniedCountMap[permissionName] = 0

        } else {
            // 权限拒绝
            count++
            permissionDeniedCountMap[permissionName] = count
        }

        val j = JSONObject()
        // Status 1 means the request was processed. The isGrand field carries the actual outcome.
        // Status 0 is used elsewhere for malformed requests.
        j.put("status", 1)
        j.put("isGrand", isGranted)
        j.put("permissionName", permissionName)
        j.put("msg", if (isGranted) "授权成功" else "授权失败")
        // runOnUiThread runs at once when already on the main thread, and otherwise posts the send
        // to it.
        runOnUiThread { mWebView.send(jsRequestPermissionJson.optString("callback"), j.toString()) }

        // Only the three names below get a settings dialog. Any other name only receives the
        // reply.
        if (!isGranted && count >= 2) {
            //当用户禁止了两次，则不再弹系统权限框  引导用户去设置页开
            when (permissionName) {
                "record" ->
                    showPermissionReason("我们需要您授权\"录音权限\"，用于口语题型录音，请前往设置", "获取录音权限")

                "camera" ->
                    showPermissionReason("我们需要您授权\"相机权限\"，用于拍拍练，请前往设置", "获取拍照权限")

                "push" ->
                    showPermissionReason("我们需要您授权\"通知权限\"，用于获取消息提醒，请前往设置", "获取通知权限")

            }
        }
    }


    /**
     * 引导用户到应用设置页面修改权限  跳转系统权限设置页面
     */
    internal fun showNotificationPermission() {
        // On Android 8.0 and later, the standard package extra opens this app's notification
        // settings. On 5.0 to 7.1, the app_package and app_uid extras are used instead. Below 5.0
        // the intent stays null, and the code falls back to the general app details page.
        var intent: Intent? = null
        //android 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        }

        if (intent != null) {
            startActivity(intent)
        } else {
            // FLAG_ACTIVITY_NEW_TASK plus a package: URI opens the system details page for this
            // app.
            intent = Intent()
            //下面这种方案是直接跳转到当前应用的设置界面。
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }


    /**
     * 开始录音之前需要所有授权后才开始录音
     */
    open fun startRecord(json: String) {

    }

    /**
     * 声明Str为录音时携带的参数
     */
    var recordJson = ""


    /**
     * These open hooks are empty here, and subclasses supply the behaviour. Only loadExamData is
     * reached from this class, through the bridge name of the same name.
     */
    open fun endRecord(json: String) {
    }

    open fun cancelRecord(json: String) {
    }


    open fun globalPlayAudio(json: String) {
    }

    open fun globalPlayerSetLoop(json: String) {
    }

    open fun globalStopAudio(json: String) {
    }

    open fun loadExamData(json: String) {
    }


    /**
     * Returning true tells the bridge that this class handled the call. Names not matched here
     * fall through to the parent implementation at the end. playAudio returns the parent's result
     * after it updates the download path.
     */
    override fun customizedLocalEvent(methodName: String, params: String): Boolean {
        when (methodName) {
            "cleanNativeCache" -> {
                // Params need type and callback. Only the types exam and record are handled, and
                // any other type gets no reply.
                try {
                    val j = JSONObject(params)
                    val type: String = j.optString("type")
                    val callBack: String = j.optString("callback")
                    when (type) {
                        "exam" -> {
                            runOnUiThread {
                                // Status 0 is sent when deleteFile reports success. Status 1, with
                                // the no-cache message, is sent when it returns false.
                                val isSuc: Boolean = CFileUtils.deleteFile(GlobalPath.EXAM_QUES_PATH)
                                val jsonObject = JSONObject()
                                if (isSuc) {
                                    jsonObject.put("status", 0)
                                    jsonObject.put("msg", "缓存清理成功")
                                } else {
                                    jsonObject.put("status", 1)
                                    jsonObject.put("msg", "没有缓存")
                                }
                                mWebView.send(callBack, jsonObject.toString())
                            }

                        }
                        "record" -> {
                            runOnUiThread {
                                val isSuc: Boolean =
                                    CFileUtils.deleteFile(GlobalPath.RECORD_PATH)
                                val jsonObject =
                                    JSONObject()
                                if (isSuc) {
                                    jsonObject.put("status", 0)
                                    jsonObject.put("msg", "缓存清理成功")
                                } else {
                                    jsonObject.put("status", 1)
                                    jsonObject.put("msg", "没有缓存")
                                }
                                mWebView.send(callBack, jsonObject.toString())
                            }
                        }
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
                // Returns true even when params fail to parse, in which case no callback is sent.
                return true
            }

            "getLocalFile" -> {
                //获取本地文件
                getLocalFile(params, false)
                // The false flag makes getLocalFile reply with Base64 file content. loadQuesData
                // passes true to receive a parsed JSON object instead.
                return true
            }
            "loadQuesData" -> {
                //获取本地文件
                getLocalFile(params, true)
                return true
            }
            "loadExamData" -> {
                loadExamData(params)
                return true
            }

            "playAudio" -> try {
                // When playLocalFile is true and src is not an http URL, the name that
                // getFileNameFromUrl returns is removed from src, and the rest is appended to
                // HTML_PATH, so downloadPath points at the file's folder. An http src, or a false
                // playLocalFile, uses HTML_DOWNLOAD. If playLocalFile is true but src is absent,
                // downloadPath is left as it was.
                val json = JSONObject(params)
                if (json.has("playLocalFile") && json.optBoolean("playLocalFile")) {
                    if (json.has("src")) {
                        val srcPath = json.optString("src")
                        if (!srcPath.startsWith("http")) {
                            val fileName = CFileUtils.getFileNameFromUrl(srcPath)
                            //播放本地文件需要设置自己的下载路径
                            mJsCommonData.downloadPath = GlobalPath.HTML_PATH + srcPath.replace(
                                fileName,
                                ""
                            )
                        } else {
                            mJsCommonData.downloadPath = GlobalPath.HTML_DOWNLOAD
                        }
                    }
                } else {
                    mJsCommonData.downloadPath = GlobalPath.HTML_DOWNLOAD
                }
                //充值一下downloadPath设置
                EkwJsBridge.setCommData(mJsCommonData)
                // The parent class performs the actual playback, using the common data that was
                // just pushed to EkwJsBridge.
                return super.customizedLocalEvent(methodName, params)
            } catch (e1: Exception) {
                e1.printStackTrace()
                // If params fail to parse, the call is still reported as handled, but the parent
                // is not called, so no playback happens.
                return true
            }
            "requestPermission" -> {
                // The work runs on the main thread because it may show dialogs. The method itself
                // returns true before any of this runs.
                runOnUiThread {
                    try {
                        val json = JSONObject(params)
                        // The payload is stored before validation, so later callbacks and
                        // permissionResultCallback reply to this request's callback.
                        jsRequestPermissionJson = json
                        val permissionName = json.optString("permissionName")
                        // An empty permission name is answered with status 0, and no dialog or
                        // system request follows.
                        if (permissionName.isNullOrEmpty()) {
                            val j = JSONObject()
                            j.put("status", 0)
                            j.put("isGrand", false)
                            j.put("permissionName", json.optString("permissionName"))
                            j.put("msg", "权限名不能为空")
                            mWebView.send(json.optString("callback"), j.toString())
                            return@runOnUiThread
                        }
                        when (permissionName) {
                            "camera" -> {
                                // If camera permission is missing, an explanation dialog is shown
                                // first. Cancel counts as a denial, and confirm launches the
                                // system request. If permission is already granted, the code
                                // reports success at once, which also resets the denial count.
                                if (ContextCompat.checkSelfPermission(
                                        this,
                                        Manifest.permission.CAMERA
                                    )
                                    != PackageManager.PERMISSION_GRANTED
                                ) {
                                    //没有权限申请权限
                                    val permissionReason =
                                        resources.getString(R.string.perm_hint_camera)
                                    showPermissionDialog("相机", permissionReason,
                                        object : DialogClickCallback {
                                            override fun onCancel() {
                                                //回调失败
                                                permissionResultCallback(false)
                                            }

                                            override fun onConfirmDownload() {
                                                //请求相机授权权限
                                                requestJsCustomerPermission.launch(Manifest.permission.CAMERA)
                                            }
                                        })

                                } else {
                                    //已经有权限 回调成功
                                    permissionResultCallback(true)
                                }
                            }

                            "record" -> {
                                // Same flow as camera, applied to RECORD_AUDIO.
                                if (ContextCompat.checkSelfPermission(
                                        this,
                                        Manifest.permission.RECORD_AUDIO
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    val permissionReason =
                                        resources.getString(R.string.perm_hint_record)
                                    showPermissionDialog(
                                        "麦克风", permissionReason,
                                        object : DialogClickCallback {
                                            override fun onCancel() {
                                                //回调失败
                                                permissionResultCallback(false)
                                            }

                                            override fun onConfirmDownload() {
                                                //请求录音授权权限
                                                requestJsCustomerPermission.launch(Manifest.permission.RECORD_AUDIO)
                                            }
                                        })
                                } else {
                                    //已经有权限 回调成功
                                    permissionResultCallback(true)
                                }
                            }

                            "push" -> {
                                // The current notification state is read here, but only the
                                // non-default branch reports it.
                                val enabled =
                                    NotificationManagerCompat.from(this).areNotificationsEnabled()

                                // The type defaults to 1. Type 1 always shows the explanation
                                // dialog. Confirming opens the notification settings, and this
                                // code sends no reply for that path. Cancelling is counted as a
                                // denial through permissionResultCallback.
                                if (json.optInt("type", 1) == 1) {
                                    val permissionReason = resources.getString(R.string.perm_hint_notify)
                                    showPermissionDialog("通知", permissionReason,
                                        object : DialogClickCallback {
                                            override fun onCancel() {
                                                //回调失败
                                                permissionResultCallback(false)
                                            }

                                            override fun onConfirmDownload() {
                                                //前往通知设置页
                                                showNotificationPermission()
                                            }
                                        }
                                    )
                                } else {
                                    // For any other type, the page is told only whether
                                    // notifications are enabled right now, and no dialog is shown.
                                    val j = JSONObject()
                                    j.put("status", 1)
                                    j.put("isGrand", enabled)
                                    j.put("permissionName", "push")
                                    j.put(
                                        "msg",
                                        if (enabled) "授权成功" else "授权失败"
                                    )
                                    val requestMsg = j.toString()
                                    runOnUiThread {
                                        mWebView.send(
                                            jsRequestPermissionJson.optString("callback"),
                                            requestMsg
                                        )
                                    }
                                }
                            }

                            else -> {
                                // An unknown permission name is answered with status 0 and the
                                // wrong-name message.
                                val j = JSONObject()
                                j.put("status", 0)
                                j.put("isGrand", false)
                                j.put("permissionName", json.optString("permissionName"))
                                j.put("msg", "权限名错误")
                                mWebView.send(json.optString("callback"), j.toString())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return true
            }
        }
        return super.customizedLocalEvent(methodName, params)
    }


    override fun dismiss() {
        mDialogHelper.dismiss()
    }

    /**
     * Reads src, callBack (capital B) and errorCb from params. errCallback is declared outside the
     * try so the catch can still reply on it. If parsing fails before errorCb is read, the reply
     * goes out with errCallback not yet set from params.
     */
    open fun getLocalFile(params: String, isJsonObject: Boolean) {
        var errCallback = ""
        try {
            val localPath = GlobalPath.HTML_PATH
            val json = JSONObject(params)
            val src = json.optString("src")
            val callback = json.optString("callBack")
            errCallback = json.optString("errorCb")
            val filePath = localPath + src
            // This check rejects a src that resolves outside HTML_PATH, for example one containing
            // ../ segments. The reply is the same "file does not exist" error used for a missing
            // file.
            if (!isInsideBase(localPath, filePath)) {
                val j = JSONObject()
                j.put("status", 0)
                j.put("data", "文件不存在")
                sendEvent(errCallback, j.toString())
                return
            }
            // The flag decides the payload. getLocalFile (false) sends the file bytes as Base64.
            // loadQuesData (true) sends the text parsed as a JSON object. That parse runs later on
            // the main thread, after this method has returned, so the catch below does not cover
            // it: text that is no JSON object is answered on errorCb there.
            readLocalFile(filePath, !isJsonObject, {
                // Runs on the main thread after the read. A successful reply carries status 1, and
                // every error reply carries status 0.
                val j = JSONObject()
                j.put("status", 1)
                if (isJsonObject) {
                    try {
                        j.put("data", JSONObject(it))
                    } catch (e2: Exception) {
                        j.put("status", 0)
                        j.put("data", "文件读取错误-" + e2.message)
                        sendEvent(errCallback, j.toString())
                        return@readLocalFile
                    }
                } else {
                    j.put("data", it)
                }
                sendEvent(callback, j.toString())
            }, {
                // Receives the "file does not exist" or "read error" text from readLocalFile and
                // forwards it as status 0.
                val j = JSONObject()
                j.put("status", 0)
                j.put("data", it)
                sendEvent(errCallback, j.toString())
            })
        } catch (e1: Exception) {
            e1.printStackTrace()
            val j = JSONObject()
            j.put("status", 0)
            j.put("data", "文件读取错误-" + e1.message)
            sendEvent(errCallback, j.toString())
        }
    }

    /**
     * canonicalFile resolves . and .. segments and symlinks before comparing. Example: base
     * /data/html and path /data/html/../x give /data/x, which does not start with /data/html/, so
     * the result is false. The separator is appended so that /data/html2/a is not treated as
     * inside /data/html. An empty base falls back to the current directory.
     */
    private fun isInsideBase(base: String, path: String): Boolean {
        val baseDir = File(base.ifEmpty { "." }).canonicalFile
        val target = File(path).canonicalFile
        return target.path == baseDir.path ||
                target.path.startsWith(baseDir.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * The status bar gets dark icons and the navigation bar is left unchanged. Errors are caught
     * so that initViews goes on. If this method fails, mImmersionBar stays uninitialized.
     */
    open fun initImmersionBar() {
        try {
            mImmersionBar = ImmersionBar.with(this)
            mImmersionBar.navigationBarEnable(false)
                .statusBarDarkFont(true, 0.5f)
                .init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    lateinit var mImmersionBar: ImmersionBar

    /**
     * super.initViews runs first, so mAgainLoadingView and mAgainLoadTv exist before they are
     * restyled.
     */
    override fun initViews() {
        super.initViews()
        //初始化状态栏
        initImmersionBar()
        //初始化dialog
        initDialog()

        //修改重载样式
        val iv: ImageView = mAgainLoadingView.findViewById(R.id.loadin_icon_iv)
        iv.setImageResource(R.mipmap.again_loading)
        // Assumes the third child of the reload view is a TextView. Any other layout throws here.
        val tv = (mAgainLoadingView as LinearLayout)[2] as TextView

        tv.setTextColor(Color.parseColor("#0D2236"))
        tv.typeface = Typeface.DEFAULT_BOLD

        mAgainLoadTv.setTextColor(Color.parseColor("#0D2236"))
        mAgainLoadTv.typeface = Typeface.DEFAULT_BOLD

    }

    /**
     * The theme or the no-title feature has to be applied before super.onCreate, because a window
     * feature cannot be requested after content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTheme(R.style.AppThemeBase)
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * The permission dialog is dismissed before destruction so that its window does not outlive
     * the activity. This code reads mDownloadDialog, so initDialog must have succeeded.
     */
    override fun onDestroy() {
        mDownloadDialog.releaseDownloadWindow()
        permissionDialog?.dismiss()

        super.onDestroy()
    }


    /**
     * Failures are only logged, and the page is not notified here.
     */
    override fun onNetProxyFailed(
        url: String?,
        reqData: String?,
        errCode: Int,
        errMsg: String?,
        duration: Long
    ) {
        //请求失败
        CLogger.e(
            "BaseWebViewAct",
            "url=====>$url   reqData=====> $reqData  errCode=====>$errCode  errMsg=====>$errMsg"
        )
    }

    /**
     * A result that is not JSON only prints a stack trace. The call is logged either way.
     */
    override fun onNetProxySuccess(url: String?, reqData: String?, result: String?, duration: Long) {
        try {
            val json = JSONObject(result)
            json.optInt("code")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        CLogger.e(
            "BaseWebViewAct",
            "url=====>$url   reqData=====> $reqData  result=====>$result"
        )
    }

    /**
     * @tip 读取本地文件
     * @param filePath 文件路径
     */
    fun readLocalFile(
        filePath: String,
        needBase64: Boolean = false,
        onSuccess: ((String) -> Unit)?,
        onError: ((String) -> Unit)?
    ) {
        // Existence is checked first. A missing file is reported to onError synchronously, on the
        // caller's thread.
        if (CFileUtils.isFileExists(filePath)) {
            try {
                // lifecycleScope cancels the coroutine when the activity is destroyed, so
                // onSuccess is not delivered afterwards.
                lifecycleScope.launch(Dispatchers.Default) {
                    // The file is read on Dispatchers.Default, and the text or Base64 result is
                    // awaited and then passed to onSuccess on the main thread.
                    val deferred = async {
                        val file = File(filePath)
                        val str = if (needBase64) {
                            val bytes = FileIOUtils.readFile2BytesByStream(file)
                            Base64Utils.encode(bytes)
                        } else
                            FileIOUtils.readFile2String(filePath)
                        str
                    }

                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke(deferred.await())
                    }
                }


            } catch (e: Exception) {
                onError?.invoke("文件读取错误")
            }
        } else {
            onError?.invoke("文件不存在")
        }
    }

    /**
     * The web view is used only on the main thread. A call from another thread is posted with
     * runOnUiThread, and a call already on the main thread sends at once.
     */
    fun sendEvent(event: String, msg: String) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread {
                mWebView.send(event, msg)
                CLogger.e("sendEvent", "发送了事件" + event + "给前端," + "====>" + msg)
            }
        } else {
            mWebView.send(event, msg)
            CLogger.e("sendEvent", "发送了事件" + event + "给前端," + "====>" + msg)
        }
    }


    /**
     * Builds the common data only when none exists, so data that is already set, including a
     * downloadPath changed by playAudio, is kept. New data takes uid, token, params and headers
     * from InitHolder, sets useHttps to false and uses HTML_DOWNLOAD as the path.
     */
    private fun setCommonData() {
        if (mJsCommonData == null) {

            val commonData = EkwJsBridge.CommonData()
            commonData.uid = InitHolder.getInstance().uid
            commonData.token = InitHolder.getInstance().token
            commonData.useHttps = false
            commonData.httpParams.putAll(InitHolder.getInstance().httpParams)
            commonData.httpHeaders = InitHolder.getInstance().httpHeaders

            //内置浏览器，需要设置 HTML_DOWNLOAD
            commonData.downloadPath = GlobalPath.HTML_DOWNLOAD
            mJsCommonData = commonData
        }
    }

    /**
     * super.setupData runs first, and the defaults are filled in afterwards only if mJsCommonData
     * is still null.
     */
    override fun setupData() {
        super.setupData()
        setCommonData()
    }


    /**
     * 请求权限弹框
     */
    private fun showPermissionDialog(
        title: String,
        message: String,
        callback: DialogClickCallback
    ) {
        // A single CommonDialog is reused. Each call replaces its text, title and callback, so
        // only the latest request's callback reacts to the buttons.
        if (permissionDialog == null) {
            permissionDialog = CommonDialog(this)
        }
        permissionDialog?.let {
            it.setDialogContent(
                message,
                resources.getString(R.string.perm_disagree),
                resources.getString(R.string.perm_agree)
            )
            it.setDialogTitle("获取[$title]权限")
            it.setDownloadWarningCallback(callback)
            it.show()
        }
    }

    /**
     * 权限不再弹出后，仅提供前往设置界面
     */
    private fun showPermissionReason(message: String, title: String) {
        // Creates a new dialog on each call. Cancel does nothing, and confirm opens this app's
        // system details page.
        val dialog = CommonDialog(this)
        dialog.setDialogContent(message, "取消", "去设置")
        dialog.setDownloadWarningCallback(object : DialogClickCallback {
            override fun onConfirmDownload() {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }

            override fun onCancel() {}
        })
        dialog.setDialogTitle(title)
        dialog.show()
    }

    /**
     * Returns the same dialog the helper wraps, so direct and helper-driven use stay consistent.
     */
    override fun getDialog(): ProgressDialog { // 此方法必须重写
        return mProgressDialog
    }

    override fun show() {
        mDialogHelper.show()
    }

    /**
     * A null text throws NullPointerException at the !! before any dialog is shown.
     */
    override fun show(text: Char?) {
        show(text!!)
    }

    /**
     * The text is replaced before showing, so the default loading text set in initDialog is lost
     * after this call.
     */
    open fun show(text: Char) {
        mProgressDialog.setText(text.toString())
        mDialogHelper.show()
    }

    /**
     * Like show(Char), this replaces the dialog text before showing, here from a string resource.
     */
    override fun show(@StringRes resId: Int) {
        mProgressDialog.setText(resId)
        mDialogHelper.show()
    }

    /**
     * This override does not call the parent. When mLoadIv exists, it becomes an 88dp square with
     * this app's background and animation drawable, which requires its layout params to be
     * LinearLayout params.
     */
    override fun startLoadAnim() {
        if (mLoadIv != null) {
            //设置宽高
            val layoutParams: LinearLayout.LayoutParams = mLoadIv.layoutParams
                    as LinearLayout.LayoutParams

            layoutParams.width = CDisplayUtils.dp2px(88f)
            layoutParams.height = CDisplayUtils.dp2px(88f)
            mLoadIv.layoutParams = layoutParams
            //设置背景和图片
            mLoadIv.setBackgroundResource(R.drawable.loading_bg)
            mLoadIv.setImageResource(R.drawable.page_loading_anim)
        }
    }
}
