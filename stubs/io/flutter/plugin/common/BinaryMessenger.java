// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, served by no registry): only the members this project calls.
package io.flutter.plugin.common;

/** The link between the native side's channels and the Dart side, carrying decoded values instead of bytes. */
public interface BinaryMessenger {
    /** Native side: the handler for calls that the Dart side makes on a channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: a call on a channel that the Dart side receives. */
    void invokeMethod(String channel, String method, Object arguments);
}
