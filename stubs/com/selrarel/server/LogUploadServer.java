// Stand-in for the evaluation vendor's log-upload server, served by the JDK's HttpServer on this machine:
// takes the SDK's multipart log upload, keeps the text of its "file" part and answers {"status":"00000"},
// or {"status":"23121"} when the request carries no file part.
package com.selrarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogUploadServer implements HttpHandler {
    /** The text of each uploaded log file, in arrival order. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    /** Serves /v1/log/upload on the given server. */
    public static LogUploadServer register(HttpServer server) {
        LogUploadServer handler = new LogUploadServer();
        server.createContext("/v1/log/upload", handler);
        return handler;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String status = "23121";
        int at = type.indexOf("boundary=");
        if (type.startsWith("multipart/form-data") && at >= 0) {
            for (String part : body.split("--" + type.substring(at + "boundary=".length()))) {
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0 && part.substring(0, split).contains("name=\"file\"")) {
                    logs.add(part.substring(split + 4, part.length() - 2));
                    status = "00000";
                }
            }
        }
        byte[] answer = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
