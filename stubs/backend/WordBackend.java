/*
 * Stand-in for the app's backend behind https://api.app-host.example and https://api.app.example
 * (reached through the app.server.url setting): the HTML bundle check /stu/word/checkupdate, answered
 * from the bundle zip it holds, the download of that zip under /bundle/, and the OSS settings
 * /comm/setting/getosssetting, encoded as EncryptUtil.decryptResourceKey decodes them (Base64).
 * The speech SDK's licence and log-upload stand-ins answer on the same address.
 * A JDK HttpServer on 127.0.0.1; requests without a token are refused (code 401).
 */
package backend;

import com.selrarel.server.LicenceServer;
import com.selrarel.server.LogUploadServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WordBackend {
    private final HttpServer server;
    private final File bundle;
    private final String version;

    /** Serves the given bundle zip as the newest front-end bundle, of the given version. */
    public WordBackend(File bundle, String version) throws IOException {
        this.bundle = bundle;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stu/word/checkupdate", this::checkUpdate);
        server.createContext("/bundle/", this::download);
        server.createContext("/comm/setting/getosssetting", this::ossSetting);
        // The speech SDK's servers answer on the same address.
        LicenceServer.register(server);
        LogUploadServer.register(server);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (refused(exchange, params)) {
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "is_update", version.equals(params.get("version")) ? 0 : 1);
        put(data, "url", url() + "/bundle/" + bundle.getName());
        put(data, "version", version);
        answer(exchange, 0, data);
    }

    private void download(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/bundle/" + bundle.getName())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bundle.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(bundle.toPath(), out);
        }
    }

    private void ossSetting(HttpExchange exchange) throws IOException {
        if (refused(exchange, params(exchange))) {
            return;
        }
        JSONObject setting = new JSONObject();
        put(setting, "accessId", "stand-in-access-id");
        put(setting, "key", "stand-in-access-secret");
        put(setting, "point", url());
        put(setting, "url", url());
        put(setting, "bucket", "stand-in-bucket");
        answer(exchange, 0, Base64.getEncoder().encodeToString(setting.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private boolean refused(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("token");
        if (token != null && !token.isEmpty()) {
            return false;
        }
        answer(exchange, 401, null);
        return true;
    }

    /** The query's and a form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int code, Object data) throws IOException {
        JSONObject result = new JSONObject();
        put(result, "code", code);
        put(result, "msg", code == 0 ? "成功" : "请先登录");
        put(result, "data", data == null ? JSONObject.NULL : data);
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
