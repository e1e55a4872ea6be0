/*
 * Stand-in for the upload service behind https://upload.example (reached through the app.server.url
 * setting): /getPass?name=N answers an upload pass for N, a PUT to /upload/N stores the file in the
 * directory given, and /files/N serves it back. A JDK HttpServer on 127.0.0.1.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBackend {
    private final HttpServer server;
    private final File dir;

    /** Keeps the uploaded files in dir. */
    public UploadBackend(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getPass", this::pass);
        server.createContext("/upload/", this::upload);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void pass(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String name = query == null ? "" : query.replaceFirst("^.*\\bname=([^&]*).*$", "$1");
        JSONObject answer = new JSONObject();
        try {
            if (name.isEmpty() || name.contains("/") || name.equals(query)) {
                answer.put("code", 400).put("msg", "name missing");
            } else {
                answer.put("code", 0).put("msg", "ok").put("data", new JSONObject()
                        .put("uploadUrl", url() + "/upload/" + name).put("url", url() + "/files/" + name));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange exchange) throws IOException {
        File target = target(exchange, "/upload/");
        if (target == null || !"PUT".equals(exchange.getRequestMethod())) {
            send(exchange, 400, new byte[0]);
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, 200, new byte[0]);
    }

    private void file(HttpExchange exchange) throws IOException {
        File target = target(exchange, "/files/");
        if (target == null || !target.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(target.toPath()));
    }

    private File target(HttpExchange exchange, String prefix) {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        return name.isEmpty() || name.contains("/") ? null : new File(dir, name);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
