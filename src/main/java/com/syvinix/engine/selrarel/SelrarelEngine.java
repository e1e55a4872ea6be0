/*
 * Runs speech evaluation through the SpeechEval online SDK and adapts it to the RecordEngineImp
 * contract. Construction starts a single-thread executor that gives the SDK its own Looper,
 * creates and configures it, and marks the engine ready once authentication returns "00000". The
 * start methods build a JSON parameter object and start either live capture or evaluation of the
 * text passed as phonetic. SDK and recorder callbacks then write the returned audio to a WAV file
 * and report volume, results or errors to the RecordCallback. mState moves from -1 during init, to
 * 0 when idle, 1 while recording and 2 after a user stop, and returns to 0 on every result, error
 * or cancel.
 */
package com.syvinix.engine.selrarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.engine.RecordCallback;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;
import com.syvinix.engine.chivox.ChivoxRecorder;
import com.syvinix.utils.DataConversionUtils;
import com.syvinix.utils.CLogger;
import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智言 在线引擎
 */
public class SelrarelEngine extends RecordEngineImp {

    private String mEndReason;   //  录音结束原因
    /**
     * Open WAV file for the current take; it is opened in onStartRecording and closed and nulled
     * by fclose.
     */
    private RandomAccessFile mRecordfile = null;
    /**
     * Gate for fsaveData; it is true only between faddWavheader succeeding and the next fclose, so
     * audio arriving after a stop is dropped.
     */
    private boolean mIsWriteData = false;
    private SpeechEval mEval; //  在线评测  引擎
    /**
     * True while an init is running on the executor thread; it keeps initEngine from starting a
     * second one and is cleared on success, failure or destroy.
     */
    private boolean mIsAuthing;
    /**
     * Outcome of SpeechEval.create as stored by its status callback; startRecord(String, …)
     * refuses to start while it is false and reports the stored code and message instead.
     */
    private boolean mSpeechEvalInitStatus;
    private int mSpeechEvalInitCode;
    private String mSpeechEvalInitMessage;
    /**
     * Set after the first successful init call; isReady returns it, and it keeps onPrepared from
     * firing again on a later load.
     */
    private Boolean mInitSingEngine = false;
    private static final boolean RECORDER_SELF = false;
    private ChivoxRecorder mRecorder;
    /**
     * Volatile because it is written on the executor thread and read by destroy on the caller's
     * thread.
     */
    private volatile Looper mLooper;
    /**
     * Wall-clock millis when initEngine began, used to report how long preparation took.
     */
    private long initStartTime;

    /**
     * Receives PCM chunks from an external ChivoxRecorder, when one is set, and drives the SDK
     * from them instead of the SDK's own recorder.
     */
    private ChivoxRecorder.Callback mRecorderCB = new ChivoxRecorder.Callback() {
        @Override
        public void onData(byte[] b, int v) {
            // Each chunk is passed straight to the SDK for streaming; if mEval is not yet created
            // the chunk is dropped.
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  feed(): ------------> " + b.length);
            if (mEval != null) {
                mEval.feedAudio(b);
            }
        }

        @Override
        public void onError(String message) {
            //录音异常
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  onError: ------------> " + message);
            // A capture failure ends the take: it is reported as 1000007, the file path and
            // phonetic are cleared so no stale path is reported later, and the engine returns to
            // idle.
            wrapError(message, 1000007);
            mRecordFilePath = null;
            mPhonetic = "";
            cancelTimeoutRunnable();
            mState = 0;
        }

        @Override
        public void onStarted() {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  start(): ------------> ");
            if (null != mCallback) {
                mCallback.onStartRecord();
            }
        }

        @Override
        public void onStopped() {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  stop(): ------------> ");
            // finishStop tells the SDK no more audio will follow, so it can produce a result;
            // onStartEvaluate is then raised with the path and VAD flag kept by the base class.
            if (mEval != null) {
                mEval.finishStop();
            }
            if (null != mCallback) {
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }
    };
    private SpeechEval.EvalListener mResultListener = new SpeechEval.EvalListener() {

        @Override
        public void onError(String taskId, String code, String msg) {
            CLogger.i("SpeechEngine", engineType() + ":=====onError======taskId:" + taskId + "==code:" + code + "  msg:" + msg);
            fclose();
            wrapError(msg, DataConversionUtils.parseInt(code));
            if (mRecorder != null && mRecorder.isRunning()) {
                mRecorder.stop();
            }
            cancelTimeoutRunnable();
            mState = 0;
        }

        @Override
        public void onGetAudio(byte[] b) {
            // 音频
            CLogger.i("SpeechEngine", engineType() + ":=====onGetAudio========b:" + b.length);
            // Audio echoed by the SDK is appended to the WAV file only while a take is open; see
            // fsaveData.
            fsaveData(b);
        }

        @Override
        public void onGetVolume(double v) {
            CLogger.i("SpeechEngine", engineType() + ":======onGetVolume========v:" + v);
            // 音量回调
            if (null != mCallback) {
                // The SDK volume is a double and the cast truncates it, so 42.9 is reported as 42.
                mCallback.onVolume((int) v);
            }
        }

        @Override
        public void onResult(String s) {
            CLogger.i("SpeechEngine", engineType() + ":--onResult-engine result--s------> " + s);
            // Parses the raw SDK JSON using the question type and sentence list held by the base
            // class from the last startRecord.
            RecordResult result = SelrarelJsonParser.parse(true, s, mType, mSentenceArray, engineType());
            CLogger.i("SpeechEngine", engineType() + ":--onResult-engine result--r------> " + CommonJsonBuilder.toJson(result));
            // The recorder is stopped and the WAV file finalised because a result can arrive while
            // it is still capturing.
            fclose();
            if (mRecorder != null && mRecorder.isRunning()) {
                mRecorder.stop();
            }

            if (null != mCallback) {
                // mEndReason is null until stopRecord sets it to UserAction; each result clears
                // it, so a later take that ends by itself is not reported as stopped by the user.
                mCallback.onResult(result, mRecordFilePath, mEndReason, "", mType);
            }
            mEndReason = null;
            cancelTimeoutRunnable();
            mState = 0;
        }

        @Override
        public void onStartRecording() {
            //评测状态变更回调
            CLogger.i("SpeechEngine", engineType() + ":=====onStartRecording========");
            // Capture has begun, so the WAV file is opened here; audio received before this point
            // is not saved.
            if (null != mCallback) {
                mCallback.onStartRecord();
            }
            faddWavheader();
        }

        @Override
        public void onStopSending() {
            CLogger.i("SpeechEngine", engineType() + ":=====onStopSending========");
            //评测状态变更回调
            if (null != mCallback) {
                // Sending has stopped, so the caller is told that evaluation of the take is under
                // way.
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }

        @Override
        public void onWarning(String taskId, String code, String msg) {
            CLogger.i("SpeechEngine", engineType() + ":======onWarning======taskId:" + taskId + "==code:" + code + "  msg:" + msg);
            if (null != mCallback) {
                // Warnings do not end the take; they are forwarded with engine flag 4 and the
                // SDK's string code.
                mCallback.onWarning(engineFlag(), code, msg);
            }
        }

        @Override
        public void onWsStart(String taskId) {
            //评测服务器连接回调
            CLogger.i("SpeechEngine", engineType() + ":---onWsStart --taskId------> " + taskId);
        }
    };

    public SelrarelEngine(Context context, String key, String appId, String appKey, boolean online, RecordCallback cb) {
        // Builds the engine without a type or environment, so engineType falls back to its
        // default.
        super(context, key, cb);
        init(context, appId, appKey);
    }

    public SelrarelEngine(Context context, String key, String appId, String appKey, boolean online,
                        RecordEngineFactory.RecordEngineType type, boolean productEnv, RecordCallback cb) {
        super(context, key, type, productEnv, cb);
        CLogger.e("SpeechEngine", "========智言在线引擎========" + hashCode());
        // Init starts here, so readiness is reported asynchronously through onPrepared or an
        // error.
        init(context, appId, appKey);
    }

    private void faddWavheader() {
        // No file is opened when the base class holds no record path, and then fsaveData writes
        // nothing.
        if (mRecordFilePath != null) {
            try {
                // PcmToWav.fopen returns the file that later chunks are written to; on IOException
                // the flag stays false and the take is evaluated without being saved.
                mRecordfile = PcmToWav.fopen(mRecordFilePath);
                mIsWriteData = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void fsaveData(byte[] data) {
        try {
            // Both checks are needed: the file may be null after an open failure, and the flag is
            // cleared first in fclose.
            if (mRecordfile != null && mIsWriteData) {
                PcmToWav.fwrite(mRecordfile, data);
            }
        } catch (IOException e) {
            CLogger.i("SpeechEngine", engineType() + ":=====onGetAudio========ERROR:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 录音结束生成的wav头文件
     */
    private void fclose() {
        // The flag is cleared before the close so that a chunk arriving in between is not written
        // to a closing file.
        mIsWriteData = false;
        try {
            PcmToWav.fclose(mRecordfile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The file is nulled even when the close throws, so the next take always opens a fresh
            // file.
            mRecordfile = null;
        }
    }

    @Override
    public int engineFlag() {
        // Numeric engine id passed to standardErr and onWarning.
        return 4;
    }

    @Override
    public String engineName() {
        return "selrarel";
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        // Engines built without a type report kSelrarelSound.
        return null == mEngineType ? RecordEngineFactory.RecordEngineType.kSelrarelSound : mEngineType;
    }

    @Override
    public void destroy() {
        CLogger.i("recorder", "=========智言在线，destroy，" + hashCode());
        // Clears the ready and init-running flags so isReady returns false and a later init is not
        // blocked.
        mInitSingEngine = false;
        mIsAuthing = false;
        if (mEval != null) {
            mEval.prepare();
        }
        if (mLooper != null) {
            // quitSafely makes the Looper.loop call in initEngine return, so the executor thread
            // can finish.
            mLooper.quitSafely();
        }
    }

    @Override
    public void cancelRecord() {
        CLogger.e("SpeechEngine", engineType() + ":=cancel()===============");
        if (mRecorder != null) {
            // Cancel stops capture and the SDK without finishStop, and onResult still closes the
            // WAV file and resets the state to 0.
            mRecorder.stop();
        }
        if (mEval != null) {
            mEval.stop();
        }
        fclose();
        mState = 0;
    }

    /**
     * 停止录音
     */
    @Override
    public void stopRecord(Handler h) {
        // The base class runs its own stop handling first; after that the WAV file is closed
        // before finishStop, so audio echoed during final processing is not saved.
        super.stopRecord(h);
        CLogger.e("SpeechEngine", engineType() + ":=stopRecord========h=======");

        fclose();
        if (mRecorder != null) {
            mRecorder.stop();
        }
        if (mEval != null) {
            mEval.finishStop();
        }
        // Only an active take moves to state 2; a stop while idle or initialising leaves mState as
        // it is.
        if (mState == 1) {
            mState = 2;
        }
        // Marks the coming result as a user stop; onResult reports it and then clears it.
        mEndReason = "UserAction";
    }

    @Override
    public void setConnectTimeout(long timeout) {
        if (mEval != null) {
            // The long timeout is converted to int with 5 as the second argument, and values below
            // 5 are raised to 5, so 3 becomes 5 while 20 stays 20.
            int t = DataConversionUtils.convertToInt(timeout, 5);
            CLogger.i("SpeechEngine", engineType() + "_connect_time:========" + t);
            mEval.setConnectTimeout(t >= 5 ? t : 5);
        }
    }

    @Override
    public void setResponseTimeout(long timeout) {
        if (mEval != null) {
            // Same conversion and minimum of 5 as for the connect timeout.
            int t = DataConversionUtils.convertToInt(timeout, 5);
            CLogger.i("SpeechEngine", engineType() + "_response_time:========" + t);
            mEval.setResponseTimeout(t >= 5 ? t : 5);
        }
    }

    private void init(Context context, String appId, String appKey) {
        // State -1 marks init in progress until loadEngine succeeds and sets it to 0.
        mState = -1; //初始化
        offlineEngine = false;
        initEngine(context, appId, appKey);
    }

    private void loadEngine(String appId, String appKey) {
        CLogger.i("SpeechEngine", " loadEngine====selrarel---online=====MUID:" + mUid + " version:1.2.2.10");
        // Authenticates with the app credentials and the user id held by the base class; the call
        // returns a code object instead of using the listener.
        ErrorCodes.ErrorCode result = mEval.init(appId, appKey, mUid);
        String code = result.getCode();
        if ("00000".equals(code)) {
            // onPrepared reports the time since initEngine began, so a load finishing 320 ms after
            // that reports 320.
            if (null != mCallback && !mInitSingEngine) {
                long endTime = System.currentTimeMillis();
                mCallback.onPrepared(engineType(), endTime - initStartTime);
            }
            mIsAuthing = false;
            mInitSingEngine = true;
            mState = 0;
        } else {
            mIsAuthing = false;
            String error = result.getMessage();
            System.out.println("模型加载失败," + error);
            // On failure mState stays -1 and mInitSingEngine stays false, so isReady keeps
            // returning false.
            wrapError(error, DataConversionUtils.parseInt(code));
        }
    }

    /**
     * 初始化引擎
     */
    private void initEngine(Context context, String appId, String appKey) {
        // A second call while an init is running is ignored and does not queue another one.
        if (mIsAuthing) {
            return;
        }
        mIsAuthing = true;
        initStartTime = System.currentTimeMillis();
        ExecutorService mSoundEngineExecutor = Executors.newSingleThreadExecutor();
        mSoundEngineExecutor.execute(() -> {
            // This executor thread gets its own Looper because the SDK is created and called back
            // on it; Looper.loop() below blocks, so the thread stays alive for the engine's
            // lifetime, until destroy quits the Looper.
            Looper.prepare();
            mLooper = Looper.myLooper();
            // The production or test environment flag is a static SDK setting, so it is set before
            // create and applies to any SpeechEval created afterwards.
            SpeechEval.Params.productionEnvironment = mProductEnv;
            mEval = SpeechEval.create(context, (status, errorMsg) -> {
                CLogger.i("SpeechEngine", engineType() + ":initEngine====1===code:" + status + " msg:" + errorMsg);
                mSpeechEvalInitStatus = "00000".equals(status);
                mSpeechEvalInitCode = DataConversionUtils.convertToInt(status, 0);
                mSpeechEvalInitMessage = errorMsg;
            });
            CLogger.i("SpeechEngine", engineType() + ":=initEngine====2==success:" + mSpeechEvalInitStatus);
            // Configuration and authentication run only if create reported "00000"; otherwise the
            // stored code and message are reported and the engine stays not ready.
            if (mSpeechEvalInitStatus) {
                CLogger.i("SpeechEngine", engineType() + ":initEngine=====3==success:");
                mEval.setListener(mResultListener);
                mEval.setLangType(SpeechEval.LangType.enUS);
                // The SDK is set to 16000 Hz, US English, a score scale of 100 and 15 s timeouts;
                // setConnectTimeout and setResponseTimeout can change the timeouts later.
                mEval.setSampleRate(16000);
                mEval.setConnectTimeout(15);
                mEval.setResponseTimeout(15);
                mEval.setScale(100);
                mEval.setOnline(true);
                loadEngine(appId, appKey);
            } else {
                CLogger.i("SpeechEngine", engineType() + "initEngine:=====4:");
                mIsAuthing = false;
                wrapError(mSpeechEvalInitMessage, mSpeechEvalInitCode);
            }
            Looper.loop();
        });
        // shutdown lets the running task go on and refuses new tasks, so the thread ends once the
        // Looper is quit.
        mSoundEngineExecutor.shutdown();
    }

    @Override
    public void startRecord(String refText, String phonetic, float adjust, float scale, int category, int startType) {
        CLogger.i("SpeechEngine", engineType() + "：=====startRecord========content:" + refText + " adjust:" + adjust + " scale:" + scale);
        // Before any take, a failed SDK create is reported again with its stored code and message.
        if (!mSpeechEvalInitStatus) {
            wrapError(mSpeechEvalInitMessage, mSpeechEvalInitCode);
            return;
        }
        // checkSanity in the base class decides whether the reference text can be used; if it
        // returns false nothing starts and mState is unchanged.
        if (checkSanity(refText)) {
            mState = 1;
            // The base class keeps the original text and settings, which onResult later uses to
            // parse, and only the copy sent to the SDK has invalid characters removed.
            super.startRecord(refText, phonetic, adjust, scale, category, startType);
            refText = DataConversionUtils.removeInvalidChar(refText);
            startString(false, refText, category, phonetic, adjust, scale);
        }
    }

    @Override
    public void startRecord(List<String> refTexts, List<String> alternate0txt, String phonetic, float adjust, float scale, int category, int startType) {
        CLogger.e("SpeechEngine", engineType() + "===startRecord======智言==key=========chivoxType:" + category);
        // This overload has no init-status check and relies on checkSanity and on mEval having
        // been created.
        if (checkSanity(refTexts)) {
            mState = 1;
            super.startRecord(refTexts, alternate0txt, phonetic, adjust, scale, category, startType);

            List<String> texts = new ArrayList<>();
            for (String s : refTexts) {
                texts.add(DataConversionUtils.removeInvalidChar(s));
            }
            // A live take (onlyCalc false) with no distractor list; the cleaned texts become the
            // answer array.
            startArray(false, texts, alternate0txt, null, category, phonetic, adjust, scale);
        }
    }

    @Override
    public void startRecord(List<String> refTexts, List<String> alternate0txt, List<String> answersList, String phonetic, float adjust, float scale, int category, int startType) {
        // The base class is given the answer list first; the second super call with the shorter
        // signature follows once checkSanity passes.
        super.startRecord(refTexts, alternate0txt, answersList, phonetic, adjust, scale, category, startType);
        CLogger.e("SpeechEngine", engineType() + "===startRecord======智言==key==unkey=======chivoxType:" + category);
        if (checkSanity(refTexts)) {
            mState = 1;
            super.startRecord(refTexts, alternate0txt, phonetic, adjust, scale, category, startType);

            List<String> texts = new ArrayList<>();
            for (String s : refTexts) {
                texts.add(DataConversionUtils.removeInvalidChar(s));
            }
            startArray(false, texts, alternate0txt, answersList, category, phonetic, adjust, scale);
        }
    }

    /**
     * 在线-智言
     *
     * @param onlyCalc       是否仅计算
     * @param answer         标准答案
     * @param category       题型
     * @param phonetic       音标配置
     * @param adjust         评测宽松档
     * @param scale          满分 默认 100
     */

    private void startString(boolean onlyCalc,
                             String answer,
                             int category,
                             String phonetic,
                             float adjust, float scale) {
        // convertScoreAdjust maps the adjust value to the SDK's looseness level, and getSimpleMode
        // picks the SDK mode from the question category.
        int scoreAdjust = SelrarelJsonParser.convertScoreAdjust(adjust);
        CLogger.i("SpeechEngine", engineType() + ":======在线=======refText:" + answer + " scoreAdjust:" + scoreAdjust);
        try {
            JSONObject param = new JSONObject();
            SpeechEval.Mode mode = SelrarelJsonParser.getSimpleMode(category);
            CLogger.i("SpeechEngine", engineType() + ":简单题型当前使用的模式======：" + mode);
            // Simple questions send only mode and refText, for example {"mode": …, "refText":
            // "hello world"}.
            param.put("mode", mode);
            param.put("refText", answer);
            mEval.setParamsJson(param);
            mEval.setLooseness(scoreAdjust);
            // Caching is turned off for every take.
            mEval.setCacheEnabled(false);
            if (mRecorder != null) {
                CLogger.i("SpeechEngine", engineType() + ":======在线=业务实现录音======:start()");
                // With onlyCalc the text in phonetic is scored by startWithFile and nothing is
                // recorded.
                if (onlyCalc) {
                    mEval.startWithFile(phonetic);
                } else {
                    mEval.startDefault();
                    mRecorder.start(mEval, phonetic, mRecorderCB);
                }
            } else {
                CLogger.i("SpeechEngine", engineType() + ":======在线=sdk实现录音======:start()");
                if (onlyCalc) {
                    // Without an external recorder, a live take uses a recorder created by the
                    // SDK, and audio then arrives through onGetAudio.
                    mEval.startWithFile(phonetic);
                } else {
                    Recorder recorder = mEval.createRecorder();
                    mEval.startWithRecorder(recorder);
                }
            }
        } catch (Exception e) {
            // Any exception, including from a null mEval, is only printed, so no error callback
            // fires and mState stays at the value the caller set.
            e.printStackTrace();
        }
    }

    @Override
    public void startRecordFile(String filepath, String refText, float adjust, float scale, int category, int startType) {
        CLogger.i("SpeechEngine", engineType() + ":===========startRecordFile===========content:" + filepath);
        // Evaluating an existing file is not supported; every call reports code 1000010 and
        // nothing starts.
        wrapError("评测不支持", 1000010);
    }

    @Override
    public boolean isRecording() {
        // With an external recorder its running flag decides; otherwise only state 1 counts, so
        // state 2 after a user stop reports false.
        if (mRecorder != null) {
            return mRecorder.isRunning();
        }

        return mState == 1;
    }

    @Override
    public boolean isReady() {
        return mInitSingEngine;
    }

    @Override
    public void uploadOfflineRecords() {
        super.uploadOfflineRecords();
    }

    @Override
    public void uploadPcmAndEvaluate(List<String> answers, List<String> keywords, List<String> unKeys, String audioPath, int type, float scoreAdjust, float scale) {
        // 高阶题型 简单题型校验 为数组 上传的是answer
        if (isMultiAnswer(type)) {
            if (checkSanity(answers)) {
                mState = 1;
                // Start type 6 marks an evaluation of uploaded text rather than live recording;
                // audioPath is passed on as the phonetic argument.
                super.startRecord(answers, keywords, audioPath, scoreAdjust, scale, type, 6);
                List<String> texts = new ArrayList<>();
                for (String s : answers) {
                    texts.add(DataConversionUtils.removeInvalidChar(s));
                }
                startArray(true, texts, keywords, unKeys, type, audioPath, scoreAdjust, scale);
            }
        } else { // 简单题型校验 为 String 直接取集合的0 元素
            String singleTarget = answers.get(0);
            if (checkSanity(singleTarget)) {
                mState = 1;
                super.startRecord(singleTarget, audioPath, scoreAdjust, scale, type, 6);
                singleTarget = DataConversionUtils.removeInvalidChar(singleTarget);
                startString(true, singleTarget, type, audioPath, scoreAdjust, scale);
            }
        }
    }

    /**
     * Categories 5, 6 and 7 are the ones sent as answer arrays; every other value is treated as a
     * single-text question.
     */
    public boolean isMultiAnswer(int category) {
        switch (category) {
            case 5:
            case 6:
            case 7:
                return true;
        }
        return false;
    }

    /**
     * 高级题型
     *
     * @param onlyCalc 是否仅计算
     * @param answers  标准答案
     * @param keywords 关键词
     * @param unKeys   干扰项
     * @param category 题型
     * @param phonetic 音标配置
     * @param adjust   评测宽松档
     * @param scale    满分 默认 100
     */
    private void startArray(boolean onlyCalc,
                            List<String> answers,
                            List<String> keywords,
                            List<String> unKeys,
                            int category,
                            String phonetic,
                            float adjust, float scale) {
        int scoreAdjust = SelrarelJsonParser.convertScoreAdjust(adjust);
        try {
            JSONObject params = new JSONObject();
            JSONArray answerParams = new JSONArray();
            SpeechEval.Mode mode = SelrarelJsonParser.getOpenMode(category);
            CLogger.i("SpeechEngine", engineType() + ":高阶题型当前使用的模式======：" + mode);
            params.put("mode", mode);
            // The answer array and the placeholder stem are added only when answers is non-empty;
            // otherwise only the mode and any keyword fields are sent.
            if (answers != null && answers.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String answer : answers) {
                    JSONObject answerParam = new JSONObject();
                    answerParam.put("text", answer);
                    sb.append(answer);
                    sb.append(". ");
                    answerParams.put(answerParam);
                }
                params.put("answer", answerParams);

                JSONObject stemObj = new JSONObject();
                stemObj.put("para", "no data");
                stemObj.put("question", "no data");
                params.put("stem", stemObj);
            }
            // Only category 5 carries keywords; the keyword array is always added for it, even
            // when empty, while distractor is added only when unKeys has entries.
            if (category == 5) {  // 关键词
                JSONArray keyParam = new JSONArray();
                if (keywords != null && keywords.size() > 0) {
                    for (String keyword : keywords) {
                        JSONObject k = new JSONObject();
                        k.put("text", keyword);
                        keyParam.put(k);
                    }
                }
                params.put("keyword", keyParam);
                if (unKeys != null && unKeys.size() > 0) {
                    JSONArray keyParams = new JSONArray();
                    for (String unKey : unKeys) {
                        JSONObject k = new JSONObject();
                        k.put("text", unKey);
                        keyParams.put(k);
                    }
                    params.put("distractor", keyParams);
                }
            }
            mEval.setParamsJson(params);
            mEval.setLooseness(scoreAdjust);
            mEval.setCacheEnabled(false);
            if (null != mRecorder) {
                CLogger.i("SpeechEngine", engineType() + ":======在线=业务实现录音======:start()参数：" + params);
                // With onlyCalc the SDK scores the text passed as phonetic through startWithFile
                // and nothing is recorded, the same as in startString.
                if (onlyCalc) {
                    mEval.startWithFile(phonetic);
                } else {
                    mEval.startDefault();
                    mRecorder.start(mEval, phonetic, mRecorderCB);
                }
            } else {
                CLogger.i("SpeechEngine", engineType() + ":======在线=sdk实现录音======:start(): 参数：" + params);
                if (onlyCalc) {
                    mEval.startWithFile(phonetic);
                } else {
                    Recorder recorder = mEval.createRecorder();
                    mEval.startWithRecorder(recorder);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here, unlike startString, so any other exception
            // reaches the caller.
            e.printStackTrace();
        }
    }

    private void wrapError(String error, int errCode) {
        // standardErr builds the error text from engine flag 4, the numeric code and the message,
        // and the base class delivers it with the same code.
        reportError(SelrarelJsonParser.standardErr(engineFlag(), errCode, error), errCode);
    }


}
