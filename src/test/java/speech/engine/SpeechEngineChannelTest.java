/*
 * Runs the speech_engine method channel through TestActivity's Flutter engine the way Dart would.
 * Each test sends calls with send, the native side's calls back to Dart pile up in events, and
 * await or idle run the main looper until the expected ones arrive. setUp puts a loopback
 * HttpServer with the licence and log-upload handlers behind app.server.url and registers disk
 * stats, and tests that record install a fake microphone first. tearDown removes the property, the
 * server and the microphone source, so nothing carries over to the next test.
 */
package speech.engine;

import android.os.Environment;
import android.os.Looper;

import com.selrarel.server.LicenceServer;
import com.selrarel.server.LogUploadServer;
import com.sun.net.httpserver.HttpServer;
import com.web.old.TestActivity;
import com.syvinix.engine.selrarel.SelrarelEngine;
import com.syvinix.engine.selrarel.SelrarelOfflineEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.embedding.engine.dart.DartExecutor;
import plugin.Replies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The speech_engine channel as Dart uses it, on TestActivity's Flutter engine. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineChannelTest {
    /** What the native side sent to Dart: "method" then its arguments. */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Passed as the reply callback of every send; the tests expect its replies list to hold one
     * entry per call, in the order the calls were answered.
     */
    private final Replies replies = new Replies();
    private DartExecutor dart;
    private HttpServer server;
    /**
     * The recording directory under the app's files dir, given as the path argument; the test
     * itself never creates it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        dart = Robolectric.buildActivity(TestActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Records every message the native side sends to Dart on any channel (the channel is
        // ignored) as {method, arguments}.
        dart.setDartHandler((channel, method, arguments) -> events.add(new Object[]{method, arguments}));
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answers");
        // Makes StatFs on the data directory report 30000 total, free and available blocks instead
        // of nothing.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 30000, 30000);
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LicenceServer.register(server);
        LogUploadServer.register(server);
        server.start();
        // Set only after start, because the chosen port is known only then.
        System.setProperty("app.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("app.server.url");
        server.stop(0);
        // Without this, a source that still holds pcm would feed the next test's recorder.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordAudioThenStopWritesTheWavAndReportsStartAndFinish() throws Exception {
        // 16000 bytes are 8000 samples, 0.5 s at 16 kHz; feedMicrophone delivers them at real
        // pace, so the 1200 ms sleep lets the recorder read all of them before the stop.
        byte[] pcm = tone(16000);
        feedMicrophone(pcm);
        send("recordAudio", args("name", "take1", "path", dir.getPath()));
        await("recordStart");
        Thread.sleep(1200);
        send("stopRecordAudio", null);
        // recordAudio and stopRecordAudio are each answered with "".
        assertEquals(Arrays.asList("", ""), replies.replies);
        Map<?, ?> finish = (Map<?, ?>) await("recordFinish")[1];
        File wav = new File(dir, "take1.wav");
        assertEquals(wav.getAbsolutePath(), finish.get("filePath"));
        assertEquals("take1", finish.get("fileName"));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4));
        // The WAV header is read at fixed offsets: 22 is the channel count, 24 the 32-bit sample
        // rate (two halves), 34 the bits per sample and 40 the data size.
        assertEquals(1, le16(bytes, 22));
        assertEquals(16000, le16(bytes, 24) + (le16(bytes, 26) << 16));
        assertEquals(16, le16(bytes, 34));
        // The data size covers the silence recorded after the tone as well, so only the first
        // pcm.length bytes are compared with the tone.
        assertEquals(bytes.length - 44, le16(bytes, 40) + (le16(bytes, 42) << 16));
        assertArrayEquals(pcm, Arrays.copyOfRange(bytes, 44, 44 + pcm.length));

        // A blank name sends nothing; no path sends recordError.
        events.clear();
        send("recordAudio", args("name", " ", "path", dir.getPath()));
        send("recordAudio", args("name", "take2"));
        idle(300);
        // One event for two calls shows that the blank name produced no event at all.
        assertEquals(1, events.size());
        assertEquals("recordError", events.get(0)[0]);
        assertEquals("path为空", events.get(0)[1]);
        assertFalse(new File(dir, "take2.wav").exists());
    }

    @Test
    public void cancelRecordAudioLeavesNoWavAndNoFinish() throws Exception {
        feedMicrophone(tone(8000));
        send("recordAudio", args("name", "take3", "path", dir.getPath()));
        await("recordStart");
        send("cancelRecordAudio", null);
        idle(300);
        assertEquals(Arrays.asList("recordStart"), methods());
        // File.length gives 0 both for a missing file and for an empty one, so this holds in
        // either case.
        assertEquals(0, new File(dir, "take3.wav").length());
        assertEquals(Arrays.asList("", ""), replies.replies);

        // cancelled at once, before the recorder has started
        events.clear();
        // Cancelled without awaiting recordStart; recordStart is still expected, and only it.
        send("recordAudio", args("name", "take4", "path", dir.getPath()));
        send("cancelRecordAudio", null);
        idle(300);
        assertEquals(Arrays.asList("recordStart"), methods());
    }

    @Test
    public void initRecorderBuildsTheConfiguredEngineWhichTheLicenceRefusalLeavesUnready() throws Exception {
        send("evaluateAudio", new HashMap<>());
        // The event's arguments are a map, compared through its toString.
        assertEquals("{errorMsg=record_bean=null}", await("scoreError")[1].toString());

        // The licence server enables no app id, so neither engine gets ready and evaluation is
        // answered with the plugin's init failure.
        for (boolean online : new boolean[]{true, false}) {
            RecordEngine engine = initRecorder(online);
            // Runs whatever is already queued on the main looper, without waiting.
            idle(0);
            assertEquals(online ? SelrarelEngine.class : SelrarelOfflineEngine.class, engine.getClass());
            events.clear();
            send("evaluateAudio", args("record_bean", new JSONObject().put("text", new JSONArray().put("good morning"))
                    .put("path", new File(dir, "take1.wav").getPath()).put("recordType", "sentence").toString()));
            assertEquals("引擎初始化失败", await("scoreError")[1]);
            send("cancelEvaluateAudio", null);
            idle(300);
            // The single event is the scoreError, so cancelEvaluateAudio added none.
            assertEquals(1, events.size());
        }
        // Every call is answered once, a failed init with an error.
        String failed = "error initFailed 引擎初始化失败";
        // Seven calls give seven replies: both initRecorder calls get the initFailed error, and
        // every evaluateAudio and cancel gets "". The first evaluateAudio's problem goes out only
        // as a scoreError event.
        assertEquals(Arrays.asList("", failed, "", "", failed, "", ""), replies.replies);
    }

    /**
     * Sends a config shaped as Dart sends it, then asks EngineManager for the engine. It polls up
     * to 1000 × 10 ms (10 s) for onInitFailed and returns null if that never comes; success fails
     * the test because no licence is granted.
     */
    private RecordEngine initRecorder(boolean online) throws Exception {
        Map<String, Object> all = new HashMap<>();
        all.put("speech", "selrarel");
        all.put("online", online);
        all.put("connectTimeout", 10);
        all.put("responseTimeout", 10);
        Map<String, Object> config = new HashMap<>();
        config.put("keySecret", args("selrarel", args("appKey", "app-1", "secretKey", "secret-1")));
        config.put("parameter", args("uid", "user-1"));
        config.put("whichSDK", args("all", all));
        send("initRecorder", config);
        AtomicReference<RecordEngine> handed = new AtomicReference<>();
        EngineManager.getInstance().getEngine(new EngineInitListener() {
            @Override
            public void onInitFailed(RecordEngine engine) {
                handed.set(engine);
            }

            @Override
            public void onInitSuccess(RecordEngine engine) {
                throw new AssertionError("ready without a licence");
            }
        });
        for (int i = 0; i < 1000 && handed.get() == null; i++) {
            Thread.sleep(10);
        }
        return handed.get();
    }

    private void send(String method, Object arguments) {
        dart.send("speech_engine", method, arguments, replies);
    }

    /**
     * Up to 1500 rounds of running the main looper, scanning events and sleeping 10 ms (about 15
     * s). It returns the first match, even one from before the call, which is why the tests clear
     * events between phases.
     */
    private Object[] await(String method) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(method)) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + methods());
    }

    /**
     * Sleeps first so background threads can post their work, then runs it on the main looper.
     */
    private void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> methods() {
        List<Object> methods = new CopyOnWriteArrayList<>();
        for (Object[] event : events) {
            methods.add(event[0]);
        }
        return methods;
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** 16-bit samples of a 440 Hz tone at 16 kHz, little-endian. */
    private static byte[] tone(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // Amplitude 8000 of the 32767 range; the low byte is stored first, and with an odd
            // byte count the last byte stays 0.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** The microphone plays pcm at its real pace, then silence. */
    private static void feedMicrophone(byte[] pcm) {
        // A one-element array so the anonymous source can advance the read position.
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // Mono 16-bit at 16 kHz is 32 bytes per ms, so a 3200-byte read sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Copies whatever pcm remains, zero-fills the rest and always reports a full read,
                // so the stream never ends and silence follows the tone.
                int n = Math.max(0, Math.min(size, pcm.length - pos[0]));
                System.arraycopy(pcm, pos[0], audioData, offset, n);
                Arrays.fill(audioData, offset + n, offset + size, (byte) 0);
                pos[0] += n;
                return size;
            }
        });
    }

    /**
     * Unsigned little-endian 16-bit value: bytes 0x80 0x3E give 0x3E80 = 16000.
     */
    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }
}
