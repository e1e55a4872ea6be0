/*
 * Drives the "update" method channel of a Flutter engine inside a Robolectric activity.
 * getAppChannelName must answer the manifest channel, also after a plug-in is detached and
 * reattached for a configuration change. installApk must either start a view intent for the APK
 * through a FileProvider content URI, or answer a map with a negative code. Replies collects what
 * the channel sends back, and call takes the oldest reply.
 */
package app.update;

import android.content.Intent;
import android.net.Uri;

import com.web.old.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import plugin.Replies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private TestActivity activity;
    private FlutterEngine engine;
    private final Replies replies = new Replies();

    @Before
    public void attach() throws Exception {
        // sCache is a private static field, so it is reached by reflection and cleared in place
        // before the activity is built.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear(); // roots cached by an earlier test name its own data dir
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        engine = activity.getFlutterEngine();
    }

    /**
     * The reply is read right after send, so this relies on the plug-in answering during the send;
     * otherwise the "no reply" string comes back and fails any comparison.
     */
    private Object call(String method, Object args) {
        engine.getDartExecutor().send("update", method, args, replies);
        return replies.replies.isEmpty() ? "no reply" : replies.replies.remove(0);
    }

    @Test
    public void getAppChannelNameAnswersTheManifestChannel() {
        assertEquals("official", call("getAppChannelName", null));
        // A configuration change detaches the plug-in from the activity, then reattaches it.
        UpdatePlugin plugin = new UpdatePlugin();
        // A fresh UpdatePlugin is added to the engine, then reattached with the engine's own
        // activity binding.
        engine.getPlugins().add(plugin);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(engine.getActivityPluginBinding());
        assertEquals("official", call("getAppChannelName", null));
    }

    @Test
    public void installApkStartsThePackageInstallerOrAnswersTheMappedError() throws Exception {
        // FileProvider caches its roots per authority for the JVM, so one test holds every install.
        File apk = new File(activity.getExternalFilesDir(null), "app.apk");
        new FileOutputStream(apk).close();
        // A null reply means success. The started intent must view the file as a package archive,
        // with read permission granted on its URI.
        assertNull(call("installApk", Collections.singletonMap("apkPath", apk.getPath())));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        // The file under getExternalFilesDir maps to the external_files root of this provider
        // authority.
        assertEquals("content://com.web.old.fileProvider/external_files/app.apk", uri.toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI must open through the provider; read gives -1 because the file written above is
        // empty.
        assertEquals(-1, activity.getContentResolver().openInputStream(uri).read());

        // A null path answers -1 and a missing file answers -2.
        assertEquals(-1, code(call("installApk", Collections.singletonMap("apkPath", null))));
        assertEquals(-2, code(call("installApk", Collections.singletonMap("apkPath", "/no/such.apk"))));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), starting an activity that nothing resolves throws, and the
        // plug-in answers -3 for the same valid APK.
        assertEquals(-3, code(call("installApk", Collections.singletonMap("apkPath", apk.getPath()))));
    }

    /**
     * Casts the reply map's "code" entry; a null reply throws here.
     */
    private static int code(Object reply) {
        return (Integer) ((Map<?, ?>) reply).get("code");
    }
}
