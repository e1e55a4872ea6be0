/*
 * Exposes a Flutter method channel named web_vocabulary. Its only handled call, openWebVocabulary,
 * stores the caller's session values in the InitHolder singleton and then opens ResourceActivity.
 * The channel, application context and main-thread handler are set on attach; on detach only the
 * call handler is cleared.
 */
package com.web.old

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.web.old.fly.InitHolder
import com.web.old.fly.ResourceActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WebOldPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var handler: Handler
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "web_vocabulary")
        // Every call on this channel is routed to onMethodCall.
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        handler = Handler(Looper.getMainLooper())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.e("000000------", call.method)
        if (call.method == "openWebVocabulary") {
            // Each argument is read as a String and is null when Dart omits it; nulls are passed
            // on unchanged.
            val uid: String? = call.argument<String>("uid")
            val token: String? = call.argument<String>("token")
            val version: String? = call.argument<String>("version")
            val unique: String? = call.argument<String>("unique")
            val product: String? = call.argument<String>("product")
            val appVersion: String? = call.argument<String>("appVersion")
            // init receives unique before version, an order different from the reads above.
            InitHolder.getInstance().init( context, uid, token, unique, version, product,appVersion)
            val intent = Intent(context, ResourceActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // started from the application context


            context.startActivity(intent)
            // The reply is sent as soon as the activity is requested, not when it closes.
            result.success("")

        }else{
            result.notImplemented()
        }
    }


}
