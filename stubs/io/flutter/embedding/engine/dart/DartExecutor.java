// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The engine's messenger. The native side registers handlers and invokes methods through
 * BinaryMessenger; whoever plays the Dart side calls {@link #send} and receives native calls
 * through its {@link DartHandler}. Calls are delivered on the calling (main) thread.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartHandler dartHandler;

    /** What the Dart side receives when native code calls invokeMethod. */
    public interface DartHandler {
        void onMethodCall(String channel, String method, Object arguments);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        if (dartHandler != null) {
            dartHandler.onMethodCall(channel, method, arguments);
        }
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    /** Dart side: calls a method on a channel; a channel without handler answers notImplemented, as Flutter does. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}
