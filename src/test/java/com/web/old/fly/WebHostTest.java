/*
 * Robolectric tests for CommonWebViewAct's JavaScript bridge and for AudioPlayService. Before each
 * test, open initialises InitHolder, creates the GlobalPath folders and creates the service, then
 * registers the service's binder so the activity's bind reaches it. It then launches the activity
 * and takes the EkwJsBridge interface the activity registered. Each test calls
 * customizedLocalEvent the way the page's script would. next() then polls the web view's last
 * evaluated JavaScript until a new callback arrives and reduces it to "name data". When an event
 * opens a dialog, click presses a button in the most recent dialog. The last test drives the
 * service's binder directly through play, pause, resume, stop and error.
 */
package com.web.old.fly;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvinix.utils.CMD5Utils;
import com.syvinix.webplugins.jsbridge.EkwJsBridge;
import com.web.old.R;
import com.web.old.fly.utils.FileIOUtils;
import com.web.old.fly.utils.GlobalPath;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The exam page host: each page event handed to the page interface, and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioPlayService> service;
    private CommonWebViewAct act;
    private EkwJsBridge page;

    @Before
    public void open() {
        // The third argument, "t1", shows up later as the token in the bridge's shared common
        // data.
        InitHolder.getInstance().init(app, "u1", "t1", "unique", "2.0.0", "words", "2.0.1");
        // Handlers read and write inside these folders, and tests write fixture files into them
        // directly, so all four must exist before any event is sent.
        for (String dir : new String[]{GlobalPath.HTML_PATH, GlobalPath.EXAM_QUES_PATH, GlobalPath.RECORD_PATH, GlobalPath.JUDGE_LOCAL_AGAIN}) {
            new File(dir).mkdirs();
        }
        // Without this registration Robolectric would not connect the activity's bindService call.
        // With it, the bind returns this created instance's binder, which the playAudio test goes
        // through.
        service = Robolectric.buildService(AudioPlayService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayService.class), service.get().onBind(new Intent()));
        Intent intent = new Intent(app, CommonWebViewAct.class).putExtra("url", "file://" + GlobalPath.HTML_PATH + "index.html");
        act = Robolectric.buildActivity(CommonWebViewAct.class, intent).setup().get();
        // Runs the tasks posted during activity setup before the JavaScript interface is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // The interface is the object registered under EkwJsBridge.NAME. Calling it directly
        // stands in for the page's script.
        page = (EkwJsBridge) shadowOf(act.mWebView).getJavascriptInterface(EkwJsBridge.NAME);
    }

    @After
    public void close() {
        // Destroys the service created in open, so each test starts with a fresh instance and a
        // fresh player.
        service.destroy();
    }

    /** Runs the action, then waits (at most 10 s) for the next callback the page gets: "name data". */
    private String next(Runnable action) throws Exception {
        // The current value is captured before the action, so only an evaluation made after it
        // counts as the reply.
        String before = shadowOf(act.mWebView).getLastEvaluatedJavascript();
        action.run();
        // Polls every 20 ms for up to 10 s of wall time. Handlers such as download and unzip can
        // finish off the main thread, and idling the looper each round runs whatever they post
        // back.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(act.mWebView).getLastEvaluatedJavascript();
            // The comparison is by reference, not by text. A new callback with exactly the same
            // text as the previous one still counts when it arrives as a new String object.
            if (js != before) {
                int open = js.indexOf('(');
                // Strips "name(" and the closing ")", then parses the argument as the first
                // element of a JSON array. For example, cb("x") yields "cb x".
                String arg = js.substring(open + 1, js.length() - 1);
                return js.substring(0, open) + " " + new JSONArray("[" + arg + "]").getString(0);
            }
        }
        // fail throws, so the return below is never reached; the compiler still requires it.
        fail("no callback");
        return null;
    }

    /**
     * Returns whether the bridge consumed the event type.
     */
    private boolean event(String type, String json) {
        return page.customizedLocalEvent(type, json);
    }

    private void click(int button) {
        // Idling first lets a dialog posted by the event be created and shown, so getLatestDialog
        // returns that dialog and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void needNativeToSubmitAnswersAndAppendsToJudgeJson() throws Exception {
        // Each submit is answered with status 1 and appends its JSON to the array kept in
        // judge.json, so after two submits the array holds 2 entries and entry 1 has a = 2.
        assertEquals("cb { \"status\": 1, \"msg\": \"成功\" }", next(() -> event("needNativeToSubmit", "{\"callBack\":\"cb\",\"a\":1}")));
        next(() -> event("needNativeToSubmit", "{\"callBack\":\"cb\",\"a\":2}"));
        JSONArray saved = new JSONArray(FileIOUtils.readFile2String(GlobalPath.JUDGE_LOCAL_AGAIN + "judge.json"));
        assertEquals(2, saved.length());
        assertEquals(2, saved.getJSONObject(1).getInt("a"));
        // Once the file holds a JSON object instead of an array, the next submit is answered with
        // status 0.
        Files.write(new File(GlobalPath.JUDGE_LOCAL_AGAIN, "judge.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("cb { \"status\": 0, \"msg\": \"失败\" }", next(() -> event("needNativeToSubmit", "{\"callBack\":\"cb\",\"a\":3}")));
    }

    @Test
    public void loadExamDataDownloadsAfterTheMeteredPromptAndUnzipsWithTheKey() throws Exception {
        // Builds a ZIP_STANDARD-encrypted zip with password "k1" that holds one ques.json.
        File dir = Files.createTempDirectory("exam").toFile();
        File ques = new File(dir, "ques.json");
        Files.write(ques.toPath(), "{\"q\":1}".getBytes(StandardCharsets.UTF_8));
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File zip = new File(dir, "exam.zip");
        new ZipFile(zip, "k1".toCharArray()).addFile(ques, params);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Port 0 lets the system pick a free port. The handler serves the zip's bytes for any
        // path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/exam1.zip";
            // The request carries the zip's MD5 as pack_url_md5 and its password as key, with
            // separate success and error callback names.
            String ask = "{\"url\":\"" + url + "\",\"pack_url_md5\":\"" + CMD5Utils.getFileMD5(zip)
                    + "\",\"key\":\"k1\",\"callback\":\"ok\",\"errorCb\":\"err\"}";
            // The download only starts after the confirm button in the dialog opened by the event
            // is pressed.
            assertEquals("ok {\"status\":1,\"data\":\"成功\",\"errcode\":\"\"}", next(() -> {
                event("loadExamData", ask);
                click(R.id.btn_confirm);
            }));
            // The unzipped file lands in EXAM_QUES_PATH under its name inside the archive.
            assertEquals("{\"q\":1}", FileIOUtils.readFile2String(GlobalPath.EXAM_QUES_PATH + "ques.json"));
            // A repeat request for the same URL is answered at once, with no dialog, by the
            // "already exists" message. This reply spells the key "errCode", unlike the first
            // reply.
            assertEquals("ok {\"status\":1,\"data\":\"已存在该资源包\",\"errCode\":\"\"}", next(() -> event("loadExamData", ask)));
            assertEquals("err {\"status\":0,\"data\":\"解压失败\",\"errcode\":\"\"}", next(() -> {
                // The exam2 URL is new, so the download runs again. The wrong key makes extraction
                // fail, and the reply goes to the errorCb name "err".
                event("loadExamData", ask.replace("exam1", "exam2").replace("k1", "wrong"));
                click(R.id.btn_confirm);
            }));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void cleanNativeCacheEmptiesTheFolderOrSaysThereIsNone() throws Exception {
        File wav = new File(GlobalPath.RECORD_PATH, "a.wav");
        assertTrue(wav.createNewFile());
        String clean = "{\"type\":\"record\",\"callback\":\"cb\"}";
        // In this handler, status 0 goes with the cleaned message and status 1 with the
        // nothing-to-clean message, the reverse of other handlers. The second call finds the
        // folder empty because the first one removed the file.
        assertEquals("cb {\"status\":0,\"msg\":\"缓存清理成功\"}", next(() -> event("cleanNativeCache", clean)));
        assertFalse(wav.exists());
        assertEquals("cb {\"status\":1,\"msg\":\"没有缓存\"}", next(() -> event("cleanNativeCache", clean)));
    }

    @Test
    public void getLocalFileAndLoadQuesDataReadTheBundleOnly() throws Exception {
        new File(GlobalPath.HTML_PATH, "q").mkdirs();
        Files.write(new File(GlobalPath.HTML_PATH, "q/a.json").toPath(), "{\"x\":1}".getBytes(StandardCharsets.UTF_8));
        String ask = "{\"src\":\"q/a.json\",\"callBack\":\"ok\",\"errorCb\":\"err\"}";
        // src is resolved under HTML_PATH. getLocalFile answers with an encoded form of the file's
        // bytes, while loadQuesData answers with the parsed object.
        assertEquals("ok {\"status\":1,\"data\":\"eyJ4IjoxfQ==\"}", next(() -> event("getLocalFile", ask)));
        assertEquals("ok {\"status\":1,\"data\":{\"x\":1}}", next(() -> event("loadQuesData", ask)));
        Files.write(new File(GlobalPath.HTML_PATH, "q/b.json").toPath(), "[1]".getBytes(StandardCharsets.UTF_8));
        // b.json holds an array. loadQuesData answers through errorCb with the "file read error-"
        // prefix followed by detail text.
        assertTrue(next(() -> event("loadQuesData", ask.replace("a.json", "b.json"))).startsWith("err {\"status\":0,\"data\":\"文件读取错误-"));
        assertEquals("err {\"status\":0,\"data\":\"文件不存在\"}", next(() -> event("getLocalFile", ask.replace("a.json", "none.json"))));
        Files.write(new File(GlobalPath.JUDGE_LOCAL_AGAIN, "x.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // A src that uses .. to point at the file just written in JUDGE_LOCAL_AGAIN is answered as
        // missing.
        assertEquals("err {\"status\":0,\"data\":\"文件不存在\"}", next(() -> event("getLocalFile", ask.replace("q/a.json", "../judge/x.json"))));
    }

    @Test
    public void playAudioPlaysTheBundleFileThroughTheServiceAndSharesTheCommonData() throws Exception {
        String path = GlobalPath.HTML_PATH + "audio/a.mp3";
        // The shadow player can only prepare sources with registered media info. This one is
        // registered as 3000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // With playLocalFile true, the relative src is played from under HTML_PATH, as the
        // reported src below shows.
        String playing = next(() -> event("playAudio", "{\"src\":\"audio/a.mp3\",\"playLocalFile\":true,\"playingCb\":\"playing\"}"));
        assertTrue(playing.startsWith("playing "));
        JSONObject progress = new JSONObject(playing.substring("playing ".length()));
        assertEquals(path, progress.getString("src"));
        assertEquals(3000, progress.getInt("duration"));
        // The playing file's folder and the token from init both end up in the bridge's static
        // common data.
        assertEquals(GlobalPath.HTML_PATH + "audio/", EkwJsBridge.getCommData().downloadPath);
        assertEquals("t1", EkwJsBridge.getCommData().token);
    }

    @Test
    public void requestPermissionAnswersGrantedAtOnceOrAfterTheDialogAndTheSystemRequest() throws Exception {
        // Camera is granted before the event, so the answer comes back at once with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("cb {\"status\":1,\"isGrand\":true,\"permissionName\":\"camera\",\"msg\":\"授权成功\"}",
                next(() -> event("requestPermission", "{\"permissionName\":\"camera\",\"callback\":\"cb\"}")));
        assertEquals("cb {\"status\":1,\"isGrand\":false,\"permissionName\":\"record\",\"msg\":\"授权失败\"}", next(() -> {
            event("requestPermission", "{\"permissionName\":\"record\",\"callback\":\"cb\"}");
            // Record is not granted, so the event first opens an explanation dialog; pressing
            // confirm leads to the system request for RECORD_AUDIO. Feeding back DENIED gives
            // status 1 with isGrand false.
            click(R.id.btn_confirm);
            assertEquals("我们需要您授权\"录音权限\"，用于口语题型录音",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.network_warn_text)).getText().toString());
            ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        }));
        // An empty permission name is rejected with status 0.
        assertEquals("cb {\"status\":0,\"isGrand\":false,\"permissionName\":\"\",\"msg\":\"权限名不能为空\"}",
                next(() -> event("requestPermission", "{\"permissionName\":\"\",\"callback\":\"cb\"}")));
    }

    @Test
    public void consumedEventsSendNothingAndBackIsSwallowed() {
        for (String type : new String[]{"ek_privacy_back", "showClipIntroduce", "startToClip"}) {
            // These three types are consumed (true) without sending anything to the page.
            assertTrue(event(type, "{\"callback\":\"cb\"}"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no JavaScript has been evaluated since launch.
        assertNull(shadowOf(act.mWebView).getLastEvaluatedJavascript());
        // Back returns true and leaves the activity running.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(act.isFinishing());
    }

    @Test
    public void audioPlayServicePlaysPausesResumesStopsAndReports() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioPlayService.AudioPlayOperation player = (AudioPlayService.AudioPlayOperation) service.get().onBind(new Intent());
        // EMULATE makes the shadow player imitate the real player's error handling for calls made
        // in the wrong state.
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The lists are synchronized because callbacks such as progress may arrive on another
        // thread than the test's.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        List<Integer> durations = Collections.synchronizedList(new ArrayList<>());
        player.setAudioPlayCallback(new AudioPlayService.AudioPlayCallback() {
            public void playEnd() {
                calls.add("end");
            }

            public void playing(String src, int duration, int position) {
                calls.add("playing");
                durations.add(duration);
            }

            public void playPause(int duration, int position) {
                calls.add("pause");
            }

            public void playError(int position, String msg) {
                calls.add("error");
            }
        });
        player.play(url, false, 0);
        // Waits, for up to 5 s of wall time, until a playing callback reports the registered 2000
        // ms duration.
        for (long end = System.currentTimeMillis() + 5_000; !durations.contains(2000); Thread.sleep(20)) {
            assertTrue("no progress", System.currentTimeMillis() < end);
        }
        player.pause();
        assertFalse(player.getMediaPlayer().isPlaying());
        player.moveOn();
        assertTrue(player.getMediaPlayer().isPlaying());
        // Advancing the looper 3 s carries playback past the 2 s track, producing "end".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This URL has no media info, so preparing it fails and produces "error".
        player.play("http://127.0.0.1/missing.mp3", false, 0);
        // LinkedHashSet drops the repeated "playing" entries and keeps the order of first
        // occurrence.
        assertEquals(List.of("playing", "pause", "end", "error"), new ArrayList<>(new LinkedHashSet<>(calls)));
        // the failed URL plays once it can be prepared, and a stopped one plays again
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/missing.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // After its media info is registered, the URL that failed before prepares and plays.
        player.play("http://127.0.0.1/missing.mp3", false, 0);
        assertTrue(player.getMediaPlayer().isPlaying());
        player.play(url, false, 0);
        assertTrue(player.getMediaPlayer().isPlaying());
        // Stop followed by play must start the same source again.
        player.stop();
        assertFalse(player.getMediaPlayer().isPlaying());
        player.play(url, false, 0);
        assertTrue(player.getMediaPlayer().isPlaying());
    }
}
