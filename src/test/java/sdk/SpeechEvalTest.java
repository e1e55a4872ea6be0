/*
 * Drives the speech-evaluation SDK through its public calls against an HttpServer on loopback that
 * carries the licence and log-upload handlers, with app.server.url pointing the SDK at it. setUp
 * registers enough free storage for create to succeed and resets the static running flag. newEval
 * builds a configured instance whose Events listener appends "error <code>", "warning <code>" and
 * a few lifecycle names to events. Tests then compare these strings after the calls, using await
 * to drain the main looper for callbacks that arrive later.
 */
package sdk;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.selrarel.server.LicenceServer;
import com.selrarel.server.LogUploadServer;
import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.SpeechEval;
import com.selrarel.speech_eval_sdk.SpeechEvalPrefs;
import com.selrarel.speech_eval_sdk.WavFileUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's public calls as the engines make them, against the licence and log-upload stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalTest {
    private Application app;
    private HttpServer server;
    private LogUploadServer uploads;
    /**
     * Synchronized because SDK callbacks may come from worker threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Registers 30000 blocks, all free and available, for the data directory so the storage
        // check in create passes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 30000, 30000);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LicenceServer.register(server);
        // The returned handler keeps the uploaded logs so the log test can count them.
        uploads = LogUploadServer.register(server);
        server.start();
        System.setProperty("app.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // The flag is static, so a session left running by an earlier test would otherwise carry
        // over.
        SpeechEval.running = false;
    }

    @After
    public void tearDown() {
        System.clearProperty("app.server.url");
        server.stop(0);
    }

    @Test
    public void createAnswersSuccessCleansOldRecordingsAndInstallsTheModel() throws IOException {
        // Two tiny recordings in external files, one aged 9 days below, so create must delete only
        // the older one.
        File old = pcm("old.wav", 2);
        File recent = pcm("recent.wav", 2);
        old.setLastModified(System.currentTimeMillis() - 9 * 24 * 3600 * 1000L);
        List<String> answers = new ArrayList<>();
        SpeechEval.create(app, (code, msg) -> answers.add(code + " " + msg));
        assertEquals("[00000 success]", answers.toString());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // create must also install the model, shown by its version file for en-US.
        assertTrue(new File(app.getExternalFilesDir(null), "model/soe/en-US/version.txt").exists());

        // With only 1000 available blocks create must answer code 12181 instead of success.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 1000, 1000);
        answers.clear();
        SpeechEval.create(app, (code, msg) -> answers.add(code));
        assertEquals("[12181]", answers.toString());
    }

    @Test
    public void outOfRangeParametersAreResetWithAWarningAndABadSampleRateIsAnError() throws Exception {
        SpeechEval eval = newEval(false);
        // Three out-of-range values each log warning 23222 and are reset to 4, 100 and 15, as the
        // assertions below check.
        eval.setLooseness(12);
        eval.setScale(0);
        eval.setConnectTimeout(2);
        // The offline file start then ends in error 12102.
        eval.startWithFile(pcm("a.pcm", 3840).getPath());
        assertEquals("[warning 23222, warning 23222, warning 23222, error 12102]", events.toString());
        assertEquals(4, eval.params.getLooseness());
        assertEquals(100, eval.params.getScale());
        assertEquals(15, eval.params.getConnectTimeout());
        eval.setParamsJson(new JSONObject().put("mode", SpeechEval.Mode.WORD).put("refText", " "));
        // A blank refText makes validateParams return this JSON error string, with code 23223.
        assertEquals("{\"code\":\"23223\",\"msg\":\"评测文本内容错误\"}", eval.validateParams());

        events.clear();
        SpeechEval online = newEval(true);
        // 8000 is refused online with error 23122, and the rate stays 16000.
        online.setSampleRate(8000);
        assertEquals("[error 23122]", events.toString());
        assertEquals(16000, online.params.getSampleRate());
    }

    @Test
    public void initIsRefusedByTheLicenceServerOnlineAndOfflineAndALaterStartReportsIt() throws Exception {
        SpeechEval online = newEval(true);
        // The licence server refuses with 11012, which is both returned and reported to the
        // listener, and no token is stored.
        ErrorCodes.ErrorCode refusal = online.init("app", "secret", "user");
        assertEquals("11012", refusal.getCode());
        assertEquals("[error 11012]", events.toString());
        assertEquals("", SpeechEval.Params.token);
        events.clear();
        // A later online start ends in 23110, reported asynchronously, hence the await.
        online.startWithFile(pcm("a.pcm", 3840).getPath());
        await(() -> !events.isEmpty());
        assertEquals("[error 23110]", events.toString());

        events.clear();
        SpeechEval offline = newEval(false);
        assertEquals("12191", offline.init("app", "secret", "user").getCode());
        assertEquals("[error 12191]", events.toString());
        // The offline refusal must leave no online-auth preference behind.
        assertEquals("", SpeechEvalPrefs.getPrefString(app, "online-auth-en-US-app"));
        events.clear();
        offline.startDefault();
        assertEquals("[error 12102]", events.toString());

        // an unreachable licence server: the native check alone refuses, and init returns
        events.clear();
        // With the server gone, init still returns 12102 from the native check alone.
        server.stop(0);
        assertEquals("12102", newEval(false).init("app", "secret", "user").getCode());
        assertEquals("[error 12102]", events.toString());
    }

    @Test
    public void eachStartEndsInOneErrorAndDataBeforeStartIsACallOrderError() throws Exception {
        SpeechEval offline = newEval(false);
        // Feeding audio before any start is reported as 23213.
        offline.feedAudio(new byte[1920]);
        assertEquals("[error 23213]", events.toString());

        events.clear();
        offline.startWithFile(pcm("a.pcm", 5000).getPath());
        assertEquals("[error 12102]", events.toString());

        events.clear();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        Recorder recorder = offline.createRecorder();
        offline.startWithRecorder(recorder);
        // Waits for both the error and the end of the session, so the recorder state read next is
        // final.
        await(() -> events.contains("error 12102") && !SpeechEval.running);
        assertEquals("[startRecording, error 12102]", events.toString());
        // The recorder created by the SDK must be stopped after the error.
        assertFalse(recorder.recording);
        // a recorder the app made itself is stopped the same way
        events.clear();
        Recorder own = new Recorder(app);
        newEval(false).startWithRecorder(own);
        await(() -> events.contains("error 12102") && !SpeechEval.running);
        assertFalse(own.recording);

        events.clear();
        SpeechEval online = newEval(true);
        online.startDefault();
        online.feedAudio(new byte[3840]);
        online.finishStop();
        await(() -> events.contains("error 23110"));
        // The short sleep gives any second error time to arrive before counting that exactly one
        // was reported.
        Thread.sleep(200);
        assertEquals(1, events.stream().filter(e -> e.startsWith("error")).count());
        assertFalse(SpeechEval.running);
    }

    @Test
    public void stopAndPrepareLeaveNoSessionOpen() throws Exception {
        SpeechEval online = newEval(true);
        online.startDefault();
        assertTrue(SpeechEval.running);
        online.stop();
        assertFalse(SpeechEval.running);
        // prepare after stop must leave no socket and an empty session id.
        online.prepare();
        assertNull(online.onlineClient.socket);
        assertEquals("", online.sessionId);
        // Waiting and then idling the main looper shows that stop and prepare post no callback at
        // all.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
    }

    @Test
    public void anErrorIsLoggedAndPendingLogsAreUploadedThenDeleted() throws Exception {
        // The call-order error writes one log file whose name ends with language, mode and
        // "error".
        newEval(false).feedAudio(new byte[1920]);
        File logDir = new File(app.getExternalFilesDir(null), "soe-log");
        File[] logs = logDir.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith("_en-US_offline_error.log"));

        // a merged file left by an earlier failed upload, for a language with no logs today
        File leftover = new File(app.getExternalFilesDir(null), "upload_20260101_zh-cmn-Hans-CN_offline.log");
        Files.write(leftover.toPath(), "12102|old\n".getBytes());
        // create finds both the new error log and the leftover file, uploads them, and deletes
        // them, which await checks.
        SpeechEval.create(app, null);
        await(() -> logDir.listFiles().length == 0 && !leftover.exists());
        // Two uploads, the error log and the leftover, with the 23213 entry among them.
        assertEquals(2, uploads.logs.size());
        assertTrue(uploads.logs.toString().contains("23213|"));
    }

    @Test
    public void theRatioIsWrittenWithADotInACommaLocaleAndAsJsonWithALeadingZero() throws Exception {
        Locale locale = Locale.getDefault();
        // The German default locale writes decimals with a comma, which the ratio must not pick
        // up.
        Locale.setDefault(Locale.GERMANY);
        try {
            SpeechEval eval = newEval(true);
            eval.params.setRatio(0.9f);
            assertTrue(eval.onlineClient.buildStartMessage(eval.params).contains("\"ratio\":0.900,"));
            // Both the online start message and the offline result JSON must write 0.900 with a
            // dot and a leading zero.
            assertTrue(eval.offlineEngine.buildEvalJson(app, "{\"result\":{}}", eval.params, "app").contains("\"ratio\":0.900,"));
            // getRatioStr gives the same digits without the leading zero.
            assertEquals(".900", eval.params.getRatioStr());
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRecordingIsSavedAsWavAndFedWavLosesItsHeader() throws Exception {
        File wav = new File(app.getExternalFilesDir(null), "rec/s.wav");
        // Returns the open file with room for the WAV header, ready for PCM data.
        RandomAccessFile file = WavFileUtil.createWavFile(wav.getPath());
        file.write(new byte[3200]);
        // Fills in the header sizes once the data is written.
        WavFileUtil.finalizeWavHeader(file);
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // 44 header bytes plus 3200 data bytes give 3244.
        assertEquals(3244, bytes.length);
        // The RIFF chunk size at offset 4 is the file length minus 8: 3244 - 8 = 3236.
        assertEquals(3236, WavFileUtil.readLittleEndianInt(bytes, 4));
        // The data chunk size at offset 40 equals the 3200 PCM bytes.
        assertEquals(3200, WavFileUtil.readLittleEndianInt(bytes, 40));
        // Stripping drops the 44-byte header and leaves the 3200 data bytes.
        assertEquals(3200, WavFileUtil.stripWavHeader(bytes).length);
    }

    /**
     * The listener is set first so that warnings or errors from the setters that follow reach
     * events; the caching flag is set to false and the parameters use WORD mode with refText
     * "hello".
     */
    private SpeechEval newEval(boolean online) throws Exception {
        SpeechEval eval = SpeechEval.create(app, null);
        eval.setListener(new Events());
        eval.setSampleRate(16000);
        eval.setOnline(online);
        eval.setCacheEnabled(false);
        eval.setParamsJson(new JSONObject().put("mode", SpeechEval.Mode.WORD).put("refText", "hello"));
        return eval;
    }

    /**
     * Writes a zero-filled file of the given length under external files and returns it.
     */
    private File pcm(String name, int length) throws IOException {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
        return file;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round, and fails
        // if the condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Audio, volume and websocket-start callbacks are ignored, so events holds only errors,
     * warnings, stopSending, result and startRecording.
     */
    private class Events implements SpeechEval.EvalListener {
        public void onError(String evalId, String errCode, String errResult) { events.add("error " + errCode); }
        public void onWarning(String evalId, String errCode, String errResult) { events.add("warning " + errCode); }
        public void onStopSending() { events.add("stopSending"); }
        public void onGetAudio(byte[] data) {}
        public void onGetVolume(double decibels) {}
        public void onWsStart(String sessionId) {}
        public void onResult(String resultJson) { events.add("result"); }
        public void onStartRecording() { events.add("startRecording"); }
    }
}
