/*
 * Wraps a spoken-language scoring engine behind one object that runs either online, through the
 * EvalSession socket client, or offline, through NativeEvalBridge over the native library loaded
 * in the static block. The constructor checks free storage and brings the unpacked model directory
 * in line with the bundled assets. init then authenticates online or initializes the offline
 * model, caching tokens and credentials in SpeechEvalPrefs. A start call (recorder, file, or
 * manual feedAudio) runs checkMode and validateParams, resets the per-session flags and opens a
 * session. Audio then flows through feedAudio to the socket or to processAudio, stopping arms a
 * response timeout, and results and errors reach the EvalListener, where errorReported lets only
 * the first error of a session through.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.enums.ReadyState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 口语评测SDK主类，封装了SDK的所有功能
 */
public class SpeechEval {
    /** 是否有评测任务正在进行 */
    public static boolean running;
    /** 录音文件输出流类 */
    public FileOutputStream outputStream;
    /**
     * Receives results, warnings and errors. Most paths call it without a null check, including
     * the error path of init, so it has to be set with setListener before init or any start call.
     */
    public EvalListener listener;
    /**
     * Assigned by startWithRecorder and createRecorder; stopRecorder dereferences it directly, so
     * recorder-driven stops need one of those calls first.
     */
    public Recorder recorder;
    /**
     * Path of the finished WAV file, recorded by saveRecording only when keepAudio is true;
     * renameRecording then renames that file once a scored result arrives.
     */
    public String savedPath;
    /**
     * When true, saveRecording keeps the WAV path and both result handlers rename the recording to
     * include the score.
     */
    public boolean keepAudio;
    /**
     * 任务的sessionId
     * 对于在线评测，调用eval.start()之后获得
     */
    public String sessionId;
    /**
     * Set by init; appId also forms part of the preference key used by getOnlineAuth and
     * clearOnlineAuth for the cached online token.
     */
    public String appId;
    public String appSecret;
    /**
     * Set by onTimeout and cleared by startInternal; handleOfflineResult drops a result that
     * arrives after the timeout fired.
     */
    public boolean timedOut;
    /**
     * Count of audio bytes handed to the offline engine since the last stop; scheduleTimeout reads
     * zero as "nothing was sent" before resetting it.
     */
    public int sentBytes;
    /** 录音文件 */
    public File pcmFile;
    /**
     * Set when validateParams fails in checkBeforeStart; feedAudio then drops all audio until
     * startInternal clears it for the next session.
     */
    public boolean hasError;
    /**
     * True when an offline stop arrives with no audio sent, which turns the engine's no-text error
     * into the OFFLINE_NO_AUDIO warning instead of an error.
     */
    public boolean stopPending;
    /**
     * One-frame holding buffer used by feedFile so that each frame is sent only after the next one
     * is read, letting the last frame be trimmed to its real length.
     */
    public byte[] pendingAudio;
    /**
     * True when audio comes from a Recorder. It gates PCM caching, and finishStop uses it to
     * choose between stopping the recorder and ending the session directly.
     */
    public boolean recording;
    public final Params params;
    /**
     * Passed to both engines with every chunk; checkBeforeStart also rejects a directory savePath
     * only while this is true.
     */
    public boolean useCache;
    /** 本次启动是否创建文件成功 */
    public boolean fileOpen;
    /**
     * Optional WAV destination for saveRecording; null or blank falls back to "<sessionId>.wav" in
     * the app's external files directory.
     */
    public String savePath;
    /**
     * Suppresses error reports, warnings and results for the current session; reset by
     * startRecording and startInternal.
     */
    public boolean cancelled;
    /**
     * Makes markAborted act at most once per session; startInternal clears it.
     */
    public boolean stopRequested;
    public final NativeEvalBridge offlineEngine;
    public final EvalSession onlineClient;
    /**
     * Auth code handed to the offline engine at session start. It is filled from the cached token
     * or a remote authentication, and set to "error" when startRemote gets one of its listed
     * failure codes.
     */
    public String authToken;
    /**
     * Latch shared by reportError, reportFatal and reportErrorWithArgs so the listener sees only
     * the first error; startInternal clears it.
     */
    public boolean errorReported;
    /**
     * True between the Recorder's onStart and onStop (or a failed start); abortStart only marks
     * the session cancelled while it is true.
     */
    public boolean recordingStarted;
    public final Context context;
    /**
     * Created with new Handler() in the constructor, so the SDK object must be built on a thread
     * with a Looper; it only carries timeoutTask here.
     */
    public final Handler handler;
    /**
     * Posted by scheduleTimeout after the response timeout; cancelTimeouts removes it whenever a
     * result or error arrives first.
     */
    public final Runnable timeoutTask;

    static {
        // Loaded once when the class is first initialized, before any NativeEvalBridge call can
        // reach native code.
        System.loadLibrary("speech-eval-sdk");
        running = false;
    }

    /**
     * 此为SDK初始化结果回调
     */
    public interface InitCallback {
        /**
         * @param errCode 初始化结果错误码
         *                00000 初始化成功，随后即可进行其他操作
         * @param errMsg  初始化结果错误原因
         */
        void onInitResult(String errCode, String errMsg);
    }

    /**
     * Pairs an auth token with its status. authenticate fills the token only on success, so a
     * failed result carries an empty token.
     */
    public static class AuthResult {
        public final String token;
        public final ErrorCodes.ErrorCode status;

        public AuthResult(String token, ErrorCodes.ErrorCode status) {
            this.token = token;
            this.status = status;
        }

        /**
         * Static accessors used by startRemote and startOffline to read a result without touching
         * the fields.
         */
        public static ErrorCodes.ErrorCode getStatus(AuthResult res) {
            return res.status;
        }

        public static String getToken(AuthResult res) {
            return res.token;
        }


        /**
         * @return 鉴权码
         */
        public String getAuthToken() {
            return token;
        }

        @NonNull
        public String toString() {
            return "OnlineAuthResult{authCode='" + token + "', err=" + status + '}';
        }
    }

    /**
     * 此为SDK核心回调，开始调用eval.start()或者eval.stop()，都会通过EvalListener回调结果
     * ！！！警告：SDK中同一时刻只能执行一个评测任务！！！
     */
    public interface EvalListener {
        /**
         * 评测出错时回调
         *
         * @param errResult   评测结果错误码以及提示消息
         */
        void onError(String evalId, String errCode, String errResult);

        /**
         * 评测告警结果时回调
         *
         * @param errResult   评测结果错误码以及提示消息
         */
        void onWarning(String evalId, String errCode, String errResult);

        /**
         * 评测过程中，发现可以最快停止录音时回调
         */
        void onStopSending();

        /**
         * 回调得到录音的音频数据
         *
         * @param data pcm音频数据
         */
        void onGetAudio(byte[] data);

        /**
         * 回调得到录音音量
         *
         * @param decibels 音量分贝数
         */
        void onGetVolume(double decibels);

        /**
         * Called with the server session id as soon as the online session starts; the same id is
         * stored in sessionId first.
         */
        void onWsStart(String  sessionId);

        /**
         * 回调评测结果
         */
        void onResult(String resultJson);
        /**
         * 录音开始时回调
         */
        void onStartRecording();
    }

    /**
     * 启动结果回调
     */
    public interface ResultCallback {
        /**
         * Receives SUCCESS or the first error of a start attempt; notifyCallback skips it when
         * null.
         */
        void onResult(ErrorCodes.ErrorCode errCode);
    }

    /**
     * 枚举每个评测模式
     * ! 离线模式暂仅支持word与sentence
     */
    public enum Mode {
        /** 评单词 */
        WORD,
        /** 评句子, 句子不得超过 300 字符 */
        SENTENCE,
        /** 段落, !-暂不支持离线-! */
        CHAPTER,
        /** 音素评分 */
        PHONEME,
        /** 词对, !-暂不支持离线-! */
        WORDCHECK,
        /** 句对, !-暂不支持离线-! */
        SENTENCECHECK,
        /** 问答题 */
        QA,
        /** 话题任务 */
        TOPIC,
        /** 复述题 */
        RETELL,
        /** 扩展题 */
        EXTCHOICE;

        /**
         * @return 是否为高级模式（QA、TOPIC、RETELL、EXTCHOICE），这类模式不使用refText
         */
        public boolean isAdvanced() {
            // Online, checkMode checks an "answer" array instead of refText for QA, TOPIC and
            // RETELL; EXTCHOICE gets neither check.
            return this == QA || this == TOPIC || this == RETELL || this == EXTCHOICE;
        }


        /** {@inheritDoc} */
        @Override
        @NonNull
        public String toString() {
            // The lower-case name is what paramsJson stores under "mode", and Params.getMode
            // reverses it by upper-casing, so "word" maps to WORD.
            return name().toLowerCase();
        }
    }

    /**
     * 评测语言类型
     */
    public enum LangType {
        /** 英文（美式） */
        enUS("en-US"),
        /** 中文 */
        zhHans("zh-cmn-Hans-CN");


        /**
         * Language tag sent to authorization and used in the token preference key, giving keys of
         * the form "online-auth-en-US-" followed by the app id.
         */
        private final String value;

        LangType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** {@inheritDoc} */
        @Override
        @NonNull
        public String toString() {
            return value;
        }
    }

    /**
     * 保存SDK运行参数的类
     */
    public static class Params implements Serializable {
        /** 创建本类对象时，各成员变量的默认值 */
        private static final int DEFAULT_LOOSENESS = 4;
        /**
         * Seconds used for both connect and response timeouts; validateParams restores it when a
         * value falls outside [5,60].
         */
        public static final int DEFAULT_TIMEOUT = 15;
        private static final int DEFAULT_SCALE = 100;
        private static final float DEFAULT_RATIO = 1f;
        /**
         * Static, so it is shared by every SDK instance; authOnline stores the auth payload here
         * on success.
         */
        public static String token = "";

        private int looseness;
        private int connectTimeout;
        private int responseTimeout;
        private int scale;
        private float ratio;
        /** 评测语言类型 */
        private LangType langType;
        /** 用户标识，调用eval.init()时传入，缺省则为空串 */
        private String userId;
        /** 音频采样率 */
        private int sampleRate;
        /** 是否在线评测 */
        private boolean online;
        /** 评测模式、参考文本等其他参数 */
        private JSONObject paramsJson;
        public static boolean productionEnvironment = true;

        /**
         * sampleRate starts at 0, so validateParams rejects every start until
         * setSampleRate(16000) is called. paramsJson starts with mode "word" but no refText, so
         * checkMode fails until one is set.
         */
        public Params() {
            looseness = DEFAULT_LOOSENESS;
            connectTimeout = DEFAULT_TIMEOUT;
            responseTimeout = DEFAULT_TIMEOUT;
            scale = DEFAULT_SCALE;
            ratio = DEFAULT_RATIO;
            langType = LangType.enUS;
            userId = "";
            online = true;
            paramsJson = new JSONObject();
            jsonPut("mode", Mode.WORD.toString());
        }

        /**
         * Returns -1 when the key is missing or not an integer, after printing the stack trace.
         */
        private int jsonGetInt(String key) {
            try {
                return paramsJson.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }

        /**
         * Returns an empty string when the key is missing, so getRefText never yields null, and
         * getMode then throws IllegalArgumentException from Mode.valueOf.
         */
        private String jsonGetString(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        private void jsonPut(String key, String value) {
            try {
                paramsJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public int getConnectTimeout() {
            return connectTimeout;
        }

        public LangType getLangType() {
            return langType;
        }

        public int getLooseness() {
            return looseness;
        }

        public Mode getMode() {
            return Mode.valueOf(jsonGetString("mode").toUpperCase());
        }

        public JSONObject getParamsJson() {
            return paramsJson;
        }

        public float getRatio() {
            return ratio;
        }

        /**
         * Adds 0.0001 and formats with three decimals in US symbols; the optional integer digit in
         * "#.000" means 1.0f gives "1.000" while 0.8f gives ".800".
         */
        public String getRatioStr() {
            float ratio = getRatio();
            DecimalFormat decimalFormat = new DecimalFormat("#.000", DecimalFormatSymbols.getInstance(Locale.US));
            return decimalFormat.format(0.0001 + ratio);
        }

        public String getRefText() {
            return jsonGetString("refText");
        }

        public int getResponseTimeout() {
            return responseTimeout;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getScale() {
            return scale;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isOnline() {
            return online;
        }


        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setLangType(LangType langType) {
            this.langType = langType;
        }

        public void setLooseness(int looseness) {
            this.looseness = looseness;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * Stores the given object itself and replaces everything, so the new JSON must carry
         * "mode" or checkMode reports it missing.
         */
        public void setParamsJson(JSONObject paramsJson) {
            this.paramsJson = paramsJson;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setResponseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
        }

        /**
         * Stores any value; the range check lives in SpeechEval.setSampleRate and validateParams.
         */
        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @NonNull
        @Override
        public String toString() {
            return "Params{" +
                    "looseness=" + looseness +
                    ", connectTimeout=" + connectTimeout +
                    ", responseTimeout=" + responseTimeout +
                    ", scale=" + scale +
                    ", langType=" + langType +
                    ", userId='" + userId + '\'' +
                    ", sampleRate=" + sampleRate +
                    ", online=" + online +
                    ", paramsJson=" + paramsJson +
                    '}';
        }
    }

    /**
     * 新建SDK对象，创建前会清理日志并初始化日志模块
     *
     * @param context        上下文，用于获取某些资源、保存配置文件以及进行权限校验，应传入ApplicationContext
     * @param initCallback   初始化结果回调
     */
    public static SpeechEval create(Context context, InitCallback initCallback) {
        // Pending logs are uploaded and the log cleaner is initialized before construction, so
        // constructor-time errors already go to a ready log module.
        SoeLogUtil.uploadPendingLogs(context);
        LogCleaner.init(context);
        return new SpeechEval(context, initCallback);
    }


    /**
     * Sets per-session defaults, removes old recordings, then checks storage and the model. When
     * storage is low, the callback gets STORAGE_INSUFFICIENT and the model check is skipped;
     * otherwise it gets SUCCESS even if the model comparison hit an IOException.
     */
    public SpeechEval(Context context, InitCallback initCallback) {
        errorReported = false;
        savePath = null;
        cancelled = false;
        fileOpen = false;
        sessionId = null;
        useCache = true;
        params = new Params();
        offlineEngine = new NativeEvalBridge();
        onlineClient = new EvalSession(this, createCallback());
        authToken = "";
        recordingStarted = false;
        this.context = context;
        cleanOldFiles();
        handler = new Handler();
        timeoutTask = this::onTimeout;
        // Threshold is 100,000,000 bytes of free space on the data partition, measured by
        // availableStorage.
        if (availableStorage() < 100000000L) {
            ErrorCodes.ErrorCode err = ErrorCodes.STORAGE_INSUFFICIENT;
            // With a null callback the low-storage case returns before logEvent, so it is neither
            // logged nor reported.
            if (initCallback == null) {
                return;
            }
            logEvent(err, "", false);
            initCallback.onInitResult(err.getCode(),err.getMessage());

            return;
        }
        // A missing local version file means the model was never unpacked, so the whole model tree
        // is extracted again.
        File version = new File(context.getExternalFilesDir(null) + "/model/soe/en-US/version.txt");
        if (!version.exists()) {
            reinstallModel();
        } else {
            BufferedReader reader;
            // 读取当前模型版本号
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(version)));
                // Only the first line of each version file is compared: the unpacked copy against
                // the asset "en-US.txt".
                String verLoc = reader.readLine();
                reader.close();
                // 读取assets目录下版本号
                BufferedReader ar = new BufferedReader(
                        new InputStreamReader(context.getAssets().open("en-US.txt")));

                String verSource = ar.readLine();
                // 比较两个版本号
                if (verSource.equals(verLoc)) {
                    // 版本一致，检查模型文件列表与大小
                    Map<String, String> mapSource = new LinkedHashMap<>();
                    String line;
                    // Remaining asset lines that start with "model" are "path|size" pairs, built
                    // in the same form as listModelFiles so the two maps can be compared directly.
                    while ((line = ar.readLine()) != null) {
                        if (line.startsWith("model")) {
                            String[] parts = line.split("\\|");
                            mapSource.put(parts[0], parts[1]);
                        }
                    }
                    Map<String, String> mapLoc = listModelFiles(
                            new File(context.getExternalFilesDir(null), "model"));
                    // Map equality ignores insertion order, so any missing file, extra file or
                    // size difference triggers a full reinstall.
                    if (!mapLoc.equals(mapSource)) {
                        reinstallModel();
                    }
                } else {
                    reinstallModel();
                }
                ar.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (initCallback == null) {
            return;
        }

        initCallback.onInitResult(ErrorCodes.SUCCESS.getCode(), ErrorCodes.SUCCESS.getMessage());
    }

    /**
     * Free bytes equal block size times available blocks on the data directory; 4096-byte blocks
     * with 30,000 free give 122,880,000, which passes the constructor's threshold.
     */
    public final long availableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks; // 单位是bytes
    }

    /**
     * Adapts socket events to the SDK's reporting. Errors stop the recorder, clear running and
     * cancel timeouts before reporting, and the response-timeout code is replaced by the SDK's own
     * RESPONSE_TIMEOUT entry.
     */
    public final EvalSession.SocketListener createCallback() {
        return new EvalSession.SocketListener() {
            @Override
            public void onEvaluationCompleted() {
            }

            @Override
            public void onError(String errCode, String errMsg) {
                abortStart(false);
                setRunning(false);
                cancelTimeouts();
                if (ErrorCodes.RESPONSE_TIMEOUT.getCode().equals(errCode)) {
                    ErrorCodes.ErrorCode err = ErrorCodes.RESPONSE_TIMEOUT;
                    reportErrorCode(err.getCode(), err.getMessage());
                } else {
                    reportErrorCode(errCode, errMsg);
                }
            }

            @Override
            public void onStatus(String errCode, String errMsg) {
                reportWarningCode(errCode, errMsg);
            }

            @Override
            public void onEvaluationStarted(String sid) {
                sessionId = sid;
                listener.onWsStart(sid);
            }

            @Override
            public void onResult(String resultJson) {
                // A cancelled session drops the server result, so neither the listener nor the
                // rename runs.
                if (cancelled) {
                    return;
                }
                handleResult(resultJson, true);
                if (!keepAudio) {
                    return;
                }
                renameRecording(resultJson, true);
            }
        };
    }

    /**
     * 等待后台鉴权结果，成功则初始化离线模型，否则返回对应错误
     */
    public final ErrorCodes.ErrorCode resolveStatus(String appkey, String appSecret, List<ErrorCodes.ErrorCode> results) {
        // Spins until the background startRemote thread started by startOfflineSession adds its
        // result. SUCCESS clears the stored start time and loads the model with no auth code;
        // "11111" becomes the waiting code, the six listed codes pass through, and everything else
        // becomes OFFLINE_ACTIVATION_INVALID.
        while (results.isEmpty()) {}
        ErrorCodes.ErrorCode res = results.remove(0);
        if (res.equals(ErrorCodes.SUCCESS)) {
            resetOfflineStartTime();
            ErrorCodes.ErrorCode err = initOrRetry(appkey, appSecret, "");
            return err;
        }
        switch (res.getCode()) {
            case "11111":
                return ErrorCodes.ERROR_AUTHENTICATE_WAITING;
            case "12191":
            case "12192":
            case "12193":
            case "12194":
            case "12195":
            case "12198":
                return res;

            default:
                return ErrorCodes.OFFLINE_ACTIVATION_INVALID;
        }
    }

    /**
     * An invalid activation clears the cached online token first, so startOfflineSession cannot
     * reuse it and must fetch a new one. Without a cached token there is nothing to fetch anew.
     */
    public final ErrorCodes.ErrorCode initOrRetry(String appkey, String appSecret, String authCode) {
        ErrorCodes.ErrorCode errorCode = initOffline(appkey, appSecret, authCode);
        if (errorCode.equals(ErrorCodes.OFFLINE_ACTIVATION_INVALID) && !authCode.isEmpty()) {
            clearOnlineAuth();
            ErrorCodes.ErrorCode err = startOfflineSession(appkey, appSecret, false);
            return err;
        }
        return errorCode;
    }

    // 上次离线评测时间毫秒数
    private static final String SOE_OFFLINE_START_TIME = "soe-offline-start-time";

    public final void saveOfflineStartTime() {
        SpeechEvalPrefs.putPrefLong(context, SOE_OFFLINE_START_TIME, System.currentTimeMillis());
    }

    public final void resetOfflineStartTime() {
        SpeechEvalPrefs.putPrefLong(context, SOE_OFFLINE_START_TIME, 0L);
    }

    /**
     * Clears every pending callback on the handler; timeoutTask is the only thing posted to it in
     * this class.
     */
    public final void cancelTimeouts() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Depth-first, because File.delete leaves a non-empty directory in place; children are removed
     * before their parent.
     */
    public final void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public final void deleteModelDir() {
        deleteRecursive(new File(context.getExternalFilesDir(null), "model"));
    }

    /**
     * 把assets中的model.tar解压到外部文件目录
     */
    public final void extractModel() {
        // The tar is unpacked into the external files root, so its entries land under "model/..."
        // where the version check and listModelFiles look.
        try {
            TarUtil.untar(context.getAssets().open("model.tar"), context.getExternalFilesDir(null).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes before extracting so stale files absent from the archive cannot survive and fail the
     * next size comparison.
     */
    public final void reinstallModel() {
        deleteModelDir();
        extractModel();
    }

    /**
     * 列出目录下所有模型文件，文件记录其大小，目录记为"-"
     */
    public final Map<String, String> listModelFiles(File dir) {
        // Keys keep the path from "model" onward, so ".../files/model/soe/en-US/version.txt"
        // becomes "model/soe/en-US/version.txt"; files map to their length and directories to "-",
        // recursing into each directory.
        File[] files = dir.listFiles();
        Map<String, String> map = new LinkedHashMap<>();
        if (files == null) {
            return map;
        }
        for (File file : files) {
            String key = file.getPath().substring(file.getPath().indexOf("/model") + 1);
            if (file.isFile()) {
                map.put(key, Long.toString(file.length()));
            } else {
                map.put(key, "-");
                map.putAll(listModelFiles(file));
            }
        }
        return map;
    }

    /**
     * Online results carry refText and overall at the top level, offline ones under "result". A
     * missing "overall" throws JSONException and the rename is skipped silently, as it is when no
     * saved path exists.
     */
    public final void renameRecording(String resultJson, boolean online) {
        try {
            JSONObject r = new JSONObject(resultJson);
            if (!online) {
                r = r.getJSONObject("result");
            }
            String refText = "";
            if (r.has("refText")) {
                refText = r.getString("refText");
            }
            double overall = r.getDouble("overall");
            if (savedPath == null) {
                return;
            }
            File existing = new File(savedPath);
            if (!existing.exists()) {
                return;
            }
            // The name starts with the current entry count of the folder, so with three entries
            // and refText "hello" scoring 85.0 online it reads "3-hello-85.0-" plus the timestamp
            // and "-online.wav".
            String fileName = existing.getParentFile().list().length + "-" + refText + "-" + overall + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-";
            fileName += online ? "online" : "offline";
            fileName += ".wav";
            existing.renameTo(new File(existing.getParentFile(), fileName));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Only the file suffix is checked, which is what cleanOldFiles uses to pick recordings and
     * skip the model directory.
     */
    public static boolean isAudioFile(File file) {
        return file.getName().endsWith(".wav") || file.getName().endsWith(".pcm");
    }

    /**
     * 删除超过7天的录音文件
     */
    public final void cleanOldFiles() {
        // Age is counted in whole days by integer division, so a file 7.9 days old counts as 7 and
        // is kept, while one 8 days old is deleted; only the top level of the external files
        // directory is scanned.
        File[] files = context.getExternalFilesDir(null).listFiles((file) -> isAudioFile(file));
        if (files == null) {
            return;
        }
        for (File f : files) {
            long day = (new Date().getTime() - f.lastModified()) / 1000 / 3600 / 24;
            if (day > 7) {
                f.delete();
            }
        }
    }

    /**
     * 初始化SDK鉴权。在线模式进行在线鉴权，离线模式初始化离线模型。
     *
     * @param appId     应用ID
     * @param appSecret 应用密钥
     * @param userId    用户标识
     * @return 初始化结果
     */
    public ErrorCodes.ErrorCode init(String appId, String appSecret, String userId) {
        // Credentials are stored in preferences so startOffline can authenticate again later
        // without the caller. Both branches block until authentication ends; online failures are
        // already reported inside authOnline, and the second report here is stopped by
        // errorReported.
        this.appId = appId;
        this.appSecret = appSecret;
        params.setUserId(userId);
        sessionId = UUID.randomUUID().toString();
        SpeechEvalPrefs.putPrefString(context, "soe-app-id", appId);
        SpeechEvalPrefs.putPrefString(context, "soe-app-secret", appSecret);
        ErrorCodes.ErrorCode err;
        if (params.online) {
            err = authOnline(appId, appSecret);
            if (!ErrorCodes.SUCCESS.equals(err)) {
                reportError(err);
            }
        } else {
            err = startOfflineSession(appId, appSecret, true);
            if (!ErrorCodes.SUCCESS.equals(err)) {
                reportFatal(err);
            }
        }
        return err;
    }

    /**
     * 停止本次评测。
     * 该接口主要用于录音过程中发现结果无用，立即停止录音的情况。
     *
     */
    public void stop() {
        // With a recorder, abortStart stops it and marks the session cancelled if recording had
        // begun; otherwise only the cancelled flag is set, which silences later results and
        // errors. Online, the socket is closed as well.
        setRunning(false);
        if (recording) {
            abortStart(true);
        } else {
            setCancelled();
        }
        if (params.online) {
            onlineClient.close();
        }
    }

    /**
     * 设置响应超时时间。
     *
     * @param responseTimeout 超时时间。本超时控制eval.stop()调用以及结果回调之间的时间间隔。单位：秒。
     */
    public void setResponseTimeout(int responseTimeout) {
        params.setResponseTimeout(responseTimeout);
    }

    /**
     * 设置建联时间。单位：秒。
     *
     * @param connectTimeout 建联时间
     */
    public void setConnectTimeout(int connectTimeout) {
        params.setConnectTimeout(connectTimeout);
    }

    /**
     * 设置音频采样率。
     *
     * @param sampleRate 音频采样率，目前只支持16000
     */
    public void setSampleRate(int sampleRate) {
        // Anything other than 16000 is reported as a parameter error and not stored; the online or
        // offline code is chosen from the current mode.
        if (sampleRate != 16000) {
            ErrorCodes.ErrorCode errorCode = params.online ? ErrorCodes.PARAM_ERROR : ErrorCodes.ASR_PARAM_ERROR;
            reportError(ErrorCodes.withDetail(errorCode, "sampleRate" + errorCode.getMessage()));
            return;
        }
        params.setSampleRate(sampleRate);
    }

    /**
     * 设置打分范围。有效区间为[1,100]。
     *
     * @param scale 打分范围
     */
    public void setScale(int scale) {
        params.setScale(scale);
    }

    /**
     * 是否在线评测
     *
     * @param online 是否在线评测
     */
    public void setOnline(boolean online) {
        params.setOnline(online);
    }

    /**
     * 设置评测的松紧度，有效区间为[0,9]。
     *
     * @param looseness 松紧度
     */
    public void setLooseness(int looseness) {
        params.setLooseness(looseness);
    }

    /**
     * 设置评测模式、参考文本等参数
     *
     * @param paramsJson 评测参数
     */
    public void setParamsJson(JSONObject paramsJson) {
        params.setParamsJson(paramsJson);
    }

    /**
     * 设置评测语言类型
     *
     * @param type 语言类型
     */
    public void setLangType(LangType type) {
        params.setLangType(type);
    }

    /**
     * 设置是否使用缓存，默认开启。
     *
     * @param useCache 是否使用缓存
     */
    public void setCacheEnabled(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * 设置评测监听器，请注意，SDK的评测都是异步的，所以需要设置监听器来接收评测结果
     *
     * @param listener 监听器
     */
    public void setListener(EvalListener listener) {
        this.listener = listener;
    }

    /**
     * 取消超时任务并停止录音；abort为true且录音已开始时，本次评测标记为取消
     *
     * @param abort 强制中断
     */
    public final void abortStart(boolean abort) {
        // Timeouts are cancelled first so a stopped session cannot later raise EVAL_TIMEOUT; the
        // recorder is read into a local before the null check.
        cancelTimeouts();
        if (recordingStarted && abort) {
            setCancelled();
        }
        Recorder current = recorder;
        if (current != null) {
            current.stop();
        }
    }

    /**
     * 获取授权码。
     *
     * @param selrarelAppKey    应用的key
     * @param selrarelAppSecret 应用的Secret
     * @param cacheEnabled    是否优先使用本地缓存的授权码
     * @param refreshAuth     是否重新授权
     * @param callback        授权的结果回调
     */
    public AuthResult authenticate(String selrarelAppKey, String selrarelAppSecret, boolean cacheEnabled, boolean refreshAuth, SpeechEvalAuth.AuthCallback callback) {
        // A cached token short-circuits the request. Otherwise the call polls every 100 ms until
        // onSuccess or onError fills err[0], blocking the calling thread; onFailure2 only logs and
        // does not end the wait.
        if (cacheEnabled) {
            String cachedToken = getOnlineAuth();
            if (!cachedToken.isEmpty()) {
                return new AuthResult(cachedToken, ErrorCodes.SUCCESS);
            }
        }
        String[] auth = new String[] {""};
        ErrorCodes.ErrorCode[] err = {null};
        SpeechEvalAuth.authorize(context, selrarelAppKey, selrarelAppSecret, params.userId,
                new String[]{params.langType.value}, refreshAuth, new SpeechEvalAuth.AuthListener() {
                    @Override
                    public void onSuccess(String token) {
                        auth[0] = token;
                        err[0] = ErrorCodes.SUCCESS;
                        saveOnlineAuth(selrarelAppKey, auth[0]);
                    }

                    @Override
                    public void onError(String errCode, String errMsg) {
                        ErrorCodes.ErrorCode error = ErrorCodes.of(errCode, errMsg);
                        err[0] = error;
                    }

                    @Override
                    public void onFailure2(String errCode, String errMsg) {
                        ErrorCodes.ErrorCode error = ErrorCodes.of(errCode, errMsg);
                        logError(error);
                    }
                }, callback);
        // 等待授权结果
        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return new AuthResult(auth[0], err[0]);
    }

    /**
     * Keyed by language and appId, so switching langType reads a different cached token.
     */
    public final String getOnlineAuth() {
        LangType type = params.getLangType();
        return SpeechEvalPrefs.getPrefString(context, "online-auth-" + type.value + "-" + appId);
    }

    /**
     * Keyed by the app key passed in rather than appId; after init the two are the same value.
     */
    public final void saveOnlineAuth(String selrarelAppKey, String auth) {
        LangType type = params.getLangType();
        SpeechEvalPrefs.putPrefString(context, "online-auth-" + type.value + "-" + selrarelAppKey, auth);
    }

    public final void clearOnlineAuth() {
        LangType type = params.getLangType();
        SpeechEvalPrefs.putPrefString(context, "online-auth-" + type.value + "-" + appId, "");
    }

    /**
     * Limits are 100 characters for WORD, WORDCHECK and PHONEME, 300 for SENTENCE and
     * SENTENCECHECK, 10000 for CHAPTER; any other mode leaves the limit at 0, so only an empty
     * text passes.
     */
    public final boolean checkRefLength(String ref, Mode mode) {
        int maxLen = 0;
        switch (mode) {
            case WORD:
            case WORDCHECK:
            case PHONEME:
                maxLen = 100;
                break;
            case SENTENCE:
            case SENTENCECHECK:
                maxLen = 300;
                break;
            case CHAPTER:
                maxLen = 10000;
                break;
        }
        return ref.length() <= maxLen;
    }

    public final boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Returns null when the parameters are usable; every failure is reported through reportResult
     * and also returned. Offline, only WORD and SENTENCE are accepted.
     */
    public final ErrorCodes.ErrorCode checkMode() {
        JSONObject paramsJson = params.getParamsJson();
        try {
            // 如果没有设置模式
            if (!paramsJson.has("mode")) {
                ErrorCodes.ErrorCode err = params.online ? ErrorCodes.PARAM_MISSING : ErrorCodes.ASR_PARAM_MISSING;
                err = ErrorCodes.withDetail(err, "mode" + err.getMessage());
                reportResult(err);
                return err;
            }
            String modeStr = paramsJson.getString("mode");
            Mode[] modes = Mode.values();
            boolean invalid = false;
            Mode mode = null;
            try {
                mode = Mode.valueOf(modeStr.toUpperCase());
                if (!params.online) {
                    if (mode != Mode.WORD && mode != Mode.SENTENCE) {
                        invalid = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                invalid = true;
            }
            boolean find = false;
            if (!invalid) {
                for (Mode m : modes) {
                    if (m.equals(mode)) {
                        find = true;
                        break;
                    }
                }
            }
            // find stays false when the mode name matched no constant or the mode is not allowed
            // offline; both give a "mode" parameter error.
            if (!find) {
                ErrorCodes.ErrorCode err = params.online ? ErrorCodes.PARAM_ERROR : ErrorCodes.ASR_PARAM_ERROR;
                err = ErrorCodes.withDetail(err, "mode" + err.getMessage());
                reportResult(err);
                return err;
            }
            // For QA, TOPIC and RETELL the answer must be a non-empty array of objects, each with
            // a non-blank string "text"; the message names the failing item, for example
            // "answer[2].text".
            if (params.online && mode.isAdvanced()) {
                switch (mode) {
                    case QA:
                    case TOPIC:
                    case RETELL: {
                        // 检查answer字段是否存在
                        if (!paramsJson.has("answer")) {
                            ErrorCodes.ErrorCode err = ErrorCodes.PARAM_MISSING;
                            err = ErrorCodes.withDetail(err, "answer" + err.getMessage());
                            reportResult(err);
                            return err;
                        }

                        // 检查answer字段是否为数组类型，且非空
                        Object answerObj = paramsJson.get("answer");
                        if (!(answerObj instanceof JSONArray)) {
                            ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
                            err = ErrorCodes.withDetail(err, "answer" + err.getMessage());
                            reportResult(err);
                            return err;
                        }
                        JSONArray answerArr = (JSONArray) answerObj;
                        if (answerArr.length() == 0) {
                            ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
                            err = ErrorCodes.withDetail(err, "answer" + err.getMessage());
                            reportResult(err);
                            return err;
                        }

                        // 遍历answer列表，检查每项是否为对象类型，包含非空text字段
                        for (int i = 0; i < answerArr.length(); i++) {
                            Object answerItemObj = answerArr.get(i);
                            if (!(answerItemObj instanceof JSONObject)) {
                                ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
                                err = ErrorCodes.withDetail(err, "answer" + err.getMessage());
                                reportResult(err);
                                return err;
                            }
                            JSONObject answerItemJson = (JSONObject) answerItemObj;
                            if (!answerItemJson.has("text")) {
                                ErrorCodes.ErrorCode err = ErrorCodes.PARAM_MISSING;
                                err = ErrorCodes.withDetail(err, String.format(Locale.CHINA, "answer[%d].text", i) + err.getMessage());
                                reportResult(err);
                                return err;
                            }
                            Object textObj = answerItemJson.get("text");
                            if (!(textObj instanceof String)) {
                                ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
                                err = ErrorCodes.withDetail(err, String.format(Locale.CHINA, "answer[%d].text", i) + err.getMessage());
                                reportResult(err);
                                return err;
                            }
                            String text = (String) textObj;
                            if (text.trim().isEmpty()) {
                                ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
                                err = ErrorCodes.withDetail(err, String.format(Locale.CHINA, "answer[%d].text", i) + err.getMessage());
                                reportResult(err);
                                return err;
                            }
                        }
                    }
                }
            } else {
                // 检查是否包含 refText 字段
                if (!paramsJson.has("refText")) {
                    // Every non-advanced mode, and every offline mode, needs a refText that is
                    // non-blank after trimming and within checkRefLength's limit for the mode.
                    ErrorCodes.ErrorCode err = params.online ? ErrorCodes.PARAM_MISSING : ErrorCodes.ASR_PARAM_MISSING;
                    err = ErrorCodes.withDetail(err, "refText" + err.getMessage());
                    reportResult(err);
                    return err;
                }
                String refText = paramsJson.getString("refText").trim();
                if (refText.isEmpty()) {
                    ErrorCodes.ErrorCode err = params.online ? ErrorCodes.PARAM_ERROR : ErrorCodes.ASR_PARAM_ERROR;
                    err = ErrorCodes.withDetail(err, "refText" + err.getMessage());
                    reportResult(err);
                    return err;
                }
                if (!checkRefLength(refText, mode)) {
                    ErrorCodes.ErrorCode err = params.online ? ErrorCodes.TEXT_TOO_LONG : ErrorCodes.TEXT_LENGTH_EXCEEDED;
                    reportResult(err);
                    return err;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON type mismatch above, such as a non-string mode, ends here as a generic
            // paramsJson error.
            ErrorCodes.ErrorCode err = params.online
                    ? ErrorCodes.withDetail(ErrorCodes.PARAM_ERROR, "paramsJson\u89e3\u6790\u5931\u8d25")
                    : ErrorCodes.withDetail(ErrorCodes.ASR_PARAM_ERROR, "paramsJson\u89e3\u6790\u5931\u8d25");
            System.err.println(paramsJson);
            reportResult(err);
            return err;
        }
        return null;
    }

    /**
     * 检查参数合法性，越界参数改为默认值并告警
     *
     * @return 出错时为错误JSON，否则为空串
     */
    public final String validateParams() {
        // Returns an error JSON from ErrorCodes.toJson or an empty string. Missing langType, a
        // sample rate other than 16000, and bad refText fail hard; out-of-range tuning values only
        // raise a warning and are reset, so a responseTimeout of 3 becomes 15 and the start
        // continues.
        int looseness = params.getLooseness();
        int responseTimeout = params.getResponseTimeout();
        int connectTimeout = params.getConnectTimeout();
        int scale = params.getScale();
        int sampleRate = params.getSampleRate();
        float ratio = params.getRatio();
        if (params.getLangType() == null) {
            return ErrorCodes.toJson(params.online ?
                            ErrorCodes.PARAM_MISSING
                            :
                            ErrorCodes.ASR_PARAM_MISSING
                    , "langType");
        }
        if (sampleRate != 16000) {
            ErrorCodes.ErrorCode error = params.online ?
                    ErrorCodes.PARAM_ERROR
                    :
                    ErrorCodes.ASR_PARAM_ERROR;
            return ErrorCodes.toJson(error, "sampleRate" + error.getMessage());
        }
        boolean online = params.online;
        // Online refText length is checked here as well as in checkMode, which validateParams runs
        // after when called through startInternal.
        if (online) {
            if (!params.getMode().isAdvanced()) {
                String refText = params.getRefText();
                if (refText != null) {
                    boolean valid = checkRefLength(refText, params.getMode());
                    if (!valid) {
                        return ErrorCodes.toJson(ErrorCodes.TEXT_TOO_LONG, null);
                    }
                }
            } else {
                JSONObject paramsJson = params.getParamsJson();
                try {
                    if (paramsJson.getString("mode").trim().isEmpty()) {
                        return ErrorCodes.toJson(ErrorCodes.PARAM_MISSING, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String refText = params.getRefText();
            if (refText == null ) {
                return ErrorCodes.toJson(ErrorCodes.TEXT_CONTENT_ERROR, null);
            }
            if (isBlank(refText)) {
                return ErrorCodes.toJson(ErrorCodes.TEXT_CONTENT_ERROR, null);
            }
            boolean valid = checkRefLength(refText, params.getMode());
            if (!valid) {
                return ErrorCodes.toJson(ErrorCodes.TEXT_LENGTH_EXCEEDED, null);
            }
        }
        // Valid ranges are looseness [0,9], both timeouts [5,60] seconds, scale [1,100] and ratio
        // [0.8,1.5].
        if (looseness < 0 || looseness > 9) {
            if (params.online) {
                warnOnlineParam("looseness");
            } else {
                warnParam("looseness");
            }
            params.setLooseness(Params.DEFAULT_LOOSENESS);
        }
        if (responseTimeout < 5 || responseTimeout > 60) {
            if (params.online) {
                warnOnlineParam("responseTimeout");
            } else {
                warnParam("responseTimeout");
            }
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (connectTimeout < 5 || connectTimeout > 60) {
            if (params.online) {
                warnOnlineParam("connectTimeout");
            } else {
                warnParam("connectTimeout");
            }
            params.setConnectTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (scale < 1 || scale > 100) {
            if (params.online) {
                warnOnlineParam("scale");
            } else {
                warnParam("scale");
            }
            params.setScale(Params.DEFAULT_SCALE);
        }
        // The float is widened to double, so 0.8f (0.800000011...) is just above 0.8 and passes.
        if (ratio < 0.8 || ratio > 1.5) {
            if (params.online) {
                warnOnlineParam("ratio");
            } else {
                warnParam("ratio");
            }
            params.setRatio(Params.DEFAULT_RATIO);
        }
        Mode mode = params.getMode();
        // Offline supports only WORD and SENTENCE; anything else fails after the soft checks have
        // already run.
        if (!online && mode != Mode.WORD && mode != Mode.SENTENCE) {
            return ErrorCodes.toJson(ErrorCodes.ASR_PARAM_ERROR, "mode\u6682\u4e0d\u652f\u6301chapter");
        }
        return "";
    }


    /**
     * 处理离线评测stop后返回的结果
     */
    public final void handleOfflineResult(String resultJson) {
        // Engine codes 0 and -20100 count as success. Known codes map to SDK errors, and an
        // unmapped code is reported and ends handling. No-text and -11007 become warnings and the
        // result is still built; the other mapped codes are errors that stop here.
        cancelTimeouts();
        int errorCode = JsonUtil.getJsonInt(resultJson, "error_code");
        if (errorCode != 0 && errorCode != -20100) {
            String errMsg = JsonUtil.getJsonString(resultJson, "message");
            ErrorCodes.ErrorCode errCode = null;
            switch (errorCode) {
                case -32768:
                    errCode = ErrorCodes.RESULT_ERROR_32768;
                    break;
                case -32767:
                    errCode = ErrorCodes.RESULT_ERROR_32767;
                    break;
                case -11007:
                    errCode = ErrorCodes.OFFLINE_RESULT_ERROR_11007;
                    break;
                case -11000:
                    errCode = ErrorCodes.ERROR_EVAL_NO_TEXT;
                    break;
                case -10005: {
                    // -10005 is split by message text, since the engine uses the same code for
                    // different failures.
                    if (errMsg.contains("Failed to set data to frontend")) {
                        errCode = ErrorCodes.ERROR_SET_DATA_TO_FRONTEND;
                    } else if (errMsg.contains("Failed to calc prob")) {
                        errCode = ErrorCodes.ERROR_CALC_PROBE;
                    } else {
                        errCode = ErrorCodes.fromCode(errorCode, errMsg);
                    }
                    break;
                }
                case -11003:
                    errCode = ErrorCodes.SESSION_ERROR_11003;
                    break;
                case -11002:
                    errCode = ErrorCodes.RESULT_ERROR_11002;
                    break;
                default:
                    break;
            }
            if (errCode == null) {
                reportErrorWithArgs(ErrorCodes.fromCode(errorCode, errMsg), "soe_get_result", errorCode, errMsg);
                return;
            }
            // No text combined with stopPending means the session ended with zero bytes sent, so
            // the no-audio warning replaces the engine error.
            if (errCode.equals(ErrorCodes.ERROR_EVAL_NO_TEXT) && stopPending) {
                // 未送入任何音频
                ErrorCodes.ErrorCode e2 = ErrorCodes.OFFLINE_NO_AUDIO;
                reportWarning(e2.getCode(), e2);
            } else {
                if (!errCode.equals(ErrorCodes.ERROR_EVAL_NO_TEXT)
                        && !errCode.equals(ErrorCodes.OFFLINE_RESULT_ERROR_11007)
                        && !errCode.equals(ErrorCodes.OFFLINE_NO_AUDIO)) {
                    reportErrorWithArgs(errCode, "soe_get_result", errorCode, errMsg);
                    return;
                }
                reportWarning(errCode.getCode(), errCode);
            }
        }
        // The result JSON is built even after a warning; it is dropped only when the timeout
        // already fired or the session was cancelled.
        String results = offlineEngine.buildEvalJson(context, resultJson, params, appId);
        if (timedOut) {
            return;
        }
        if (!cancelled) {
            handleResult(results, false);
        }
    }

    /**
     * The engine calls back to save the WAV, to signal that sending can end, to flag a stop
     * without a start, and with the final result, which is handled first and then used to rename
     * the recording.
     */
    public final void stopEngine() {
        offlineEngine.stop(this, useCache, params.langType, params.sampleRate, new JNIImpl.StopListener() {
            @Override
            public void stopSave() {
                saveRecording();
            }

            @Override
            public void stopSending() {
                listener.onStopSending();
            }

            @Override
            public void invokeOrderError() {
                // A stop without a start is reported only when audio did not come from the
                // recorder; either way pending timeouts are cancelled.
                if (!recording) {
                    ErrorCodes.ErrorCode err = ErrorCodes.CALL_ORDER_ERROR;
                    String errMsg = err.getMessage();
                    reportFatal(ErrorCodes.of(err.getCode(), errMsg + ":stop\u524d\u672a\u8c03\u7528start"));
                }
                cancelTimeouts();
            }

            @Override
            public void onResult(String result) {
                handleOfflineResult(result);
                if (!keepAudio) {
                    return;
                }
                renameRecording(result, false);
            }
        });

    }

    /**
     * Bytes are counted before the engine call, even if it rejects them. An empty reply or
     * error_code 0 means accepted; any other code is mapped and reported as an error under the
     * stage "soe_set_data".
     */
    public final void handleOfflineData(byte[] data) {

        sentBytes += data.length;
        String setDataResult = processAudio(data);

        if (setDataResult.isEmpty()) {
            return;
        }
        int errorCode = JsonUtil.getJsonInt(setDataResult, "error_code");
        if (errorCode == 0) {
            return;
        }
        String errorMsg = JsonUtil.getJsonString(setDataResult, "message");
        ErrorCodes.ErrorCode errorCodeName = null;
        switch (errorCode) {
            case -11002: {
                errorCodeName = ErrorCodes.OFFLINE_PARAM_ERROR;
                break;
            }
            case -11003: {
                errorCodeName = ErrorCodes.OFFLINE_AUDIO_ERROR;
                break;
            }
            case -10005: {
                if (errorMsg.contains("Failed to set data to frontend")) {
                    errorCodeName = ErrorCodes.OFFLINE_SET_DATA_TO_FRONTEND_ERROR;
                } else if (errorMsg.contains("Failed to calc prob")) {
                    errorCodeName = ErrorCodes.OFFLINE_CALC_PROBE_ERROR;
                } else {
                    errorCodeName = ErrorCodes.fromCode(errorCode, errorMsg);
                }
                break;
            }
            case -32767: {
                errorCodeName = ErrorCodes.OFFLINE_AUDIO_BAD_QUALITY;
                break;
            }
        }
        if (errorCodeName == null) {
            errorCodeName = ErrorCodes.fromCode(errorCode, errorMsg);
        }
        reportErrorWithArgs(errorCodeName, "soe_set_data", errorCode, errorMsg);
    }

    /**
     * Runs at most once per session, guarded by stopRequested, which startInternal clears.
     */
    public final void markAborted() {
        if (stopRequested) {
            return;
        }
        cancelled = true;
        stopRequested = true;
        reportFatal(ErrorCodes.OFFLINE_AUDIO_ERROR);
    }

    /**
     * Code 0 is success and -90 means an incomplete package. Otherwise "type" picks the mapping
     * table and the detail key for the log, and an unknown type is reported without detail.
     * Activation mismatch or expiry triggers a fresh remote authentication through
     * startOfflineSession with the cache disabled.
     */
    public final ErrorCodes.ErrorCode initOffline(String appkey, String appSecret, String authCode) {
        //加载离线模型
        String res = initModel(context, context.getExternalFilesDir(null).toString(), params.langType, authCode);
        ErrorCodes.ErrorCode ec = null;
        int code = JsonUtil.getJsonInt(res, "code");
        if (code == 0) {
            return ErrorCodes.SUCCESS;
        }
        if (code == -90) {
            ErrorCodes.ErrorCode incomplete = ErrorCodes.ERROR_INCOMPLETE_PACKAGE;
            reportFatal(incomplete);
            return incomplete;
        }
        String type = JsonUtil.getJsonString(res, "type");
        String msg = JsonUtil.getJsonString(res, "msg");
        String debugKey = "soe_init_session";
        switch (type) {
            case "model":
                switch (code) {
                    case -40010:
                        ec = ErrorCodes.OFFLINE_ACTIVATION_MISMATCH;
                        break;
                    case -40006:
                    case -40001:
                        ec = ErrorCodes.OFFLINE_ACTIVATION_INVALID;
                        break;
                    case -40005:
                        ec = ErrorCodes.OFFLINE_ACTIVATION_EXPIRED;
                        break;
                    case -32767:
                        ec = ErrorCodes.MODEL_INIT_ERROR_32767;
                        break;
                    case -11002:
                        ec = ErrorCodes.MODEL_INIT_ERROR_11002;
                        break;
                    case -11000:
                        ec = ErrorCodes.MODEL_INIT_ERROR_11000;
                        break;
                    case -10000:
                        ec = ErrorCodes.ERROR_INCOMPLETE_PACKAGE;
                        break;
                }
                debugKey = "soe_init_model";
                break;
            case "session":
                switch (code) {
                    case -32767:
                        ec = ErrorCodes.SESSION_INIT_ERROR_32767;
                        break;
                    case -11002:
                        ec = ErrorCodes.SESSION_INIT_ERROR_11002;
                        break;
                    case -11000:
                        ec = ErrorCodes.SESSION_INIT_ERROR_11000;
                        break;
                    case -10002:
                        ec = ErrorCodes.SESSION_INIT_ERROR_10002;
                        break;
                }
                break;
            default:
                debugKey = null;
                break;
        }
        if (ec == null) {
            ec = ErrorCodes.fromCode(code, msg);
        }
        // 激活码与设备不匹配或已过期时，重新鉴权
        if (!ec.equals(ErrorCodes.OFFLINE_ACTIVATION_MISMATCH) && !ec.equals(ErrorCodes.OFFLINE_ACTIVATION_EXPIRED)) {
            if (debugKey == null) {
                reportFatal(ec);
            } else {
                reportErrorWithArgs(ec, debugKey, code, msg);
            }
            return ec;
        }
        return startOfflineSession(appkey, appSecret, false);
    }

    /**
     * 离线评测结果中记录oov单词，然后把结果回调给监听器
     *
     * @param resultJson 口语评测返回结果
     */
    public final void handleResult(String resultJson, boolean online) {
        // For offline results the mode is logged as a normal use, and words whose type is "oov"
        // are logged joined by "|", for example "foo|bar". A JSON error only skips the logging;
        // the listener still gets the result.
        if (!online) {
            try {
                JSONObject r = new JSONObject(resultJson);
                JSONObject params = r.getJSONObject("params");
                JSONObject request = params.getJSONObject("request");
                String mode = request.getString("mode");
                logWord(mode, "normal", "");
                JSONArray wordInfo = r.getJSONArray("wordInfo");
                List<String> oov = new ArrayList<>();
                for (int i = 0; i < wordInfo.length(); i++) {
                    JSONObject word = wordInfo.getJSONObject(i);
                    String type = word.getString("type");
                    if ("oov".equals(type)) {
                        oov.add(word.getString("refText"));
                    }
                }
                if (!oov.isEmpty()) {
                    logWord(mode, "oov", String.join("|", oov));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        listener.onResult(resultJson);
    }

    /**
     * 读取模型版本文件中配置的离线授权刷新间隔（天）
     *
     * @return 间隔天数，读取失败时为7
     */
    public final int getModelVersion() {
        // Reads the second line of the model version file as "label|N" and returns N, for example
        // 3 for a line ending in "|3". A missing file, a missing line, the wrong number of parts,
        // a non-number or a negative value all give 7.
        File location = new File(context.getExternalFilesDir(null) + "/model/soe/en-US/version.txt");
        if (!location.exists()) {
            return 7;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(location)));
            reader.readLine();
            String myVersion = reader.readLine();
            if (myVersion == null) {
                return 7;
            }
            String[] versionSplit = myVersion.split("\\|");
            if (versionSplit.length != 2) {
                return 7;
            }
            int version;
            try {
                version = Integer.parseInt(versionSplit[1]);
            } catch (NumberFormatException e) {
                version = 7;
            }
            return version >= 0 ? version : 7;
        } catch (IOException e) {
            return 7;
        }
    }

    /**
     * 在线鉴权后校验授权码；鉴权需等待或受限时，30秒后在后台重试。
     *
     * @param appkey    应用key
     * @param appSecret 应用密钥
     * @param cache     是否使用缓存的授权码
     * @return 鉴权结果
     */
    @Nullable
    public final ErrorCodes.ErrorCode startRemote(String appkey, String appSecret, boolean cache) {
        // Waiting or rate-limited status returns AUTHENTICATE_RETRYING and retries on a new
        // thread. The six listed codes set authToken to "error" and are reported; any other
        // failure returns SUCCESS. On success the token is stored and checked with
        // SpeechEvalAuth.checkAuth.
        AuthResult result = authenticate(appkey, appSecret, cache, false, null);
        if (ErrorCodes.ERROR_AUTHENTICATE_WAITING.equals(AuthResult.getStatus(result))
                || ErrorCodes.ERROR_AUTH_LIMIT.equals(AuthResult.getStatus(result))) {
            new Thread(() -> retryAfterDelay(appkey, appSecret, cache)).start();
            return ErrorCodes.AUTHENTICATE_RETRYING;
        } else if (!ErrorCodes.SUCCESS.equals(AuthResult.getStatus(result))) {
            switch (AuthResult.getStatus(result).getCode()) {
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                case "12198":
                    authToken = "error";
                    reportFatal(AuthResult.getStatus(result));
                    return AuthResult.getStatus(result);
                default:
                    return ErrorCodes.SUCCESS;
            }
        }
        authToken = AuthResult.getToken(result);
        ErrorCodes.ErrorCode err = SpeechEvalAuth.checkAuth(this, context, AuthResult.getToken(result), null);
        if (!ErrorCodes.SUCCESS.equals(err)) {
            return err;
        }
        return ErrorCodes.SUCCESS;
    }

    /**
     * Runs on the background thread from startOfflineSession; resolveStatus waits on the list this
     * fills.
     */
    private void addResult(String appkey, String appSecret, boolean cache, List<ErrorCodes.ErrorCode> results) {
        results.add(startRemote(appkey, appSecret, cache));
    }

    /**
     * Sleeps 30 seconds and tries once; startRemote schedules another attempt if the status is
     * still waiting or limited.
     */
    private void retryAfterDelay(String appkey, String appSecret, boolean cache) {
        try {
            Thread.sleep(30000L);
        } catch (InterruptedException ignored) {
        }
        startRemote(appkey, appSecret, cache);
    }

    /**
     * 离线鉴权并初始化模型
     *
     * @param selrarelAppKey    应用Key
     * @param selrarelAppSecret 应用密钥
     * @param cacheEnabled    是否使用缓存的授权码
     * @return 初始化结果
     */
    public final ErrorCodes.ErrorCode startOfflineSession(String selrarelAppKey, String selrarelAppSecret, boolean cacheEnabled) {
        // A cached token with caching enabled loads the model at once. Otherwise a remote check
        // always starts in the background, and its result is awaited only when the interval from
        // getModelVersion is 0 or has elapsed.
        String cache = getOnlineAuth();
        List<ErrorCodes.ErrorCode> results = Collections.synchronizedList(new ArrayList<>());
        if (!cache.isEmpty() && cacheEnabled) {
            authToken = cache;
            return initOrRetry(selrarelAppKey, selrarelAppSecret, cache);
        }

        new Thread(() -> addResult(selrarelAppKey, selrarelAppSecret, cacheEnabled, results)).start();
        int version = getModelVersion();
        long offlineStartTime = SpeechEvalPrefs.getPrefLong(context, SOE_OFFLINE_START_TIME);
        // First run records the current time; an interval of 0 still waits for the remote result,
        // while any other interval loads the model without an auth code.
        if (offlineStartTime == 0) {
            saveOfflineStartTime();
            if (version == 0) {
                return resolveStatus(selrarelAppKey, selrarelAppSecret, results);
            }
            return initOrRetry(selrarelAppKey, selrarelAppSecret, "");
        }
        // Elapsed days as a float: a start time 3 days ago gives 3.0, which is under an interval
        // of 7, so the model loads directly; at 8 days the remote result is awaited.
        long passTime = (System.currentTimeMillis() - offlineStartTime) / 1000;
        float passDay = passTime / 3600f / 24;
        // 距离上次离线评测不足刷新间隔时，直接初始化模型
        if (!(passDay >= version) && version != 0) {
            return initOrRetry(selrarelAppKey, selrarelAppSecret, "");
        }
        return resolveStatus(selrarelAppKey, selrarelAppSecret, results);
    }

    /**
     * 在线鉴权，成功后保存token
     *
     * @param selrarelAppKey    应用Key
     * @param selrarelAppSecret 应用密钥
     * @return 鉴权结果
     */
    public final ErrorCodes.ErrorCode authOnline(String selrarelAppKey, String selrarelAppSecret) {
        // Blocks, polling every 100 ms, until the socket client answers. Success stores the
        // payload in the static Params.token; an error is reported here as well as returned.
        final ErrorCodes.ErrorCode[] err = {null};

        onlineClient.authenticate(context, this, selrarelAppKey, selrarelAppSecret, new EvalSession.AuthCallback() {
            @Override
            public void onSuccess(String authPayload) {
                err[0] = ErrorCodes.SUCCESS;
                Params.token = authPayload;
            }

            @Override
            public void onError(String errCode, String errMsg) {
                err[0] = ErrorCodes.of(errCode, errMsg);
                reportError(err[0]);
            }
        });
        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return err[0];
    }

    /**
     * 保存音频文件工具函数
     */
    public void appendToRecordFile(byte[] audio) {
        // Writes only for recorder sessions whose PCM cache opened; a write failure stops the
        // recorder, which then ends the session.
        if (!recording) {
            return;
        }
        if (!fileOpen) {
            return;
        }
        try {
            outputStream.write(audio);
        } catch (IOException e) {
            stopRecorder();
        }
    }

    /**
     * Writes an online-style error entry; logEvent below adds extra detail and the online flag for
     * the other reporters.
     */
    public void logError(ErrorCodes.ErrorCode err) {
        SoeLogUtil.writeOnlineError(context, getSessionId(), getModeName(), err, params.langType);
    }

    public void logEvent(ErrorCodes.ErrorCode err, String extra, boolean online) {
        SoeLogUtil.logErrorDetail(context, getSessionId(), getModeName(), extra, err, online, params.langType);
    }

    /**
     * Wraps a raw code and message into an ErrorCode before the common error path.
     */
    public void reportErrorCode(String errCode, String errMsg) {
        reportError(ErrorCodes.of(errCode, errMsg));
    }

    /**
     * running is cleared even when the report is suppressed; cancelled and errorReported each
     * block the listener call, so only the first error of a session is delivered.
     */
    public void reportError(ErrorCodes.ErrorCode error) {
        setRunning(false);
        if (isCancelled()) {
            return;
        }
        if (errorReported) {
            return;
        }
        logError(error);
        listener.onError(getSessionId(), error.getCode(),  error.getMessage());
        errorReported = true;
    }

    /**
     * Warnings go through a separate path with no errorReported latch, so several can arrive per
     * session.
     */
    public final void reportWarningCode(String errCode, String errMsg) {
        ErrorCodes.ErrorCode err = ErrorCodes.of(errCode, errMsg);
        reportWarningWith(errCode, err);
    }

    /**
     * Same gating as reportError but logs through logEvent with the current online flag; offline
     * failures mostly use this path.
     */
    public void reportFatal(ErrorCodes.ErrorCode error) {
        setRunning(false);
        if (isCancelled()) {
            return;
        }
        if (errorReported) {
            return;
        }
        logEvent(error, "", params.online);
        listener.onError(getSessionId(), error.getCode(),  error.getMessage());
        errorReported = true;
    }

    /**
     * Used for online warnings, logged with writeOnlineWarning.
     */
    public final void reportWarningWith(String errCode, ErrorCodes.ErrorCode error) {
        if (isCancelled()) {
            return;
        }
        SoeLogUtil.writeOnlineWarning(context, getSessionId(), getModeName(), error, params.langType);
        listener.onWarning(getSessionId(), errCode, error.getMessage());
    }

    /**
     * Used for offline or detailed warnings, logged with logWarningDetail and the online flag.
     */
    public final void reportWarning(String errCode, ErrorCodes.ErrorCode error) {
        if (isCancelled()) {
            return;
        }
        SoeLogUtil.logWarningDetail(context, getSessionId(), getModeName(), error,  params.online,  params.langType);
        listener.onWarning(getSessionId(), errCode, error.getMessage());
    }

    /**
     * Picks the online or offline reporting path from params.online so callers need not branch.
     */
    public void reportResult(ErrorCodes.ErrorCode err) {
        if (params.online) {
            reportError(err);
        } else {
            reportFatal(err);
        }
    }

    /**
     * The log detail takes the form "stage#code#message", for example "soe_set_data#-11003#..."
     * for a rejected chunk.
     */
    public void reportErrorWithArgs(ErrorCodes.ErrorCode error, String stage, int errCode, String errMsg) {
        setRunning(false);
        if (isCancelled()) {
            return;
        }
        if (errorReported) {
            return;
        }
        logEvent(error, String.format(Locale.CHINA, "%s#%d#%s",
                stage, errCode, errMsg), params.online);
        listener.onError(getSessionId(), error.getCode(), error.getMessage());
        errorReported = true;
    }

    /**
     * Records word-level usage with the current session id; handleResult calls it for the mode and
     * for oov words.
     */
    public void logWord(String mode, String type, String word) {
        SoeLogUtil.logEntry(context, getSessionId(), mode, type, word, params.langType);
    }

    /**
     * 创建本次录音的pcm缓存文件
     */
    public void openRecordFile() {
        // The PCM file is named by millisecond time. If it fails, fileOpen stays false, so
        // appendToRecordFile and saveRecording skip it.
        if (!recording) {
            return;
        }
        pcmFile = new File(context.getExternalFilesDir(null).getPath(),
                new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm"
        );
        try {
            pcmFile.createNewFile();
            outputStream = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            reportResult(ErrorCodes.SAVE_AUDIO_PATH_ERROR);
            fileOpen = false;
            return;
        }
        fileOpen = true;
    }

    /**
     * 把pcm缓存写成wav录音文件
     */
    public void saveRecording() {
        // Closes the PCM stream, creates the WAV file, copies the PCM bytes after the header,
        // finalizes the header and deletes the PCM. It does nothing unless this is a recorder
        // session whose cache file opened.
        if (!recording) {
            return;
        }
        if (!fileOpen) {
            return;
        }
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // A custom savePath wins when non-blank; otherwise the file is named after the current
            // session id.
            String savePath = this.savePath != null && !this.savePath.trim().isEmpty() ? this.savePath : context.getExternalFilesDir(null).getPath() + "/" + getSessionId() + ".wav";
            RandomAccessFile randomAccessFile = WavFileUtil.createWavFile(savePath);
            FileInputStream inputStream;
            if (!pcmFile.exists()) {
                randomAccessFile.close();
                return;
            }
            inputStream = new FileInputStream(pcmFile);
            // The buffer is sized from available() and filled with one read call.
            byte[] audioData = new byte[inputStream.available()];
            inputStream.read(audioData);
            inputStream.close();
            //  写入音频数据
            randomAccessFile.write(audioData);
            WavFileUtil.finalizeWavHeader(randomAccessFile);
            pcmFile.delete();
            if (keepAudio) {
                savedPath = savePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dereferences recorder without a null check; the Recorder's onStop callback then ends the
     * session through scheduleTimeout.
     */
    public final void stopRecorder() {
        recorder.stop();
    }

    /**
     * 开始离线评测
     *
     * @param resultCallback 结果回调
     */
    public final void startOffline(ResultCallback resultCallback) {

        // Checks run first, then the engine starts a session. Codes 0 and -20101 count as success;
        // activation mismatch or expiry re-authenticates with the credentials stored by init and
        // calls startOffline again, repeating the checks. Other codes are reported and sent to the
        // callback.
        if (checkBeforeStart(resultCallback)) return;
        String initResult = buildInitJson();
        sentBytes = 0;
        stopPending = false;
        int initResultCode = JsonUtil.getJsonInt(initResult, "code");
        if (initResultCode != 0 && initResultCode != -20101) {
            String msg = JsonUtil.getJsonString(initResult, "msg");
            ErrorCodes.ErrorCode err = null;
            switch (initResultCode) {
                case -40010:
                    err = ErrorCodes.OFFLINE_ACTIVATION_MISMATCH;
                    break;
                case -40006:
                case -40002:
                case -40001:
                    err = ErrorCodes.OFFLINE_ACTIVATION_INVALID;
                    break;
                case -40005:
                    err = ErrorCodes.OFFLINE_ACTIVATION_EXPIRED;
                    break;
                case -32768:
                    err = ErrorCodes.SESSION_START_ERROR_32768;
                    break;
                case -32767:
                    err = ErrorCodes.SESSION_START_ERROR_32767;
                    break;
                case -11003:
                    err = ErrorCodes.SESSION_ERROR_11003;
                    break;
                case -11002:
                    err = ErrorCodes.SESSION_START_ERROR_11002;
                    break;
                case -11000:
                    err = ErrorCodes.SESSION_START_ERROR_11000;
                    break;
                case -10005:
                    err = ErrorCodes.OFFLINE_START_ERROR;
                    break;
            }
            if (err == null) {
                err = ErrorCodes.fromCode(initResultCode, msg);
            }
            if (!err.equals(ErrorCodes.OFFLINE_ACTIVATION_MISMATCH) && !err.equals(ErrorCodes.OFFLINE_ACTIVATION_EXPIRED)) {
                reportErrorWithArgs(err, "soe_reset_session", initResultCode, msg);
                notifyCallback(resultCallback, err);
            } else {
                // 重新鉴权后再次启动
                String appkey = SpeechEvalPrefs.getPrefString(context, "soe-app-id");
                String appSecret = SpeechEvalPrefs.getPrefString(context, "soe-app-secret");
                authToken = AuthResult.getToken(authenticate(appkey, appSecret, false, false, null));
                startOffline(resultCallback);
            }
            return;
        }
        notifyCallback(resultCallback, ErrorCodes.SUCCESS);
    }

    /**
     * Null-safe delivery used by every start path that accepts an optional callback.
     */
    public final void notifyCallback(ResultCallback resultCallback, ErrorCodes.ErrorCode err) {
        if (resultCallback == null) {
            return;
        }
        resultCallback.onResult(err);
    }

    /**
     * 启动前检查保存路径与参数
     *
     * @return 检查失败时为true
     */
    public final boolean checkBeforeStart(ResultCallback resultCallback) {
        // Returns true after reporting and notifying the callback. A savePath that names an
        // existing directory fails only while useCache is on; a validateParams error also sets
        // hasError so later audio is dropped.
        boolean invalidPath = savePath != null && !savePath.trim().isEmpty() && new File(savePath).isDirectory();
        if (useCache && invalidPath) {
            reportFatal(ErrorCodes.SAVE_AUDIO_PATH_ERROR);
            notifyCallback(resultCallback, ErrorCodes.SAVE_AUDIO_PATH_ERROR);
            return true;
        }
        String errorResult = validateParams();
        if (!errorResult.isEmpty()) {
            hasError = true;
            String errCode = JsonUtil.getJsonString(errorResult, "code");
            ErrorCodes.ErrorCode err = ErrorCodes.of(errCode, JsonUtil.getJsonString(errorResult, "msg"));
            reportFatal(err);
            notifyCallback(resultCallback, err);
            return true;
        }
        return false;
    }

    /**
     * 参数越界告警
     *
     * @param param 参数名
     */
    public final void warnOnlineParam(String param) {
        // Builds PARAM_ERROR with ":param" appended, for example ":scale", and sends it through
        // the online or offline warning path.
        ErrorCodes.ErrorCode err = ErrorCodes.PARAM_ERROR;
        ErrorCodes.ErrorCode e = new ErrorCodes.ErrorCode(err.getCode(), err.getMessage() + ":" + param);
        if (params.online) {
            reportWarningWith(e.getCode(), e);
        } else {
            reportWarning(e.getCode(), e);
        }
    }

    /**
     * 参数越界告警
     *
     * @param param 参数名
     */
    public final void warnParam(String param) {
        // Same as warnOnlineParam but starts from ASR_PARAM_ERROR, which validateParams uses for
        // offline sessions.
        ErrorCodes.ErrorCode err = ErrorCodes.ASR_PARAM_ERROR;
        ErrorCodes.ErrorCode e = new ErrorCodes.ErrorCode(err.getCode(), err.getMessage() + ":" + param);
        if (params.online) {
            reportWarningWith(e.getCode(), e);
        } else {
            reportWarning(e.getCode(), e);
        }
    }


    /**
     * The session itself starts in onStart, once the microphone is running; deliver records
     * whether the start succeeded and stops the recorder if not. onStop then either just clears
     * the flags after a failed start or ends sending and arms the timeout through scheduleTimeout.
     */
    public final void startRecording(Recorder recorder, ResultCallback callback) {
        cancelled = false;
        recorder.start(new Recorder.RecordCallback() {

            public boolean succeeded;

            @Override
            public void onData(byte[] data) {
                LogCleaner.log("Recorder,getData", "length:" + data.length);
                feedAudio(data);
                if (listener != null) {
                    listener.onGetAudio(data);
                    listener.onGetVolume(computeVolume(data));
                }
            }

            @Override
            public void onStart() {
                LogCleaner.log("Recorder,onStart", "");
                if (listener != null) {
                    listener.onStartRecording();
                }
                recordingStarted = true;
                // Starting from onStart ensures no audio is pushed for a session that failed its
                // checks, since deliver stops the recorder on any error.
                startInternal(true, this::deliver);
            }

            private void deliver(ErrorCodes.ErrorCode errorCode) {
                String errCode = errorCode.getCode();
                if (callback != null) {
                    callback.onResult(errorCode);
                }
                succeeded = errCode.equals(ErrorCodes.SUCCESS.getCode());
                if (!succeeded) {
                    recordingStarted = false;
                    stopRecorder();
                }
            }

            @Override
            public void onStop() {
                // Stopping before the socket connects sets a stop flag on the client instead of
                // sending a stop on a closed connection.
                if (onlineClient.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
                    onlineClient.setStopRequested(true);
                }
                LogCleaner.log("Recorder,onStop", "");
                if (!succeeded) {
                    // 启动失败，没有需要结束的评测
                    setRunning(false);
                    recordingStarted = false;
                    return;
                }

                scheduleTimeout();
                recordingStarted = false;
                setRunning(false);
                if (recorder != null) {
                    recorder.release();
                }
            }
        });
    }

    /**
     * Runs as the start callback: on success it reads the whole file and feeds it in 1920-byte
     * frames, then ends the session. A 5000-byte file is read as 1920, 1920 and 1160 bytes, and
     * the last frame is copied into a 1160-byte array so no stale bytes follow.
     */
    private void feedFile(ResultCallback callback, String filePath, ErrorCodes.ErrorCode errorCode) {
        if (!errorCode.equals(ErrorCodes.SUCCESS)) {
            if (callback != null) {
                callback.onResult(errorCode);
            }
            return;
        }
        ErrorCodes.ErrorCode readAudioFailed = params.online
                ? ErrorCodes.READ_AUDIO_ERROR
                : ErrorCodes.ASR_READ_AUDIO_ERROR;
        boolean exists = new File(filePath).exists();
        if (!exists) {
            reportResult(readAudioFailed);
            if (callback != null) {
                callback.onResult(readAudioFailed);
            }
            return;
        }
        byte[] bytes = null;
        boolean ok = false;
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!ok) {
            reportResult(readAudioFailed);
            if (callback != null) {
                callback.onResult(readAudioFailed);
            }
            return;
        }
        int frameSize = 1920;
        byte[] tmp = new byte[frameSize];
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        // An empty file skips feeding and ends the session at once.
        if (bytes.length == 0) {
            finishStop();
            return;
        }
        // 按帧送入音频，最后一帧按实际长度送入
        int size = 0;
        int read;
        while ((read = byteStream.read(tmp, 0, frameSize)) > 0) {
            // Each frame is sent only when the next one arrives, so the one left in pendingAudio
            // after the loop is the last and can be trimmed.
            if (pendingAudio == null) {
                pendingAudio = new byte[frameSize];
            } else {
                feedAudio(pendingAudio);
            }
            System.arraycopy(tmp, 0, pendingAudio, 0, read);
            size = read;
        }
        byte[] lastFrame = new byte[size];
        System.arraycopy(pendingAudio, 0, lastFrame, 0, size);
        feedAudio(lastFrame);
        finishStop();
        pendingAudio = null;
    }

    /**
     * Reports EVAL_TIMEOUT only when a listener exists; timedOut is set either way so a late
     * offline result is dropped.
     */
    private void onTimeout() {
        if (listener != null) {
            reportResult(ErrorCodes.EVAL_TIMEOUT);
        }
        timedOut = true;
    }

    /**
     * 结束送音频，离线模式下同时启动响应超时计时
     */
    public void scheduleTimeout() {
        // Online, this asks the socket to finish sending. Offline it marks stopPending when
        // nothing was sent, posts the timeout (15 seconds becomes 15000 ms), resets the byte count
        // and asks the engine for its result.
        if (params.online) {
            onlineClient.stop(this, this::notifyStopSending);
        } else {
            if (sentBytes == 0) {
                stopPending = true;
            }
            int responseTimeout = params.getResponseTimeout();
            handler.postDelayed(timeoutTask, responseTimeout * 1000L);
            sentBytes = 0;
            stopEngine();
        }
    }

    private void notifyStopSending() {
        listener.onStopSending();
    }

    /**
     * 评测停止
     */
    public void finishStop() {
        // Does nothing unless a session is running. Recorder sessions only stop the recorder,
        // whose onStop calls scheduleTimeout; other sessions call it directly.
        if (!running) {
            return;
        }
        setRunning(false);
        LogCleaner.log("eval.stop", "");
        if (recording) {
            stopRecorder();
        } else {
            scheduleTimeout();
        }
    }


    /**
     * Empty sink so startDefault can pass a non-null callback to startInternal.
     */
    public static void onIgnoredResult(ErrorCodes.ErrorCode errCode) {
    }

    /**
     * 评测音频文件
     *
     * @param filePath 音频文件路径
     */
    public void startWithFile(String filePath) {
        // Same as the two-argument form without a callback.
        startWithFile(filePath, null);
    }

    /**
     * 评测音频文件
     *
     * @param filePath 音频文件路径
     * @param resultCallback 结果回调
     */
    public void startWithFile(String filePath, ResultCallback resultCallback) {
        startInternal(false, errorCode -> feedFile(resultCallback, filePath, errorCode));
    }

    /**
     * 开始评测，音频通过{@code feedAudio}送入
     */
    public void startDefault() {
        // The caller then pushes audio with feedAudio and ends the session with finishStop.
        startWithCallback(SpeechEval::onIgnoredResult);
    }

    /**
     * 使用录音模块开始评测
     *
     * @param recorder 录音模块
     */
    public void startWithRecorder(@NonNull Recorder recorder) {
        startWithRecorder(recorder, null);
    }

    /**
     * Silences every later result, warning and error of the current session.
     */
    public final void setCancelled() {
        cancelled = true;
    }

    /**
     *
     * @param callback 结果回调
     */
    public void startWithCallback(ResultCallback callback) {
        // Starts without a microphone; the caller supplies audio through feedAudio.
        startInternal(false, callback);
    }

    /**
     * @param recorder 录音模块
     * @param callback 启动结果回调
     */
    public void startWithRecorder(@NonNull Recorder recorder, ResultCallback callback) {
        // The mode is checked here so a bad mode is reported before the microphone opens; the full
        // checks and session start run later from the recorder's onStart.
        ErrorCodes.ErrorCode err = checkMode();
        if (err != null) {
            notifyCallback(callback, err);
            return;
        }
        recording = true;
        this.recorder = recorder;
        startRecording(recorder, callback);
    }

    /**
     * errorReported is cleared before checkMode so its error is delivered. A second start while
     * running returns without calling the callback. Per-session flags are reset, and a fresh UUID
     * becomes the online session id until the server sends its own.
     */
    public final void startInternal(boolean useMic, ResultCallback callback) {
        errorReported = false;
        ErrorCodes.ErrorCode err = checkMode();
        if (err != null) {
            reportResult(err);
            callback.onResult(err);
            return;
        }
        if (running) {
            LogCleaner.log("eval.start", "startCalled,return...");
            return;
        }
        setRunning(true);
        LogCleaner.log("eval.start", "");
        recording = useMic;
        sessionId = UUID.randomUUID().toString();
        fileOpen = false;
        stopRequested = false;
        cancelled = false;
        timedOut = false;
        hasError = false;
        if (params.online) {
            startOnline(callback);
        } else {
            startOffline(callback);
        }
    }

    /**
     * @param isRunning 是否有评测任务正在进行
     */
    public void setRunning(boolean isRunning) {
        // Writes the static flag, so it affects every SDK instance in the process.
        running = isRunning;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Resets the socket client online or finishes the engine session offline, clearing sessionId
     * first.
     */
    public void prepare() {
        sessionId = "";
        if (params.online) {
            onlineClient.reset();
        } else {
            offlineEngine.finish(this, params.langType, params.sampleRate);
        }
    }

    /**
     * 计算16bit小端序pcm数据的音量
     * @param data 音频数据
     * @return 音量分贝数
     */
    public final double computeVolume(byte[] data) {
        // Reads little-endian 16-bit samples as unsigned values and folds negatives with 0xFFFF -
        // s, so 0xFFFF (-1) gives 0 and 0x8000 gives 32767. The mean amplitude becomes 10·log10(1
        // + mean): a mean of 99 gives 20. Empty data yields NaN.
        int length = data.length;
        double amplitudeSum = 0;
        for (int i = 0; i < length; i += 2) {
            int sample = ((data[i] & 0xFF) | (((data[i + 1] & 0xFF) << 8)));
            if (sample >= 0x8000) {
                sample = 0xFFFF - sample;
            }
            amplitudeSum += Math.abs(sample);
        }
        double averageAmplitude = amplitudeSum / (length / 2);
        return Math.log10(1 + averageAmplitude) * 10;
    }


    /**
     * 送入音频数据
     * @param payload 音频数据，wav头会被去掉
     */
    public void feedAudio(byte[] payload) {
        // Audio is dropped after a failed parameter check. A WAV header is stripped from every
        // chunk, and a chunk that is empty after stripping is ignored.
        if (hasError) {
            return;
        }
        LogCleaner.log("feed", "length:" + payload.length);
        payload = WavFileUtil.stripWavHeader(payload);
        if (payload.length == 0) {
            return;
        }
        if (params.online) {
            onlineClient.pushAudio(this, payload, useCache);
        } else {
            handleOfflineData(payload);
        }
    }


    /**
     * 创建录音实例，没有录音权限时报错
     *
     * @return 录音实例
     */
    public Recorder createRecorder() {
        // A missing microphone permission is reported, but the recorder is still created and
        // returned.
        boolean permissionDenied = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED;
        if (permissionDenied) {
            reportResult(ErrorCodes.NO_RECORD_PERMISSION);
        }
        recorder = new Recorder(context);
        return recorder;
    }

    /**
     * Online ids come from this object, while offline ids come from the engine's task id, so both
     * log and listener calls follow the active mode.
     */
    public final String getSessionId() {
        // 在线与离线获取sessionID的方法不同
        if (params.isOnline()) {
            return sessionId;
        }
        return offlineEngine.getTaskId();
    }

    public final String getModeName() {
        return params.getMode().toString();
    }

    /**
     * Runs the shared path and parameter checks, then lets the socket client open the session and
     * answer the callback.
     */
    public final void startOnline(ResultCallback resultCallback) {
        if (checkBeforeStart(resultCallback)) return;
        onlineClient.start(this, context, resultCallback);
    }

    /**
     * 初始化离线模型
     *
     * @param mediaPath 模型所在目录
     * @param langType  评测语言类型
     */
    public final String initModel(Context context, String mediaPath, LangType langType, String authCode) {
        // Passes the configured sample rate and auth code to the engine; the returned JSON is
        // decoded by initOffline.
        return offlineEngine.initModel(this, context, mediaPath, langType, params.sampleRate, authCode);
    }
    /**
     * 本地处理音频
     * @param data 音频数据的字节流
     * @return 内核返回的结果
     */
    public final String processAudio(byte[] data) {
       // The engine calls back when the audio is too long (abort, cancel timeouts and stop the
       // recorder), when data arrives before start, and with bytes to write into the PCM cache.
       return offlineEngine.setData( this, data,  params.langType, params.sampleRate, params.getMode(), useCache, new JNIImpl.SetDataListener() {
            @Override
            public void audioTooLong() {
                markAborted();
                cancelTimeouts();
                stopRecorder();
            }

            @Override
            public void invokeOrderError() {
                if (!recording) {
                    ErrorCodes.ErrorCode err = ErrorCodes.CALL_ORDER_ERROR;
                    String errMsg = err.getMessage();
                    reportFatal(ErrorCodes.of(err.getCode(), errMsg + ":setData\u524d\u672a\u8c03\u7528start"));
                }
                cancelTimeouts();
            }

            @Override
            public void saveAudio(byte[] audios) {
                appendToRecordFile(audios);
            }
        });
    }

    /**
     * 启动离线评测会话
     * @return 内核返回的结果
     */
    public final String buildInitJson() {
        // openRecordFile is passed as a callback, so the engine decides when the PCM cache file is
        // created for this session.
        return offlineEngine.start(this, context, authToken, params.langType, params.getMode(), params.looseness, params.scale, params.sampleRate, params.getRefText(), params.getRatioStr(), useCache, this::openRecordFile);
    }

}
