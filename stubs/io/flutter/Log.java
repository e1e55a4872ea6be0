// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter;

/** Flutter's log facade: hands on to android.util.Log. */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
