/*
 * Covers the web_vocabulary channel and ResourceActivity's bundle check. The first test sends
 * calls through a TestActivity's FlutterEngine, then checks that InitHolder holds the arguments
 * and that ResourceActivity was started. The other tests start a WordBackend holding a bundle of a
 * chosen version and build ResourceActivity. They then wait with ResourceManagerTest.await for the
 * web screen, the finish or the error view. Tests that need a fresh state delete the html folder
 * and clear the resource preferences first.
 */
package com.web.old;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.web.old.fly.CommonWebViewAct;
import com.web.old.fly.InitHolder;
import com.web.old.fly.ResourceActivity;
import com.web.old.fly.manager.ResourceManager;
import com.web.old.fly.utils.CFileUtils;
import com.web.old.fly.utils.GlobalPath;
import com.web.old.fly.utils.SpUtils;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.WordBackend;
import io.flutter.embedding.engine.FlutterEngine;
import plugin.Replies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** openWebVocabulary through its channel, and ResourceActivity's bundle check against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebVocabularyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WordBackend backend;

    /** Starts the stand-in holding a bundle of the given version and initialises InitHolder as the plug-in does. */
    private void backend(String version) throws Exception {
        backend = new WordBackend(ResourceManagerTest.bundle(Files.createTempDirectory("bundle").toFile()), version);
        System.setProperty("app.server.url", backend.url());
        reopen();
    }

    /** As each opening does: a fresh ResourceManager (the last screen's exit drops it), set up by InitHolder. */
    private void reopen() {
        ResourceManager.getInstance().onDestroy();
        InitHolder.getInstance().init(app, "u1", "t1", "unique", "2.0.0", "words", "2.0.1");
    }

    @After
    public void stopBackend() {
        System.clearProperty("app.server.url");
        // The channel test never starts a backend, so there may be nothing to stop.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void openWebVocabularyInitialisesAndOpensResourceActivity() {
        // A known ANDROID_ID so device_token can be checked below.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        FlutterEngine engine = Robolectric.buildActivity(TestActivity.class).setup().get().getFlutterEngine();
        Map<String, Object> args = new HashMap<>();
        args.put("uid", "u1");
        args.put("token", "t1");
        args.put("version", "2.0.0");
        args.put("unique", "unique");
        args.put("product", "words");
        args.put("appVersion", "2.0.1");
        Replies replies = new Replies();
        engine.getDartExecutor().send("web_vocabulary", "openWebVocabulary", args, replies);
        // An unknown method name, which should get the notImplemented reply.
        engine.getDartExecutor().send("web_vocabulary", "other", args, replies);

        InitHolder holder = InitHolder.getInstance();
        // The getters are listed in a different order from the channel arguments, so each is
        // matched to its own key.
        assertEquals(Arrays.asList("t1", "u1", "unique", "2.0.0", "words", "2.0.1"), Arrays.asList(holder.getToken(),
                holder.getUid(), holder.getAppUnique(), holder.getServerVersion(), holder.getAppProduct(), holder.getAppVersion()));
        assertEquals("device-1", holder.getHttpParams().get("device_token"));
        // The token is also sent as the author-token header.
        assertEquals("t1", holder.getHttpHeaders().get("author-token"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ResourceActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Replies are recorded in order: openWebVocabulary answers "" and the unknown method
        // answers notImplemented.
        assertEquals(Arrays.asList("", "notImplemented"), replies.replies);
    }

    @Test
    public void anUpdateIsDownloadedUnzippedAndOpened() throws Exception {
        // No stored bundle and no saved version, so the server's 1.0.0 counts as an update.
        CFileUtils.deleteFile(GlobalPath.HTML_PATH);
        SpUtils.getResourceSp(app).edit().clear().commit();
        backend("1.0.0");
        Robolectric.buildActivity(ResourceActivity.class).setup();
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        ResourceManagerTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebViewAct.class.getName(), web.getComponent().getClassName());
        assertEquals("file://" + GlobalPath.HTML_PATH + "index.html", web.getStringExtra("url"));
        assertTrue(new File(GlobalPath.HTML_PATH, "index.html").exists());
        // The saved version and the usable flag are what let the next opening skip the download.
        assertEquals("1.0.0", SpUtils.getResourceSp(app).getString("htmlVersion", null));
        assertTrue(SpUtils.getResourceSp(app).getBoolean("htmlCanUse", false));

        // the same version again: no update, the usable bundle opens at once
        reopen();
        ResourceActivity again = Robolectric.buildActivity(ResourceActivity.class).setup().get();
        // Same version as saved, so the activity opens the web screen and finishes without
        // downloading.
        ResourceManagerTest.await(again::isFinishing);
        assertEquals(CommonWebViewAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noBundleShowsTheErrorAndExitFinishes() throws Exception {
        CFileUtils.deleteFile(GlobalPath.HTML_PATH);
        SpUtils.getResourceSp(app).edit().clear().commit();
        // With nothing stored and the server at 0.0.1, the check ends in the error view.
        backend("0.0.1");
        ActivityController<ResourceActivity> controller = Robolectric.buildActivity(ResourceActivity.class).setup();
        ResourceActivity activity = controller.get();
        TextView exit = activity.findViewById(R.id.tv_exit);
        ResourceManagerTest.await(() -> exit.getVisibility() == View.VISIBLE);

        assertEquals("加载出错\n请退出重试", ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        // Back is consumed without finishing; only the exit button closes the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        exit.performClick();
        assertTrue(activity.isFinishing());

        // a check the server refuses (no token) ends in the same error state
        ResourceManager.getInstance().onDestroy();
        // An empty token makes the server refuse the check.
        InitHolder.getInstance().init(app, "u1", "", "unique", "2.0.0", "words", "2.0.1");
        View refused = Robolectric.buildActivity(ResourceActivity.class).setup().get().findViewById(R.id.tv_exit);
        ResourceManagerTest.await(() -> refused.getVisibility() == View.VISIBLE);
    }

    @Test
    public void progressDialogShowsItsText() throws Exception {
        backend("0.0.1");
        ResourceActivity activity = Robolectric.buildActivity(ResourceActivity.class).setup().get();
        // The character passed in becomes the dialog's whole message text.
        activity.show('载');
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        assertTrue(activity.getDialog().isShowing());
        assertEquals("载", message.getText().toString());
        activity.dismiss();
        assertFalse(activity.getDialog().isShowing());
    }
}
