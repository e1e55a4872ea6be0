/*
 * WebSocket client that turns JSON messages from the evaluation server into
 * EvalSession.SocketListener callbacks, chosen by the "name" field of each message's "header"
 * object. It tracks whether an evaluation is running in a shared flag that is set on
 * EvaluationStarted and cleared on EvaluationCompleted or EvaluationError. Outgoing text and
 * binary frames are dropped without error when the connection is not open or is closing.
 */
package com.selrarel.speech_eval_sdk;

import android.os.Build;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEvalSocket extends WebSocketClient {

    public final EvalSession.SocketListener listener;
    /**
     * Read through isEvaluating; results and warnings leave it unchanged.
     */
    public boolean evaluating = false;
    public SpeechEvalSocket(String wsUri,
                            Map<String, String> headers,
                            EvalSession.SocketListener listener,
                            int socketTimeout){
        super(URI.create(wsUri), headers);
        // The library's lost-connection check runs every socketTimeout seconds; a value of zero or
        // less turns that check off.
        this.setConnectionLostTimeout(socketTimeout);
        this.listener = listener;
    }

    @Override
    public void onOpen(ServerHandshake handshakeData) {
        // Below API 24 no endpoint identification is set, so the server's host name is checked
        // here, after the TLS handshake, and a connection to any other host is closed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && getSocket() instanceof SSLSocket
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(getURI().getHost(), ((SSLSocket) getSocket()).getSession())) {
            close();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogCleaner.log("ws-onClose", "code = " + code + ", reason = " + reason + ", remote = " + remote);
    }

    @Override
    public void onError(Exception ex) {
        LogCleaner.log("ws-onError", "msg:" + ex.getMessage());
        ex.printStackTrace();
    }

    @Override
    public void onMessage(String message) {
        LogCleaner.log("ws-getMessage", message);

        // Messages without a header, or with a name not listed below, are ignored. A header
        // missing name, taskId, status or statusText throws JSONException, which is printed, so no
        // callback runs and the flag keeps its value.
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("header")) {
            JSONObject header = json.getJSONObject("header");
                switch (header.getString("name")) {
                    case "EvaluationStarted":
                        listener.onEvaluationStarted(header.getString("taskId"));
                        evaluating = true;
                        break;
                    case "EvaluationResult":
                        listener.onResult(json.toString());
                        break;
                    case "EvaluationCompleted":
                        listener.onEvaluationCompleted();
                        evaluating = false;
                        break;
                    case "EvaluationWarning": {
                        String status = header.getString("status");
                        String statusText = header.getString("statusText");
                        listener.onStatus(status, statusText);
                        break;
                    }
                    case "EvaluationError": {
                        String status = header.getString("status");
                        String statusText = header.getString("statusText");
                        listener.onError(status, statusText);
                        evaluating = false;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetSSLParameters(SSLParameters sslParameters) {
        // On API 24 and above the library's default setup runs, which turns on HTTPS endpoint
        // identification. Any exception from it is printed and swallowed, so the connection still
        // proceeds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                super.onSetSSLParameters(sslParameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(String message) {
        // Dropped without logging when the socket is not open or is closing, unlike the binary
        // overload, which logs the drop.
        if(!isOpen() || isClosing()) return;
        LogCleaner.log("ws-send-text", message);
        if (!isOpen()) {
            return;
        }
        super.send(message);
    }

    @Override
    public void send(byte[] data) {
        if(!isOpen() || isClosing()) {
            LogCleaner.log("ws-send-binary", "conn closed, return.");
            return;
        };
        // Only the frame length is logged, not the audio bytes.
        LogCleaner.log("ws-send-binary", "length:" + data.length);
        if (!isOpen()) {
            return;
        }
        super.send(data);
    }


    public boolean isEvaluating() {
        return evaluating;
    }

    @NonNull
    @Override
    public String toString() {
        // Hex form of the inherited hash code, giving a short per-instance label.
        return Integer.toHexString(hashCode());
    }
}
