package http;

import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okrx2.adapter.ObservableBody;
import com.sun.net.httpserver.HttpServer;
import com.syvinix.http.common.Config;
import com.syvinix.http.common.HttpProxy;
import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.syvinix.http.common.imp.DefaultHttpsChecker;
import com.syvinix.http.common.interfaces.CallBack;
import com.syvinix.http.okgoclient.OkGoWrapper;
import com.syvinix.http.okgoclient.exception.ResultException;
import com.syvinix.http.okgoclient.rx.RxHttp;
import com.syvinix.http.okgoclient.rx.convert.JsonConvert;
import com.syvinix.http.okgoclient.utils.RxUtils;
import com.syvinix.http.okgoclient.verifier.DefaultHostnameVerifier;
import com.web.old.fly.bean.HttpResultNew;
import com.web.old.fly.httpPlus.observer.RxObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HttpProxy on OkGoWrapper and RxHttp on the OkGo stand-in, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {
    /**
     * Created and started in setUp and stopped in tearDown, so each test gets its own server and
     * port.
     */
    private HttpServer server;
    private String base;
    /**
     * The handler writes this map from server pool threads while the test thread reads it, so it
     * must be a concurrent map; a second request to the same path overwrites the first record.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Counted down as soon as the /slow handler starts, so the test cancels only once that request
     * is on the server.
     */
    private final CountDownLatch slowReached = new CountDownLatch(1);
    /**
     * Synchronized because callbacks may be delivered on threads other than the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * A fresh temporary directory used as the Config download folder and to hold the downloaded
     * and uploaded files.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the 1.5 s sleep on /slow run without holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // Builds the record string, where a missing query prints "null" and an empty body
            // leaves a trailing space; a GET with query token=t1&a=1, header x-call=1 and no body
            // gives "GET token=t1&a=1 token=t1 x=1 ".
            seen.put(path, exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " token="
                    + exchange.getRequestHeaders().getFirst("author-token") + " x=" + exchange.getRequestHeaders().getFirst("x-call") + " " + body);
            // The default reply is "ok " followed by the method, which becomes "success ok GET" or
            // "success ok POST" in events.
            byte[] answer = ("ok " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.equals("/fail")) status = 500;
            // 100,000 zero bytes give the download a known size for its progress and file-length
            // checks.
            if (path.equals("/file")) answer = new byte[100_000];
            // The JSON envelope that the Rx test expects to parse into "0 abc".
            if (path.equals("/stu/word/checkupdate")) answer = "{\"code\":0,\"data\":\"abc\"}".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/slow")) {
                slowReached.countDown();
                try {
                    // The sleep keeps the request open long enough for cancelTag to arrive before
                    // any reply is written.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            try {
                // Sends a fixed Content-Length equal to the answer size.
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            } catch (Exception ignored) {
                // the client went away (a cancelled call)
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = Files.createTempDirectory("http").toFile();
        // As InitHolder does: the maps are handed over first and filled afterwards.
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        Config config = new Config.Builder().timeout(5, TimeUnit.SECONDS).setParams(params).setHeaders(headers)
                .setRetryCount(2).setFolder(dir.getPath()).setHostnameVerifier(DefaultHostnameVerifier.INSTANCE)
                .setHttpsChecker(DefaultHttpsChecker.getInstance()).build();
        // The client is built from the Robolectric application and this Config, and the proxy
        // singleton keeps it for every call in the test.
        HttpProxy.getInstance().initClient(new OkGoWrapper(RuntimeEnvironment.getApplication(), config));
        // The maps are filled only now, so the expected token=t1 in queries, form bodies and
        // headers can only appear if the client reads these maps when each request is sent.
        params.put("token", "t1");
        headers.put("author-token", "t1");
    }

    @After
    public void tearDown() {
        // Removes the API-host setting made by the Rx test so it cannot reach later tests in the
        // same JVM.
        System.clearProperty("app.server.url");
        server.stop(0);
    }

    /**
     * Reads in 8 KB chunks until read returns -1; an empty body gives an empty array.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so callbacks
     * posted there run; it fails the test if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the final check before the condition is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out: " + done, done.getAsBoolean());
    }

    /** Records each callback, for get/post (CallBack) and download/upload (ProgressCallBack) alike. */
    private class Events extends BaseProgressCallBack implements CallBack {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onProgress(float progress, long current, long total) {
            // A finished 100,000-byte download logs "progress 1.0 100000/100000".
            events.add("progress " + progress + " " + current + "/" + total);
        }

        @Override
        public void onSuccess(String body) {
            events.add("success " + body);
        }

        @Override
        public void onError(int code, Throwable e) {
            // Only the code is kept, so failures are compared by number: 500 for a server error
            // and -1 for a refused or cancelled call.
            events.add("error " + code);
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    @Test
    public void getAndPostCarryGlobalParamsAndHeadersAndDeliverTheBody() throws Exception {
        // Passes header x-call=1 and param a=1 with the flag false, then waits for finish before
        // starting the post.
        HttpProxy.getInstance().get(base + "/get", "t", Collections.singletonMap("x-call", "1"), Collections.singletonMap("a", "1"), false, new Events());
        await(() -> events.contains("finish"));
        HttpProxy.getInstance().post(base + "/post", "t", null, Collections.singletonMap("b", "2"), true, new Events());
        // No await follows the post, so this expects post's callbacks to have run by the time it
        // returns.
        assertEquals(List.of("start", "success ok GET", "finish", "start", "success ok POST", "finish"), events);
        // The global token comes before the call's own param in the query and is also sent as the
        // author-token header; the empty body leaves the trailing space.
        assertEquals("GET token=t1&a=1 token=t1 x=1 ", seen.get("/get"));
        // A POST carries no query, so "null" is printed, and sends the global token together with
        // b=2 as a form body.
        assertEquals("POST null token=t1 x=null token=t1&b=2", seen.get("/post"));
    }

    @Test
    public void failingAndCancelledRequestsReachTheErrorCallback() throws Exception {
        // Expects status 500 from /fail to reach onError with code 500.
        HttpProxy.getInstance().get(base + "/fail", "f", null, true, new Events());
        // Nothing listens on port 1, so the connection is refused and -1 is expected.
        HttpProxy.getInstance().get("http://127.0.0.1:1/refused", "r", null, true, new Events());
        HttpProxy.getInstance().get(base + "/slow", "slow", null, false, new Events());
        assertTrue(slowReached.await(5, TimeUnit.SECONDS));
        HttpProxy.getInstance().cancelTag("slow");
        // Three calls with three events each (start, error, finish) give 9.
        await(() -> events.size() == 9);
        // Both flag-true calls are logged in full before the cancelled slow call, which also ends
        // with -1.
        assertEquals(List.of("start", "error 500", "finish", "start", "error -1", "finish", "start", "error -1", "finish"), events);
    }

    @Test
    public void downloadWritesTheFileReportingProgressAndUploadSendsTheFiles() throws Exception {
        HttpProxy.getInstance().download(base + "/file", "d", null, dir.getPath(), "a.bin", false, new Events());
        await(() -> events.contains("finish"));
        File file = new File(dir, "a.bin");
        assertEquals(100_000, file.length());
        // Only the first event and the last three are checked, because the number of progress
        // events in between depends on how the body arrives in chunks; success reports the saved
        // file's absolute path.
        assertEquals(List.of("start", "progress 1.0 100000/100000", "success " + file.getAbsolutePath(), "finish"),
                List.of(events.get(0), events.get(events.size() - 3), events.get(events.size() - 2), events.get(events.size() - 1)));

        events.clear();
        File upload = new File(dir, "up.txt");
        Files.write(upload.toPath(), "file-content".getBytes(StandardCharsets.UTF_8));
        // The file goes in the multipart part named "audio".
        HttpProxy.getInstance().upload(base + "/upload", "u", null, Collections.singletonMap("audio", upload), false, new Events());
        // Read without awaiting, so the request must have reached the server by the time upload
        // returns.
        String sent = seen.get("/upload");
        // The multipart body must hold the part header with the file name, the file text and the
        // global token as a form field.
        assertTrue(sent, sent.contains("name=\"audio\"; filename=\"up.txt\"") && sent.contains("file-content") && sent.contains("name=\"token\""));
        // Success is the second-to-last event, with finish last.
        assertEquals("success ok POST", events.get(events.size() - 2));
    }

    @Test
    public void rxHttpReachesTheApiHostThroughTheSettingAndParsesOrReportsResultException() throws Exception {
        // Points the Rx client's API host at the local server; the recorded paths show that
        // requests for the API host name land here.
        System.setProperty("app.server.url", base);
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        // A supplier is used so each subscription gets its own observer; results are stored as
        // "code data" and network errors as their code.
        java.util.function.Supplier<RxObserver<HttpResultNew<String>>> observer = () -> new RxObserver<HttpResultNew<String>>() {
            @Override
            public void onNext(HttpResultNew<String> result) {
                got.add(result.getCode() + " " + result.getData());
            }

            @Override
            public void onNetError(ResultException e) {
                got.add(e.getCode());
            }
        };
        ((Observable<HttpResultNew<String>>) ((GetRequest) RxHttp.getInstance().get("https://api.app-host.example/stu/word/checkupdate"))
                .params("version", "1")
                .converter(new JsonConvert<HttpResultNew<String>>() {
                })
                .adapt(new ObservableBody<>()))
                .compose(RxUtils.apply()).subscribe(observer.get());
        // Waits for the parsed envelope before sending the post, so `got` keeps its order.
        await(() -> got.size() == 1);
        // /comm/other answers plain "ok POST", which is not the JSON envelope, so the test expects
        // onNetError with code 3000 and not onNext.
        RxHttp.getInstance().<HttpResultNew<String>>post("https://api.app.example/comm/other")
                .converter(new JsonConvert<HttpResultNew<String>>() {
                })
                .adapt(new ObservableBody<>())
                .compose(RxUtils.apply()).subscribe(observer.get());
        await(() -> got.size() == 2);
        assertEquals(List.of("0 abc", 3000), got);
        // The Rx GET also carries the global token first in its query and in its header.
        assertEquals("GET token=t1&version=1 token=t1 x=null ", seen.get("/stu/word/checkupdate"));
        assertEquals("POST null token=t1 x=null token=t1", seen.get("/comm/other"));
    }
}
