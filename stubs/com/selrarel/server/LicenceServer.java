// Stand-in for the evaluation vendor's licence/authorisation server (online tokens, offline activation,
// activation checks), served by the JDK's HttpServer on this machine. It refuses every request, as no
// app id is enabled on it: it issues no token and no activation.
package com.selrarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LicenceServer implements HttpHandler {

    /** Serves /v1/auth/token, /v1/auth/activate and /v1/auth/check on the given server. */
    public static void register(HttpServer server) {
        server.createContext("/v1/auth/", new LicenceServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/token")) {
            answer = "{\"code\":\"11012\",\"msg\":\"appid unavailable: this licence server enables no app id\"}";
        } else if (path.endsWith("/activate")) {
            answer = "{\"code\":\"12191\",\"msg\":\"appid status unavailable: this licence server enables no app id\"}";
        } else {
            answer = "{\"code\":\"12101\",\"msg\":\"not activated: this licence server issues no activation\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
