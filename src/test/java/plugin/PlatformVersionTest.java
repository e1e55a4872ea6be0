/*
 * Starts TestActivity under Robolectric and sends method calls on the user_core and mentor_core
 * channels through its FlutterEngine's Dart executor. Replies records each answer in send order:
 * getPlatformVersion must answer "Android " plus the release, and any other method notImplemented.
 */
package plugin;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import com.web.old.TestActivity;

import io.flutter.embedding.engine.FlutterEngine;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlatformVersionTest {
    @Test
    public void userAndMentorCoreAnswerThePlatformVersion() {
        FlutterEngine engine = Robolectric.buildActivity(TestActivity.class).setup().get().getFlutterEngine();
        Replies replies = new Replies();
        for (String channel : Arrays.asList("user_core", "mentor_core")) {
            engine.getDartExecutor().send(channel, "getPlatformVersion", null, replies);
            engine.getDartExecutor().send(channel, "other", Collections.emptyMap(), replies);
        }
        String version = "Android " + Build.VERSION.RELEASE;
        // Without idling any looper, the answers are expected in exactly the order the calls were
        // sent.
        assertEquals(Arrays.asList(version, "notImplemented", version, "notImplemented"), replies.replies);
    }
}
