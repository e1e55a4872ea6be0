/*
 * Hosts a Flutter screen and, after the default plugin registration, adds five plugins to its
 * engine, so their channels, including web_vocabulary, are reachable from Dart.
 */
package com.web.old

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class TestActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.plugins.add(WebOldPlugin())
        flutterEngine.plugins.add(plugin.user.UserCorePlugin())
        flutterEngine.plugins.add(plugin.mentor.MentorCorePlugin())
        flutterEngine.plugins.add(app.update.UpdatePlugin())
        flutterEngine.plugins.add(speech.engine.SpeechEnginePlugin())
    }
}
