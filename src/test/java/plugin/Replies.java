package plugin;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/** Test helper: plays the Dart side's end of one call and keeps what the native side answered. */
public class Replies implements MethodChannel.Result {
    public final List<Object> replies = new ArrayList<>();

    @Override
    public void success(Object result) {
        replies.add(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        replies.add("error " + errorCode + " " + errorMessage);
    }

    @Override
    public void notImplemented() {
        replies.add("notImplemented");
    }
}
