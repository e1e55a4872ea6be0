/*
 * Builds the online and the offline engine against local HTTP handlers for licences and log
 * upload, with an audio source that reports full reads. It checks the error id each engine reports
 * while it initialises, takes a recording and is released. Every onError JSON, and every
 * onPrepared as errId 0, is queued in errors; awaitError runs the main looper until an entry
 * arrives, then takes the oldest. take lets the repeated initialisation reports pass before
 * clearing the queue, so the next awaited id belongs to the take. release checks that the SDK,
 * recording and readiness are all off.
 */
package com.syvinix.engine.selrarel;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.selrarel.server.LicenceServer;
import com.selrarel.server.LogUploadServer;
import com.selrarel.speech_eval_sdk.SpeechEval;
import com.sun.net.httpserver.HttpServer;
import com.syvinix.engine.RecordCallback;
import com.syvinix.engine.RecordEngineFactory.RecordEngineType;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The engines' own calls, as a caller holding an engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class SelrarelEnginesTest {
    /**
     * The callbacks add entries and the test thread reads and removes them, possibly on different
     * threads, so a copy-on-write list is used.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers the data directory with 30000 total, free and available blocks for StatFs
        // queries.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 30000, 30000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/32 ms, so 3200 bytes take 100 ms, pacing reads like a live
                    // microphone. The buffer is left untouched and reported as fully read.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Port 0 lets the system pick a free loopback port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LicenceServer.register(server);
        LogUploadServer.register(server);
        server.start();
        // The port is read only after binding, because it was chosen when the server was created.
        System.setProperty("app.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("app.server.url");
        server.stop(0);
        // Later tests get Robolectric's default AudioRecord input again.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveTakesEndInTheRefusalAndCancelAndDestroyReleaseTheSdk() throws Exception {
        // Constructing the engine starts its initialisation, so the first error is awaited
        // straight away.
        RecordEngineImp online = new SelrarelEngine(app, "user-1", "app-1", "secret-1", true,
                RecordEngineType.kSelrarelSound, true, callback());
        // The licence server enables no app id: the online token is refused.
        assertEquals(11012, awaitError());
        take(online);
        // No token, so the SDK's session reaches no evaluation server.
        assertEquals(23110, awaitError());
        // The answers of a recorded answer reach the evaluator cleaned of what it cannot read:
        // here nothing is left.
        online.startRecord(true, Arrays.asList("你好"), null, null, "take.wav", 6, 1f, 1f);
        // This is the overload with a list of answers, unlike the sentence form that take uses.
        assertEquals(23122, awaitError());
        release(online);

        RecordEngineImp offline = new SelrarelOfflineEngine(app, "user-1", false,
                RecordEngineType.kSelrarelSoundOffline, true, callback());
        // There are no offline keys, and the licence server activates nothing.
        assertEquals(12191, awaitError());
        take(offline);
        // Without an activation the native scorer refuses the take.
        assertEquals(12102, awaitError());
        release(offline);
    }

    private void take(RecordEngineImp engine) throws Exception {
        // The SDK and the engine report the refused initialisation more than once, at once.
        Thread.sleep(300);
        // Clearing only after the pause drops the extra initialisation reports.
        errors.clear();
        engine.startRecord("good morning", "", 1f, 100f, 0, 0);
        // The handler is bound to the main looper, whose queued work only runs when awaitError
        // idles it.
        engine.stopRecord(new Handler(Looper.getMainLooper()));
    }

    private void release(RecordEngineImp engine) {
        // Cancel comes before destroy.
        engine.cancelRecord();
        engine.destroy();
        assertFalse(SpeechEval.running);
        assertFalse(engine.isRecording());
        assertFalse(engine.isReady());
    }

    private int awaitError() throws Exception {
        // Polls up to 1500 times at 10 ms intervals, running main-looper tasks each round. If
        // nothing arrives, remove(0) throws and the test fails.
        for (int i = 0; i < 1500 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Each entry is JSON with an errId field, and a readiness entry reads as 0.
        return new JSONObject(errors.remove(0)).getInt("errId");
    }

    private RecordCallback callback() {
        return new RecordCallback() {
            @Override
            public void onError(String errorJson, int time, RecordEngineType engineType, int errorCode) {
                // Only the JSON is kept; the errId inside it is what the test compares.
                errors.add(errorJson);
            }

            @Override
            public void onPrepared(RecordEngineType engineType, long initTime) {
                // Readiness is queued as errId 0, so an unexpected success fails the comparison
                // instead of going unseen.
                errors.add("{\"errId\":0}");
            }

            @Override
            public void onStartEvaluate(String recordFilePath, boolean vad) {
            }

            @Override
            public void onStartRecord() {
            }

            @Override
            public void onVolume(int volume) {
            }

            @Override
            public void onWarning(int engineFlag, String code, String message) {
            }

            @Override
            public void onResult(RecordResult result, String recordFilePath, String endReason, String localPath, int category) {
            }

            @Override
            public void onUploadFinished(RecordResult result, String localPath, String error, long size, long fileLength) {
            }

            @Override
            public void onStatistical_Skegn(String recordType, RecordResult recordResult) {
            }
        };
    }
}
