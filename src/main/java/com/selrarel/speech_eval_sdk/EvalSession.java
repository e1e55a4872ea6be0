/*
 * Runs one online pronunciation-evaluation session over a WebSocket. start prepares the session,
 * initialises the Opus encoder, opens the recording file and connects; a background thread then
 * waits for the socket to open and sends a StartEvaluation request. pushAudio buffers raw audio
 * and sends it as fixed-size Opus-encoded packets once the socket is open and evaluating. stop
 * flushes the remainder, sends StopEvaluation and releases the encoder. A main-thread Handler
 * holds the connect and response timers, which report a timeout and set aborted, after which the
 * wrapping listener forwards nothing more to the delegate. The flags are shared between the
 * polling thread, the main-thread timers and the socket callbacks, and reset returns them, the
 * buffer and the socket to their initial state.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.selrarel.libopus.Opus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.java_websocket.enums.ReadyState;
import org.json.JSONException;
import org.json.JSONObject;

import prepare.SessionPreparer;

/**
 * 发音评测会话类
 */
public class EvalSession {

    // WebSocket连接
    public SpeechEvalSocket socket;
    /**
     * Bound to the main looper, so the timer callbacks run on the main thread.
     * removeCallbacksAndMessages(null) cancels every pending timer at once.
     */
    public Handler handler;

    /**
     * Holds raw audio bytes that have not yet been encoded and sent. sendAudioChunks replaces this
     * list with a new one for each chunk, so a reference taken earlier stops reflecting the
     * buffer.
     */
    public List<Byte> audioBuffer = new ArrayList<>();

    /**
     * Passed to the socket in connect. Every event is dropped once aborted is true, and error,
     * start and result events also clear the pending timers.
     */
    public final SocketListener listener;

    /**
     * EvalSession构造函数
     */
    public EvalSession(final SpeechEval eval, final SocketListener delegate) {
        listener = new SocketListener() {
            @Override
            public void onError(String code, String msg) {
                // Set before the aborted check, so a timer that fires after an error reports
                // nothing, even when the error itself is not forwarded.
                resultReceived = true;
                handler.removeCallbacksAndMessages(null);
                if (aborted) {
                    return;
                }
                delegate.onError(code, msg);
            }

            @Override
            public void onStatus(String status, String detail) {
                if (aborted) {
                    return;
                }
                delegate.onStatus(status, detail);
            }

            @Override
            public void onEvaluationStarted(String taskId) {
                if (aborted) {
                    return;
                }
                delegate.onEvaluationStarted(taskId);
                // A stop requested before the server confirmed the start is handed to
                // eval.scheduleTimeout here; all pending handler tasks, including the connect
                // timer, are cleared afterwards.
                if (stopRequested) {
                    eval.scheduleTimeout();
                }
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onEvaluationCompleted() {
                if (aborted) {
                    return;
                }
                delegate.onEvaluationCompleted();
            }

            @Override
            public void onResult(String msg) {
                if (aborted) {
                    return;
                }
                try {
                    // The delegate receives only the "payload" string. A message that is not JSON
                    // is printed and dropped with the timers still pending, and one without
                    // "payload" is dropped after the timers are cleared.
                    JSONObject result = new JSONObject(msg);
                    handler.removeCallbacksAndMessages(null);
                    String payload = result.getString("payload");
                    delegate.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        handler = new Handler(Looper.getMainLooper());
    }

    public void reset() {
        // Timers are cancelled before closing, so none fires against the discarded socket. close
        // blocks until the socket has closed.
        handler.removeCallbacksAndMessages(null);
        close();
        socket = null;
        audioBuffer.clear();
        started = false;
        stopRequested = false;
        aborted = false;
        resultReceived = false;
    }

    /**
     * 开始录音
     */
    public void start(final SpeechEval eval, final Context context, final SpeechEval.ResultCallback callback) {
        // Only aborted and resultReceived are cleared here; started and stopRequested are cleared
        // later, in connect.
        aborted = false;
        resultReceived = false;

        audioBuffer.clear();

        SessionPreparer.prepare(context, false, new SessionPreparer.PrepareListener() {
            @Override
            public void onError(String code, String msg) {
                ErrorCodes.ErrorCode errorCode = ErrorCodes.of(code, msg);
                eval.reportError(errorCode);

                if (callback == null) {
                    return;
                }
                callback.onResult(errorCode);
            }

            @Override
            public void onPrepared(String filepath, boolean isSucess) {
                // When preparation ends without success and without an error, neither the callback
                // nor a connection is triggered.
                if (!isSucess) {
                    return;
                }

                // The encoder is initialised before connecting because pushAudio can encode as
                // soon as the socket opens. stop releases it after the last packet.
                Opus.init();
                eval.openRecordFile();

                connect(context, eval, callback);
            }
        });
    }

    /**
     * WebSocket连接
     */
    public final void connect(Context context, final SpeechEval eval, final SpeechEval.ResultCallback callback) {
        final SpeechEval.Params params = eval.params;
        // 初始化状态
        started = false;
        stopRequested = false;
        // 设置请求头
        HashMap<String, String> headers = new HashMap<>();

        // The token is a static field of Params, so every session uses the same value, read at the
        // moment connect runs.
        headers.put("Authorization", "Bearer " + SpeechEval.Params.token);

        headers.put("sdk", "android");
        headers.put("version", "1.2.2.10");
        headers.put("os", "Android " + android.os.Build.VERSION.RELEASE);

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        headers.put("deviceId", deviceId);

        // WebSocket URI
        String uri = ApiUrls.websocketUrl(params.getLangType(), params.getMode());

        // The same connectTimeout is given to the socket and, in seconds, to the
        // start-confirmation timer set in waitForConnection.
        socket = new SpeechEvalSocket(uri, headers, listener, params.getConnectTimeout());
        socket.connect();

        // 启动子线程等待WebSocket连接成功后发送请求
        new Thread(() -> waitForConnection(params, eval, callback)).start();
    }

    /**
     * 持续检查WebSocket连接状态
     */
    private void waitForConnection(SpeechEval.Params params, final SpeechEval eval, SpeechEval.ResultCallback callback) {
        // Runs on its own thread, so callback.onResult is invoked off the main thread.
        // NOT_YET_CONNECTED polls every 10 ms, while OPEN, CLOSING and CLOSED end the loop.
        while (true) {
            ReadyState status = socket.getReadyState();
            switch (status) {
                case NOT_YET_CONNECTED:
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;
                case OPEN:
                    // The started guard limits the start request, the timer and the SUCCESS
                    // callback to one per connect. For example, a connectTimeout of 10 posts
                    // onConnectTimeout 10000 ms later; an error, start or result event cancels it
                    // first.
                    if (!started) {
                        // 构造StartEvalution
                        String text = buildStartMessage(params);

                        // 在连接成功的时候，发送一行文本数据
                        socket.send(text);

                        // 设置一个连接超时定时器
                        handler.postDelayed(() -> onConnectTimeout(eval), params.getConnectTimeout() * 1000L);

                        started = true;

                        if (callback != null) {
                            callback.onResult(ErrorCodes.SUCCESS); // 连接+发送成功
                        }
                    }
                    return;
                case CLOSING:
                case CLOSED:
                    // A socket that closes before opening is reported as CONNECT_TIMEOUT to both
                    // the callback and eval, but only when a callback was given and the evaluation
                    // was not cancelled.
                    if (callback != null && !eval.isCancelled()) {
                        callback.onResult(ErrorCodes.CONNECT_TIMEOUT);
                        eval.reportError(ErrorCodes.CONNECT_TIMEOUT);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * 返回连接超时
     */
    private void onConnectTimeout(SpeechEval eval) {
        // Does nothing once an error has arrived. Otherwise it reports CONNECT_TIMEOUT and sets
        // aborted, so later socket events are ignored.
        if (resultReceived) {
            return;
        }

        eval.reportError(ErrorCodes.CONNECT_TIMEOUT);
        aborted = true;
    }

    /**
     * 关闭WebSocket
     */
    public void close() {
        if (socket == null) {
            return;
        }

        try {
            // Blocks the calling thread until the close finishes; an interruption is printed and
            // ignored.
            socket.closeBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取readyState
     */
    public ReadyState getReadyState() {
        // A null result means no connect has run since construction or since the last reset.
        if (socket != null) {
            return socket.getReadyState();
        }
        return null;
    }

    /**
     * 构建StartEvaluation
     */
    public String buildStartMessage(SpeechEval.Params params) {
        JSONObject obj_req = new JSONObject();

        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");

            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getValue());
            payload.put("format", "opus_raw");
            payload.put("sampleRate", params.getSampleRate());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            // An empty-string placeholder, replaced after the object is turned into text by the
            // formatted ratio written as a bare number.
            payload.put("ratio", "");
            payload.put("userId", params.getUserId());
            payload.put("params", params.getParamsJson());

            obj_req.put("header", header);
            obj_req.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 对ratio字段做特殊处理
        DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
        double ratio = params.getRatio();
        // 0.0001 is added before formatting to three decimals with a dot separator. For example, a
        // ratio of 0.8 becomes 0.8001 and is written as 0.800, and 1.2 becomes 1.2001 and is
        // written as 1.200.
        ratio += 0.0001;
        String format = df.format(ratio);

        // Turns "ratio":"" into an unquoted number such as "ratio":0.800; every such occurrence in
        // the text is replaced.
        return obj_req.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":" + format);
    }

    /**
     * 停止录音
     */
    public void stop(SpeechEval eval, StopCallback callback) {
        // Without a socket nothing happens, and the StopCallback is not invoked.
        if (socket == null) {
            return;
        }

        // 断网情况下，音频数据没有发送出去，清空缓存、停止录音、保存录音文件
        if (!socket.isOpen()) {
            // With the socket closed, the buffered audio is discarded but the recording is still
            // saved. CONNECT_CLOSED is reported only if the socket reports it is evaluating and
            // the session was not cancelled.
            audioBuffer.clear();

            if (socket.isEvaluating() && !eval.isCancelled()) {
                eval.reportError(ErrorCodes.CONNECT_CLOSED);
            }

            eval.saveRecording();
            callback.onStopSending();
            Opus.release();

            return;
        }

        // 发送音频数据
        sendAudioChunks(eval);

        // 发送剩余数据
        if (audioBuffer.size() > 0) {
            // Whatever sendAudioChunks left is shorter than CHUNK_SIZE and is encoded as one
            // shorter final packet.
            byte[] bytes = new byte[audioBuffer.size()];
            for (int i = 0; i < audioBuffer.size(); i++) {
                bytes[i] = audioBuffer.get(i);
            }

            byte[] packet = Opus.encode(bytes);

            // 断网情况下，音频数据未发送出去的补救操作
            if (!socket.isOpen()) {
                // The socket is checked again because it may have closed while the full chunks
                // were being sent.
                audioBuffer.clear();

                if (socket.isEvaluating() && !eval.isCancelled()) {
                    eval.reportError(ErrorCodes.CONNECT_CLOSED);
                }

                eval.saveRecording();
                callback.onStopSending();
                Opus.release();

                return;
            }

            socket.send(packet);
            audioBuffer.clear();
        }

        // 结束音频录制
        eval.saveRecording();

        // 发送StopEvaluation
        String req = buildStopMessage();
        // StopEvaluation is sent on the socket after the last audio packet.
        socket.send(req);

        // 设置一个响应超时定时器
        int responseTimeout = eval.params.getResponseTimeout();
        // For example, a responseTimeout of 15 runs onResponseTimeout after 15000 ms unless an
        // error, start or result event clears the handler first.
        handler.postDelayed(() -> onResponseTimeout(eval), responseTimeout * 1000L);

        callback.onStopSending();
        // The encoder is released after the final encode, on both paths that reach the
        // StopCallback.
        Opus.release();
    }

    /**
     * 构造StopEvaluation
     */
    public String buildStopMessage() {
        JSONObject obj_req = new JSONObject();

        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");

            obj_req.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj_req.toString();
    }

    /**
     * 返回响应超时
     */
    private void onResponseTimeout(SpeechEval eval) {
        // Same rule as the connect timer: silent after an error, otherwise it reports
        // RESPONSE_TIMEOUT and sets aborted.
        if (resultReceived) {
            return;
        }

        eval.reportError(ErrorCodes.RESPONSE_TIMEOUT);
        aborted = true;
    }

    /**
     * 往队列中插入音频数据
     */
    public void pushAudio(SpeechEval eval, byte[] audioData, boolean saveAudio) {
        LogCleaner.log("online,setData", "length:" + audioData.length);

        // Bytes are buffered on every call and written to the record file only when saveAudio is
        // set. They are sent only once the socket is open and evaluating, so earlier bytes wait in
        // audioBuffer for a later push or for stop.
        if (saveAudio) {
            eval.appendToRecordFile(audioData);
        }

        for (byte aByte : audioData) {
            audioBuffer.add(aByte);
        }

        if (socket == null || socket.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
            return;
        }

        if (!socket.isOpen()) {
            return;
        }

        if (!socket.isEvaluating()) {
            return;
        }

        // 发送音频
        sendAudioChunks(eval);
    }

    /**
     * 发送音频数据到WebSocket
     */
    public final void sendAudioChunks(SpeechEval eval) {
        // Sends only whole CHUNK_SIZE slices of 1920 bytes. For example, 5000 buffered bytes send
        // two chunks and leave 1160 for later.
        while (audioBuffer.size() >= CHUNK_SIZE) {
            byte[] dataToSend = new byte[CHUNK_SIZE];

            for (int i = 0; i < CHUNK_SIZE; i++) {
                dataToSend[i] = audioBuffer.get(i);
            }

            // The remainder is copied into a fresh list that replaces audioBuffer, so each chunk
            // costs a copy of everything still buffered.
            List<Byte> newBuffer = new ArrayList<>(audioBuffer.size() - CHUNK_SIZE);
            for (int i = CHUNK_SIZE; i < audioBuffer.size(); i++) {
                newBuffer.add(audioBuffer.get(i));
            }
            audioBuffer = newBuffer;

            // 编码音频数据，并发送
            byte[] packet = Opus.encode(dataToSend);

            // If the socket has closed, the packet just encoded and the rest of the buffer are
            // dropped.
            if (!socket.isOpen()) {
                audioBuffer.clear();

                if (socket.isEvaluating() && !eval.isCancelled()) {
                    eval.reportError(ErrorCodes.CONNECT_CLOSED);
                }
                return;
            }

            socket.send(packet);
        }
    }

    /**
     * 用户认证
     */
    public void authenticate(Context context, final SpeechEval eval, String appId,
                             String appSecret, final AuthCallback callback) {
        // Success and error go straight to the caller's callback; onFailure2 is only logged
        // through eval and never reaches the callback.
        SpeechEvalAuth.activate(context, appId, appSecret, new SpeechEvalAuth.AuthListener() {
            @Override
            public void onError(String code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(String message) {
                callback.onSuccess(message);
            }

            @Override
            public void onFailure2(String code, String msg) {
                eval.logError(ErrorCodes.of(code, msg));
            }
        });
    }

    // 发送一次音频数据的最小长度
    private static final int CHUNK_SIZE = 40 * 48;

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    // 由setStopRequested()设置，为true时在onEvaluationStarted()回调中调用scheduleTimeout()
    public boolean stopRequested;

    // 连接超时或响应超时后置为true，之后不再转发onError()、onStatus()、onEvaluationStarted()、onEvaluationCompleted()、onResult()
    public boolean aborted;

    // onError()回调时置为true，之后连接超时和响应超时定时器不再上报错误
    public boolean resultReceived;

    /**
     * Set when the StartEvaluation request has been sent; cleared in connect and in reset.
     */
    public boolean started;

    /**
     * 用户认证回调接口
     */
    public interface AuthCallback {
        void onError(String code, String msg);

        void onSuccess(String message);
    }

    /**
     * 停止发送音频数据回调接口
     */
    public interface StopCallback {
        /**
         * Called once stop has finished sending or discarding audio, on both the closed-socket
         * path and the normal path.
         */
        void onStopSending();
    }

    /**
     * WebSocket事件回调接口
     */
    public interface SocketListener {
        void onError(String code, String msg);

        void onStatus(String status, String message);

        void onEvaluationStarted(String taskId);

        void onEvaluationCompleted();

        void onResult(String message);
    }
}
