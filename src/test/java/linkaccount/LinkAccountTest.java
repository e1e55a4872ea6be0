/*
 * Tests HttpRequester and PrefsStore against an HttpServer on 127.0.0.1. The handler serves /img
 * as 5000 seeded random bytes, counts each /fail call and answers 503, serves /list as a JSON
 * array, and answers every other path with a JSON echo of method, raw query, body and
 * Content-Type. From these the tests check how values are encoded, how replies are typed and how
 * many retries are made, then check that PrefsStore keeps typed values while leaving the chosen
 * strings out of the raw preferences file.
 */
package linkaccount;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import cc.selvozo.linkaccount.http.HttpRequester;
import cc.selvozo.linkaccount.http.HttpResponse;
import cc.selvozo.linkaccount.prefs.PrefsStore;
import cc.selvozo.linkaccount.util.Constants.RequestPath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinkAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from Random(1), so the bytes are the same on every run and can be compared
     * with the payload.
     */
    private final byte[] image = new byte[5000];
    /**
     * Counts hits on /fail, so a first attempt plus N retries shows as 1 + N.
     */
    private final AtomicInteger failures = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Clearing the singleton makes getInstance build a new store, so each test starts from the
        // default retry count of 2.
        PrefsStore.instance = null;
        new Random(1).nextBytes(image);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/img")) {
                answer(exchange, 200, image);
            } else if (path.equals("/fail")) {
                failures.incrementAndGet();
                answer(exchange, 503, "{\"error\":\"busy\"}".getBytes());
            } else if (path.equals("/list")) {
                answer(exchange, 200, "[1,2,3]".getBytes());
            } else {
                JSONObject echo = new JSONObject();
                try {
                    echo.put("method", exchange.getRequestMethod()).put("query", exchange.getRequestURI().getRawQuery())
                            .put("body", body).put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
                } catch (Exception e) {
                    // JSONException is wrapped because the handler may only throw IOException.
                    throw new IOException(e);
                }
                answer(exchange, 200, echo.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        // Closing the stream completes the exchange, which try-with-resources does even if write
        // fails.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void doGetSendsTheValuesAsQueryAndReturnsJsonOrBytes() throws Exception {
        HttpRequester requester = new HttpRequester(app);
        JSONObject values = new JSONObject().put("name", "a b&c").put("n", 7);
        // The values go into the query, with the tag "config" and a 2000 timeout.
        HttpResponse answer = requester.doGet(null, base + RequestPath.CONFIG_INFO.getPath(), values, "config", 2000);
        assertEquals(200, answer.getStatusCode());
        assertEquals("GET", answer.getJsonObject().getString("method"));
        // Form encoding turns the space into "+" and "&" into "%26", so "a b&c" becomes "a+b%26c".
        assertEquals("name=a+b%26c&n=7", answer.getJsonObject().getString("query"));

        HttpResponse list = requester.doGet(null, base + "/list", null, "list", 2000);
        // An array reply is exposed through getJsonArray, and getJsonObject is then null.
        assertEquals(3, list.getJsonArray().length());
        assertNull(list.getJsonObject());

        // The URL already carries lm_type=image and the tag repeats it; the reply must come back
        // as the raw image bytes.
        HttpResponse picture = requester.doGet(null, base + "/img?lm_type=image", values, "lm_type=image", 2000);
        assertEquals(200, picture.getStatusCode());
        assertArrayEquals(image, picture.getPayload());
    }

    @Test
    public void postSendsAFormOrJsonAndRetriesServerErrors() throws Exception {
        HttpRequester requester = new HttpRequester(app);
        JSONObject values = new JSONObject().put("a", "x y").put("b", 1);
        JSONObject form = requester.post(values, base + "/login", "login", 2000).getJsonObject();
        assertEquals("POST", form.getString("method"));
        // A plain post sends the values form-encoded, "x y" becoming "x+y".
        assertEquals("a=x+y&b=1", form.getString("body"));
        // For these two request paths the values must instead go as a JSON body typed
        // application/json.
        for (RequestPath path : new RequestPath[]{RequestPath.LOG_REPORT, RequestPath.ACCURATE_INFO}) {
            JSONObject json = requester.post(values, base + path.getPath(), "log", 2000).getJsonObject();
            assertEquals(values.toString(), json.getString("body"));
            assertEquals("application/json", json.getString("type"));
        }

        HttpResponse busy = requester.post(values, base + "/fail", "fail", 2000);
        assertEquals(503, busy.getStatusCode());
        // With the default retry count of 2 the server sees the first attempt and two retries, and
        // the 503 is returned.
        assertEquals(1 + 2, failures.get()); // default retry count 2
        // Lowering the stored retry count to 1 must take effect on the next call, which then
        // reaches the server twice.
        PrefsStore.getInstance(app).setRetryCount(1);
        failures.set(0);
        assertEquals(503, requester.doGet(null, base + "/fail", null, "fail", 2000).getStatusCode());
        assertEquals(1 + 1, failures.get());
        // Port 1 refuses the connection, which must come back as ERROR_NETWORK and not as an HTTP
        // status.
        assertEquals(HttpRequester.ERROR_NETWORK, requester.post(values, "http://127.0.0.1:1/x", "down", 2000).getStatusCode());
    }

    @Test
    public void prefsStoreHidesStringsAndKeepsTypedValues() {
        PrefsStore store = PrefsStore.getInstance(app);
        // Defaults of a store with no saved values: timeout 5500, 2 retries, interval 0, the
        // default host, an empty app key and SDK not initialised.
        assertEquals(5500, store.getTimeout());
        assertEquals(2, store.getRetryCount());
        assertEquals(0, store.getRetryInterval());
        assertEquals("account.sdk.example", store.getIp());
        assertEquals("", store.getAppKey());
        assertFalse(store.isSdkInit());

        store.setAppKey("app-key-4711");
        store.setIp("10.0.0.9,10.0.0.8");
        store.setTimeout(3000);
        store.putLong("stamp", 1234567890123L);
        store.setSdkInit(true);
        String file = app.getSharedPreferences(PrefsStore.PREFS_NAME, Context.MODE_PRIVATE).getAll().toString();
        // Neither the app key, the literal "APP_KEY" nor the first host may appear in the raw file
        // contents.
        assertFalse(file, file.contains("app-key-4711") || file.contains("APP_KEY") || file.contains("10.0.0.9"));

        PrefsStore.instance = null; // a new process reads the same file
        store = PrefsStore.getInstance(app);
        assertEquals("app-key-4711", store.getAppKey());
        // The comma-separated host list set above reads back as its first entry.
        assertEquals("10.0.0.9", store.getIp());
        assertEquals(3000, store.getTimeout());
        assertEquals(1234567890123L, store.getLong("stamp"));
        assertTrue(store.isSdkInit());

        store.appendLcData("a", true);
        store.appendLcData("b", true);
        // Appended entries are joined with ";", and popping returns them and empties the store, so
        // a second pop gives "".
        assertEquals("a;b", store.popLcData());
        assertEquals("", store.popLcData());
        store.recordSiData("s1");
        // The recorded value comes back followed by a comma and more text, and is then cleared.
        assertTrue(store.popSiData().startsWith("s1,"));
        assertEquals("", store.popSiData());
    }
}
