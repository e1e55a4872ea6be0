/*
 * Serves the "update" method channel: it returns the app's channel name and opens the system
 * installer for an APK path sent from Dart. The engine binding is only stored; the channel and
 * listeners are built when an activity attaches, and that step dereferences the stored binding, so
 * engine attachment must come first. The path and the Dart Result stay in fields so the permission
 * and activity-result listeners can rerun installApk and answer the same call. Failures come back
 * as successful replies carrying a code and message, not as channel errors.
 */
package app.update

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.io.File
import util.AppChannelUtil

class UpdatePlugin : FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener, ActivityResultListener{

  private var pluginBinding: FlutterPluginBinding? = null
  private var channel: MethodChannel? = null
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null
  private var appContext: Context? = null


  /**
   * Path and Dart reply from the latest installApk call, kept so a listener callback can retry the
   * install and answer that call.
   */
  private var apkPath: String? = null
  private var pendingResult: Result? = null

  // request permission
  private val CHECK_PERMISSION_CODE = 1000

  // app setting
  private val CHECK_APP_SETTING_CODE = 1001


  /**
   * On API 26 and higher it asks the package manager whether this app may request installs; below
   * that it checks REQUEST_INSTALL_PACKAGES as an ordinary permission. Needs a non-null activity.
   */
  @RequiresApi(Build.VERSION_CODES.M)
  private fun canInstallPackages(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity!!.packageManager.canRequestPackageInstalls()
    } else {
      hasPermission(activity!!, Manifest.permission.REQUEST_INSTALL_PACKAGES)
    }
  }


  fun hasPermission(activity: Activity, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(activity, permission) == PERMISSION_GRANTED
  }


  /**
   * Reports a failure through success, not error, so Dart gets a normal value that ResultMapper
   * builds from the code and message; nothing is sent when no call is pending.
   */
  private fun sendError(code: Int, message: String?) {
    pendingResult?.run {
      success(ResultMapper.toResult(ResultMapper.toMap(code, message)))
    }
  }

  private fun installApk() {
    if (activity == null || appContext == null) {
      return
    }

    // Error codes in this class run from -1 to -5: missing path, missing file, no installer
    // activity, any other launch error, and install permission refused.
    if (apkPath == null) {
      sendError(-1, "the file path is null")
      return
    }

    val file = File(apkPath!!)
    if (!file.exists()) {
      sendError(-2, "the $apkPath file dose not exists")
      return
    }

    val intent = Intent(Intent.ACTION_VIEW)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    var uri: Uri
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
      uri = FileProvider.getUriForFile(
        activity!!,
        activity!!.packageName + ".fileProvider",
        file
      )
    } else {
      uri = Uri.fromFile(file)
    }
    intent.setDataAndType(
      uri,
      "application/vnd.android.package-archive"
    )
    try {
      activity!!.startActivity(intent)
      pendingResult?.success(null)
    } catch (e: ActivityNotFoundException) {
      sendError(-3, "activity not found to install apk")
    } catch (e: Exception) {
      sendError(-4, "start activity error to install apk")
    }
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    when (requestCode) {
      CHECK_APP_SETTING_CODE -> {
        // On return from the settings screen it checks the permission again, then either retries
        // the install or replies with code -5.
        if (canInstallPackages()) {
          installApk()
        } else {
          sendError(-5,"permission denied: unknown app sources")
        }
      }
    }
    return false
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    appContext = pluginBinding!!.applicationContext
    activity = binding.activity
    activityBinding = binding
    channel = MethodChannel(
       pluginBinding!!.binaryMessenger,
      "update"
    )
    channel!!.setMethodCallHandler(this)
    binding.addRequestPermissionsResultListener(this)
    binding.addActivityResultListener(this)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    pluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromActivity() {
    channel?.setMethodCallHandler(null)
    channel = null
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding?.removeActivityResultListener(this)
    activityBinding = null
    activity = null
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Replies with AppChannelUtil's value for the application context, or with null when no
    // context is set.
    if (call.method == "getAppChannelName") {
      result.success(
        appContext?.run {
          AppChannelUtil.getChannel(this)
        })
    } else if (call.method == "installApk") {
      apkPath = call.argument<String>("apkPath")
      pendingResult = result
      installApk()
    } else {
      result.notImplemented()
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    when (requestCode) {
      // It checks the permission again instead of reading grantResults. Because run is inline, the
      // return inside it leaves the whole method, so the result is true only when the install was
      // retried.
      CHECK_PERMISSION_CODE -> {
        activity?.run {
          if (hasPermission(
              this,
              Manifest.permission.REQUEST_INSTALL_PACKAGES
            )
          ) {
            installApk()
            return true
          }
        }
      }
    }
    return false
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    pluginBinding = null
  }
}
