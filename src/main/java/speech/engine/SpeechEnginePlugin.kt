/*
 * Bridges the "speech_engine" method channel to a recording manager and a scoring engine. Most
 * calls reply at once with an empty string, and the real outcome reaches Dart later as channel
 * events: recordStart, recordFinish and recordError for recording, and scoreFinish and scoreError
 * for evaluation. Engine and recorder callbacks are posted to the main-thread handler before they
 * touch the channel or a Result. Evaluation runs on a single background thread, and a cancel
 * clears the record callback that evaluate installed on the engine.
 */
package speech.engine

import android.os.Handler
import android.os.Looper
import com.syvinix.config.ConfigEntity
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.engine.JustRecordCallback
import com.syvinix.engine.RecordCallback
import com.syvinix.engine.RecordEngineFactory.RecordEngineType
import com.syvinix.engine.RecordResult
import com.syvinix.engine.StartRecordBean
import com.syvinix.utils.CUtils
import io.flutter.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** SpeechEnginePlugin */
class SpeechEnginePlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * There is one worker thread, so evaluate calls run one at a time in the order they arrive, and
   * the main thread stays free.
   */
  private  val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Flutter channel replies and invokeMethod calls must happen on the platform main thread, so
   * every callback posts its work here.
   */
  private  var mainHandler: Handler = Handler(Looper.getMainLooper())
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // This runs before the handler is registered, so no Dart call can reach the engine code first.
    CUtils.init(flutterPluginBinding.applicationContext)
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "speech_engine")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method){
      "initRecorder"->{
        // The argument map is turned into JSON and parsed back, so the keys sent from Dart are
        // read as ConfigEntity fields.
        val jsonString = CommonJsonBuilder.toJson(call.arguments<HashMap<*,*>>());
        // 将JSON解析为实体对象
        val entity = CommonJsonBuilder.fromJson(jsonString,ConfigEntity::class.java);
        // The reply waits for the engine. It is either an "initFailed" error or an empty-string
        // success, and both are posted to the main thread.
        EngineManager.getInstance().initRecorder(object : EngineInitListener {
          override fun onInitFailed(engine: RecordEngine?) {
              mainHandler.post { result.error("initFailed", "引擎初始化失败", null) }
          }
          override fun onInitSuccess(engine: RecordEngine?) {
              mainHandler.post { result.success("") }
          }
        }, entity)
      }
      "getPlatformVersion"->{
        System.out.print("getPlatformVersion")
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "recordAudio"->{
        System.out.print("recordAudio")
          // The reply is sent whatever startRecord does; a missing path or a failure shows up only
          // as a recordError event.
          startRecord(call)
          result.success("")
      }
      "stopRecordAudio"->{
          stopRecord(call,result)
      }
      "evaluateAudio"->{
          // Replies at once. Scores reach Dart later as scoreFinish or scoreError.
          executor.execute {
            evaluate(call)
          }
          result.success("")
      }
      "cancelEvaluateAudio"->{
          cancelEvaluate()
          result.success("")
      }
      "cancelRecordAudio"->{
          cancelRecord(call,result)
      }
      else->{
        result.notImplemented()
      }
    }

  }
  private fun cancelRecord(call: MethodCall, result: MethodChannel.Result){
      RecordManager.getInstance().cancelRecord()
      result.success("")
  }
  private fun cancelEvaluate(){
      // Looks up the engine and clears its record callback, so the forwarding callback set by
      // evaluate no longer sends scoreFinish or scoreError. If the lookup fails it does nothing,
      // and no stop call is made on the engine.
      EngineManager.getInstance().getEngine(object : EngineInitListener {
          override fun onInitFailed(engine: RecordEngine?) {}
          override fun onInitSuccess(engine: RecordEngine?) {
              engine!!.setRecordCallback(null)
          }
      })
  }
  /**
   * Maps a Dart record type name to the engine's numeric type, for example "word" to 2 and
   * "sentence" to 0. Unknown names fall back to 1, the paragraph type.
   */
  fun mapRecordType(type: String): Int {
    return when (type) {
      "paragraph" -> 1
      "oralAnswerPic" -> 7
      "retellStory" -> 6
      "multiAnswer" -> 5

      "word" -> 2
      "sentence" -> 0
      "alpha" -> 8
      else -> 1
    }
  }
  /**
   * Replies at once; the file path and name arrive afterwards as the recordFinish event from the
   * callback given in startRecord.
   */
  private fun stopRecord(call: MethodCall, result: MethodChannel.Result){
      RecordManager.getInstance().stopRecord()
      result.success("");
  }
  private fun startRecord(call: MethodCall){
      System.out.print("0000:"+call.method)
      val isDing: Boolean = call.argument<Boolean>("ding") ?: true
      // A missing name becomes an empty string and so ends the call at the blank check below.
      val name: String = call.argument("name") ?: ""
      val path: String? = call.argument("path")
      // This recordError carries a plain string, while the callback's recordError sends a map with
      // errorMsg, so Dart receives two shapes.
      if (path == null) { channel.invokeMethod("recordError","path为空"); return }
      Log.e("aaaasda","0000:"+path+name)
      // A blank name ends the call here, with no recording started and no event sent to Dart.
      if (name.isBlank()) return
      RecordManager.getInstance().startRecord(name, path, object :JustRecordCallback{
          override fun onStartJustRecord(desFilePath: String, fileName: String) {
              mainHandler.post {
                  channel.invokeMethod("recordStart","")

              }
          }

          override fun onFinishJustRecord(desFilePath: String, fileLength: Long, fileName: String) {
              // Only the path and name are forwarded; fileLength is dropped.
              val recordResult = mapOf(
                  "filePath" to desFilePath,
                  "fileName" to fileName
              )
              mainHandler.post {
                  channel.invokeMethod("recordFinish", recordResult)
              }
          }

          // Cancelling sends no event to Dart; the reply to cancelRecordAudio is the only signal.
          override fun onCancelJustRecord(cancelFlag: Boolean, fileName: String) {
          }

          override fun onErrorJustRecord(errorMsg: String) {
              val sendParams = mapOf("errorMsg" to errorMsg)
              mainHandler.post {
                  channel.invokeMethod("recordError",sendParams)
              }
          }
      })
  }
  private fun evaluate(call: MethodCall){
    // A missing record_bean is reported as scoreError with errorMsg, and the engine is not
    // touched.
    if(call.argument<Any>("record_bean")==null){
        val sendParams = mapOf("errorMsg" to "record_bean=null")
        mainHandler.post {
            channel.invokeMethod("scoreError",sendParams)
        }
        return
    }
    val json:String? = call.argument<String>("record_bean")
      EngineManager.getInstance().getEngine(object : EngineInitListener {
          override fun onInitFailed(engine: RecordEngine?) {
              mainHandler.post {
                  // Unlike the other scoreError events, this one sends a bare string rather than a
                  // map.
                  channel.invokeMethod("scoreError","引擎初始化失败")
              }
          }
          override fun onInitSuccess(engine: RecordEngine?) {
              // Voice activity detection is turned off before each run. The callback is set before
              // startRecord so that the results of this run reach it, and only onResult and
              // onError forward anything.
              engine!!.isVadEnabled = false
              engine.setRecordCallback(object : RecordCallback {
                  override fun onPrepared(engineType: RecordEngineType?, initTime: Long) {

                  }

                  override fun onStartEvaluate(recordFilePath: String?, vad: Boolean) {

                  }

                  override fun onStartRecord() {

                  }

                  override fun onVolume(volume: Int) {

                  }

                  override fun onWarning(engineFlag: Int, code: String?, message: String?) {

                  }

                  override fun onResult(
                      result: RecordResult?,
                      recordFilePath: String?,
                      endReason: String?,
                      localPath: String?,
                      category: Int
                  ) {
                      mainHandler.post {
                          // The result object is turned into JSON on the main thread and sent
                          // under the key "result".
                          val sendParams = mapOf("result" to CommonJsonBuilder.toJson(result))
                          channel.invokeMethod("scoreFinish",sendParams)
                      }

                  }

                  override fun onError(errorJson: String?, time: Int, engineType: RecordEngineType?, errorCode: Int) {
                      val sendParams = mapOf("errorMsg" to errorJson)
                      mainHandler.post {
                          channel.invokeMethod("scoreError",sendParams)
                      }
                  }

                  override fun onUploadFinished(
                      result: RecordResult?,
                      localPath: String?,
                      error: String?,
                      size: Long,
                      fileLength: Long
                  ) {

                  }

                  override fun onStatistical_Skegn(
                      recordType: String?,
                      recordResult: RecordResult?
                  ) {

                  }
              })
              // record_bean arrives as a JSON string and is parsed here. Its fields feed
              // startRecord in this order, with recordType converted by mapRecordType and two
              // fixed 1f values.
              val recordBean = CommonJsonBuilder.toObject(json, StartRecordBean::class.java);
              engine.startRecord(recordBean.isMultiAnswer,recordBean.text,recordBean.keyWords,recordBean.unKeyWords,recordBean.path,mapRecordType(recordBean.recordType),1f,1f);
          }
      })

  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clears the handler so Dart calls stop arriving; evaluations already queued on the executor
    // are left to finish.
    channel.setMethodCallHandler(null)
  }
}
