/*
 * Runs offline speech evaluation on the SpeechEval SDK and then sends each take's files to
 * storage. Construction starts the SDK on a dedicated looper thread and, once it authorises, loads
 * the model and reports onPrepared. A take starts in startRecord. SDK callbacks stream audio into
 * a wav file, and the final result is parsed into a RecordResult, saved as JSON next to the wav
 * and handed to the callback. Each result then enters an upload queue, where a single worker
 * converts wavs to mp3 one at a time and uploads run strictly head-first. mState is -1 until the
 * model loads, 1 during a take, 2 after a stop request and 0 when idle.
 */
package com.syvinix.engine.selrarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syvinix.convert.JNIConvertUtil;
import com.syvinix.dataparser.json.CommonJsonBuilder;
import com.syvinix.engine.RecordCallback;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;
import com.syvinix.engine.RecordUploader;
import com.syvinix.engine.chivox.ChivoxRecorder;
import com.syvinix.engine.singsound.SSoundOfflineEngine;
import com.syvinix.http.okgoclient.interfaces.OSSFileUploadCallback;
import com.syvinix.utils.DataConversionUtils;
import com.syvinix.utils.FileUtils;
import com.syvinix.utils.CLogger;
import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.SpeechEval;
import com.selrarel.speech_eval_sdk.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fields such as mState, mCallback, mRecordFilePath, mUid, mProductEnv and mVad are not declared
 * here, so they come from RecordEngineImp, which this engine shares with the other engine types.
 */
public class SelrarelOfflineEngine extends RecordEngineImp {

    /**
     * Set true only when loadEngine succeeds and cleared by destroy; isReady returns it directly.
     */
    private Boolean mInitSingEngine = false;
    private static final boolean RECORDER_SELF = false;
    /**
     * Status code and message from the SDK create callback; startRecord reports them again when a
     * take is attempted after a failed init.
     */
    private int mSpeechEvalInitCode;
    private String mSpeechEvalInitMessage;
    private SpeechEval mEval;
    /**
     * Gates startRecord: when false, no take starts and the stored init error is reported instead.
     */
    private boolean mSpeechEvalInitStatus;
    /**
     * When non-null, startString feeds audio from this recorder through mRecorderCB; when null,
     * the SDK's own Recorder is used.
     */
    private ChivoxRecorder mRecorder;
    /**
     * Volatile because the init thread writes it and destroy, called from another thread, reads it
     * to quit the loop.
     */
    private volatile Looper mLooper;
    /**
     * Open wav handle, valid from onStartRecording until fclose; audio chunks are written only
     * while it is non-null.
     */
    private RandomAccessFile mRecordfile = null;
    private boolean mIsWriteData;
    private long initStartTime;
    private String mEndReason;
    /**
     * Prevents a second initEngine from starting another init thread; cleared when init fails,
     * when loading ends either way, and on destroy.
     */
    private boolean mIsAuthing;

    /**
     * Both constructors end in init, so the SDK starts loading as soon as the engine is built.
     */
    public SelrarelOfflineEngine(Context context, String unionId, boolean onlineSetting, RecordCallback callback) {
        super(context, unionId, callback);
        init(context);
    }

    public SelrarelOfflineEngine(Context context, String unionId, boolean onlineSetting, RecordEngineFactory.RecordEngineType engineType, boolean isApp, RecordCallback callback) {
        super(context, unionId, engineType, isApp, callback);
        CLogger.e("SpeechEngine", "========智言离线引擎========" + this.hashCode());
        init(context);
    }

    /**
     * mState stays -1 until loadEngine succeeds and sets it to 0, so the engine is not idle before
     * the model is loaded.
     */
    private void init(Context context) {
        CLogger.i("SpeechEngine", engineType() + ":=====================INIT======");
        mState = -1;
        offlineEngine = true;
        initEngine(context);
    }

    /**
     * Registered on the SDK only after create reports success; its callbacks finalise the wav,
     * forward progress and drive result handling.
     */
    private SpeechEval.EvalListener mResultListener = new SpeechEval.EvalListener() {
        @Override
        public void onError(String taskId, String code, String msg) {
            CLogger.i("SpeechEngine", engineType() + ":" + "=====onError======taskId:" + taskId + "==code:" + code + "  msg:" + msg);
            // The wav is closed before the error is reported; a non-numeric code string becomes 0
            // through convertToInt's default.
            fclose();
            wrapError(msg, DataConversionUtils.convertToInt(code, 0));
            if (mRecorder != null && mRecorder.isRunning()) {
                mRecorder.stop();
            }
            cancelTimeoutRunnable();
            // Returning to 0 lets the next startRecord begin a new take after a failure.
            mState = 0;
        }

        @Override
        public void onGetAudio(byte[] bytes) {
            CLogger.i("SpeechEngine", engineType() + ":=====onGetAudio========b:" + bytes.length);
            // Chunks that arrive before the file is opened, or after fclose, are dropped by
            // fsaveData.
            fsaveData(bytes);
        }

        @Override
        public void onGetVolume(double vol) {
            CLogger.i("SpeechEngine", engineType() + ":" + "======onGetVolume========v:" + vol);
            if (mCallback != null) {
                // The volume is truncated toward zero, e.g. 42.7 is reported as 42.
                mCallback.onVolume((int) vol);
            }
        }

        @Override
        public void onResult(String s) {
            CLogger.i("SpeechEngine", engineType() + ":" + "--onResult-engine result--s------> " + s);
            // The parser receives the current type and sentence array so the SDK JSON maps onto
            // the shared RecordResult shape.
            RecordResult result = SelrarelJsonParser.parse(false, s, mType, mSentenceArray, engineType());
            CLogger.i("SpeechEngine", engineType() + ":" + "--onResult-engine result--r------> " + CommonJsonBuilder.toJson(result));
            //结果json存储到录音文件同目录
            String resultFilePath = mRecordFilePath.substring(0, mRecordFilePath.lastIndexOf("/") + 1) + getUploadFileName(result.id) + ".json";
            // Example: with mRecordFilePath /a/b/r.wav, engineFlag 4, mUid u1 and result id r9,
            // the JSON goes to /a/b/4_u1_r9.json.
            FileUtils.writeFile(resultFilePath, s);
            result.offlineResultPath = resultFilePath;
            // The wav is finalised before it is handed on and converted, also when the SDK ended
            // the take itself.
            fclose();
            if (mRecorder != null && mRecorder.isRunning()) {
                mRecorder.stop();
            }
            if (mCallback != null) {
                // The caller gets the result before the files are queued, so the upload callbacks
                // for this result always come after onResult.
                mCallback.onResult(result, mRecordFilePath, mEndReason, "", mType);
            }
            // Queues both the recording and the result JSON; conversion and upload then continue
            // on their own threads.
            convertAndUpload(result, mRecordFilePath);
            cancelTimeoutRunnable();
            mState = 0;
        }

        @Override
        public void onStartRecording() {
            CLogger.i("SpeechEngine", engineType() + ":" + "=====onStartRecording=======");
            if (mCallback != null) {
                mCallback.onStartRecord();
            }
            // The wav file is opened only when the SDK reports that recording has begun, so each
            // take starts a fresh file at mRecordFilePath.
            faddWavheader();
        }

        @Override
        public void onStopSending() {
            CLogger.i("SpeechEngine", engineType() + ":" + "=====onStopSending========");
            if (mCallback != null) {
                // Signals that input has ended and scoring is pending; the path passed on is the
                // wav being written for this take.
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }

        @Override
        public void onWarning(String taskId, String code, String msg) {
            CLogger.i("SpeechEngine", engineType() + ":" + "======onWarning======taskId:" + taskId + "==code:" + code + "  msg:" + msg);
            if (mCallback != null) {
                // Warnings do not end the take; they are forwarded with the engine flag so the
                // caller can tell engines apart.
                mCallback.onWarning(engineFlag(), code, msg);
            }
        }

        @Override
        public void onWsStart(String taskId) {
            CLogger.i("SpeechEngine", engineType() + ":" + "---onWsStart --s------> " + taskId);

        }
    };
    /**
     * Volatile because onResult, the conversion task and upload callbacks on other threads all
     * check it before calling doUploading.
     */
    private volatile boolean mIsUploading = false;

    /**
     * If PcmToWav.fopen throws, the handle stays null and every chunk of this take is dropped by
     * fsaveData; nothing happens when no path is set.
     */
    private void faddWavheader() {
        if (mRecordFilePath != null) {
            try {
                mRecordfile = PcmToWav.fopen(mRecordFilePath);
                mIsWriteData = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void fclose() {
        // The write flag is cleared first so fsaveData stops writing before the handle is closed.
        mIsWriteData = false;
        try {
            PcmToWav.fclose(mRecordfile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The handle is cleared even if closing throws, so a later fclose call from
            // stopRecord, cancelRecord or a callback does not close the same file again.
            mRecordfile = null;
        }
    }

    /**
     * Write errors are logged per chunk and do not stop the take, so a wav may miss data without
     * any error being reported.
     */
    private void fsaveData(byte[] data) {
        try {
            if (mRecordfile != null && mIsWriteData) {
                PcmToWav.fwrite(mRecordfile, data);
            }
        } catch (IOException e) {
            CLogger.i("SpeechEngine", engineType() + ":" + "=====onGetAudio========ERROR:" + e.toString());
            e.printStackTrace();
        }
    }

    private void initEngine(Context context) {
        if (!mIsAuthing) {
            mIsAuthing = true;
            initStartTime = System.currentTimeMillis();
            // Init runs on its own thread with a Looper. Looper.loop() at the end blocks, so this
            // thread stays alive with a running looper until destroy quits it.
            ExecutorService initThread = Executors.newSingleThreadExecutor();
            // The task captures context, so the SDK is created with the Context given to the
            // constructor.
            initThread.execute(() -> {
                Looper.prepare();
                mLooper = Looper.myLooper();
                // The environment flag is set on the static params before create, so it applies to
                // this SDK instance.
                SpeechEval.Params.productionEnvironment = mProductEnv;
                //初始化回调
                mEval = SpeechEval.create(context, (status, errorMsg) -> {
                    // Only the status string "00000" counts as success; any other status keeps the
                    // engine unready.
                    mSpeechEvalInitStatus = "00000".equals(status);
                    mSpeechEvalInitCode = DataConversionUtils.convertToInt(status, 0);
                    mSpeechEvalInitMessage = errorMsg;
                });
                // The status fields are read right after create returns. If the callback has not run by
                // then, they still hold false, 0 and null, and init counts as failed.
                CLogger.i("SpeechEngine", engineType() + ":" + "=====2==success:" + mSpeechEvalInitStatus);
                if (mSpeechEvalInitStatus) {
                    CLogger.i("SpeechEngine", engineType() + ":" + "=====3==success:");
                    mEval.setListener(mResultListener);
                    // Fixed settings: US English, a 16000 Hz sample rate that matches the mp3
                    // conversion rate, 15 second timeouts, a 100 point scale and offline mode.
                    mEval.setLangType(SpeechEval.LangType.enUS);
                    mEval.setSampleRate(16000);
                    mEval.setConnectTimeout(15);
                    mEval.setResponseTimeout(15);
                    mEval.setScale(100);
                    mEval.setOnline(false);
                    // Model loading runs on this same thread, before the looper starts.
                    loadEngine();
                } else {
                    mIsAuthing = false;
                    wrapError(mSpeechEvalInitMessage, mSpeechEvalInitCode);
                }
                Looper.loop();
            });
            // shutdown accepts no new tasks; the executor thread ends once the looping task
            // returns after destroy quits the looper.
            initThread.shutdown();
        }
    }

    @Override
    public int engineFlag() {
        // The flag 4 prefixes upload file names and is passed into every standard error and
        // warning.
        return 4;
    }

    @Override
    public String engineName() {
        return "selrarel";
    }

    @Override
    public void cancelRecord() {
        CLogger.e("SpeechEngine", engineType() + ":=cancelRecord===============");
        if (mRecorder != null) {
            mRecorder.stop();
        }
        if (mEval != null) {
            mEval.stop();
        }
        fclose();
        mState = 0;
    }

    @Override
    public void destroy() {
        CLogger.i("recorder", "=========智言离线，destroy，" + this.hashCode());
        mIsAuthing = false;
        mInitSingEngine = false;
        if (mEval != null) {
            mEval.prepare();
        }
        if (mLooper != null) {
            mLooper.quitSafely();
        }
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        // Defaults to kSelrarelSoundOffline when no engine type was passed in.
        return mEngineType == null ? RecordEngineFactory.RecordEngineType.kSelrarelSoundOffline : mEngineType;
    }

    @Override
    public boolean isReady() {
        return mInitSingEngine;
    }

    @Override
    public boolean isRecording() {
        if (mRecorder != null) {
            return mRecorder.isRunning();
        }
        return mState == 1;
    }

    @Override
    public void setConnectTimeout(long timeout) {
        if (mEval != null) {
            // The timeout is turned into seconds with a fallback of 5 and raised to at least 5: 3
            // becomes 5 and 20 stays 20.
            int second = DataConversionUtils.convertToInt(timeout, 5);
            CLogger.i("SpeechEngine", engineType() + "_connect_time:========" + second);
            mEval.setConnectTimeout(second < 5 ? 5 : second);
        }
    }

    @Override
    public void setResponseTimeout(long timeout) {
        if (mEval != null) {
            int second = DataConversionUtils.convertToInt(timeout, 5);
            CLogger.i("SpeechEngine", engineType() + "_response_time:========" + second);
            mEval.setResponseTimeout(second < 5 ? 5 : second);
        }
    }

    @Override
    public void startRecord(String content, String phonetic, float scoreAdjust, float scale, int type, int startType) {
        CLogger.i("SpeechEngine", engineType() + ":=开始 离线录音=====startRecord========content:" + content + " adjust:" + scoreAdjust + " scale:" + scale);
        // A take needs a successful init and content that passes checkSanity; mState becomes 1
        // before the base class records the take's settings.
        if (mSpeechEvalInitStatus) {
            if (checkSanity(content)) {
                mState = 1;
                super.startRecord(content, phonetic, scoreAdjust, scale, type, startType);
                // Invalid characters are stripped from the reference text before it reaches the
                // SDK.
                startString(DataConversionUtils.removeInvalidChar(content), type, phonetic, scoreAdjust, scale);
            }
        } else {
            wrapError(mSpeechEvalInitMessage, mSpeechEvalInitCode);
        }

    }

    @Override
    public void startRecord(List<String> refTexts, List<String> alternate0txt, String phonetic, float scoreAdjust, float scale, int type, int startType) {
        // Multi-text evaluation is not supported here: the base class still records the arguments,
        // then error 1000010 is reported.
        super.startRecord(refTexts, alternate0txt, phonetic, scoreAdjust, scale, type, startType);
        wrapError("评测不支持", 1000010);
    }

    @Override
    public void startRecord(List<String> refTexts, List<String> alternate0txt, List<String> answersList,
                            String phonetic, float scoreAdjust, float scale, int type, int startType) {
        super.startRecord(refTexts, alternate0txt, answersList, phonetic, scoreAdjust, scale, type, startType);
        wrapError("评测不支持", 1000010);
    }

    @Override
    public void startRecordFile(String filepath, String refText, float scoreAdjust, float scale, int type, int startType) {
        CLogger.i("SpeechEngine", engineType() + ":=开始 离线录音============startRecordFile===========content:" + filepath);
        wrapError("评测不支持", 1000010);
    }

    @Override
    public void stopRecord(Handler h) {
        // Order matters: capture stops, finishStop asks the SDK to score what it has, and the wav
        // is closed before onResult arrives, so onResult's own fclose has nothing left to close.
        super.stopRecord(h);
        CLogger.e("SpeechEngine", engineType() + ":=stopRecord========h=======");
        if (mRecorder != null) {
            mRecorder.stop();
        }
        if (mEval != null) {
            mEval.finishStop();
        }
        fclose();

        // Only a running take moves to 2, so a stop while idle or not yet loaded leaves the state
        // alone.
        if (mState == 1) {
            mState = 2;
        }
        // This reason is passed to the callback with the next result, marking the take as ended by
        // the user.
        mEndReason = "UserAction";
    }

    @Override
    public void uploadOfflineRecords() {
        super.uploadOfflineRecords();
    }

    private void loadEngine() {
        CLogger.i("SpeechEngine", " loadEngine===selrarel---offline======MUID:" + mUid + " version:1.2.2.10");
        // Both keys depend on mProductEnv, and the user id is passed as the device identity for
        // the model.
        ErrorCodes.ErrorCode error = mEval.init(DataConversionUtils.getIsfssf(mProductEnv), DataConversionUtils.getSkjh(mProductEnv), mUid);
        String errorStatusCode = error.getCode();
        // On success the engine becomes ready. Example: if init started at 1000 ms and this runs
        // at 1850 ms, onPrepared gets 850.
        if ("00000".equals(errorStatusCode)) {
            mIsAuthing = false;
            mInitSingEngine = true;
            mState = 0;//准备好了
            if (mCallback != null) {
                long startTime = System.currentTimeMillis();
                mCallback.onPrepared(engineType(), startTime - initStartTime);
            }
        } else {
            mIsAuthing = false;
            String errorStatusInfo = error.getMessage();
            System.out.println("模型加载失败," + errorStatusInfo);
            // Load failures go through wrapError with the SDK code; mInitSingEngine stays false,
            // so isReady keeps returning false.
            wrapError(errorStatusInfo, DataConversionUtils.convertToInt(errorStatusCode, 0));
        }
    }

    private void startString(String input, int type, String phonetic, float scoreAdjust, float scale) {
        // The caller's score adjustment is mapped by the parser to the SDK looseness value applied
        // below.
        int adjust = SelrarelJsonParser.convertScoreAdjust(scoreAdjust);
        CLogger.i("SpeechEngine", engineType() + ":" + "======离线=======refText:" + input + " scoreAdjust:" + adjust);
        try {
            JSONObject params = new JSONObject();
            // The evaluation mode comes from the question type; only the mode and reference text
            // are sent as JSON params.
            SpeechEval.Mode mode = SelrarelJsonParser.getSimpleMode(type);
            CLogger.i("SpeechEngine", engineType() + ":" + "简单题型当前使用的模式======：" + mode);
            params.put("mode", mode);
            params.put("refText", input);
            mEval.setParamsJson(params);
            mEval.setLooseness(adjust);
            // Caching is off, so each take is scored from its own audio.
            mEval.setCacheEnabled(false);
            if (mRecorder != null) {
                // With an external recorder the SDK starts without capture, and audio reaches it
                // through feedAudio in mRecorderCB.
                mEval.startDefault();
                mRecorder.start(mEval, phonetic, mRecorderCB);
            } else {
                Recorder r = mEval.createRecorder();
                mEval.startWithRecorder(r);
            }
        } catch (Exception e) {
            // Any failure while setting up is only logged, so the caller gets no error and mState
            // stays 1.
            e.printStackTrace();
        }
    }

    /**
     * Used only when mRecorder is set; it bridges that recorder's audio and lifecycle into the
     * SDK.
     */
    private ChivoxRecorder.Callback mRecorderCB = new ChivoxRecorder.Callback() {
        @Override
        public void onData(byte[] data, int size) {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  feed(): ------------> " + data.length);
            if (mEval != null) {
                // Every captured chunk is passed to the SDK, which then reports it back through
                // onGetAudio for saving.
                mEval.feedAudio(data);
            }
        }

        @Override
        public void onError(String error) {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  onError: ------------> " + error);
            // Capture errors use code 1000007; clearing mRecordFilePath and mPhonetic drops this
            // take's file and phonetic settings before the state returns to idle.
            wrapError(error, 1000007);
            mRecordFilePath = null;
            mPhonetic = "";
            cancelTimeoutRunnable();
            mState = 0;
        }

        @Override
        public void onStarted() {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  start(): ------------> ");
            if (mCallback != null) {
                mCallback.onStartRecord();
            }
        }

        @Override
        public void onStopped() {
            CLogger.i("SpeechEngine", engineType() + "=ChivoxRecorder  stop(): ------------> ");
            // When capture stops, the SDK is told to finish scoring before the caller is told that
            // evaluation has started.
            if (mEval != null) {
                mEval.finishStop();
            }
            if (mCallback != null) {
                mCallback.onStartEvaluate(mRecordFilePath, mVad);
            }
        }
    };

    private void wrapError(String errMsg, int errCode) {
        // Builds the standard error JSON with engine flag 4 and reports it along with the numeric
        // code.
        reportError(SelrarelJsonParser.standardErr(engineFlag(), errCode, errMsg), errCode);
    }

    /**
     * One worker thread runs tasks in order, so conversion passes run one after another.
     */
    private ExecutorService mWorkThread = Executors.newFixedThreadPool(1);
    /**
     * Called when an mp3 is finished. It keeps a copy named with the score, e.g. /a/r.wav.mp3 with
     * score 85.0 is copied to /a/r.wav_85.0.mp3. It then queues the next conversion and restarts
     * uploading if the queue had stalled.
     */
    private JNIConvertUtil.onConvertListener mConvertCb = (mp3Path, score) -> {
        CLogger.e("uploadDetail", engineType() + ":" + "=mConvertCb mp3 success=================1===mp3：" + mp3Path + "_" + score + ".mp3");
        // Without a .mp3 suffix the whole path is kept, e.g. /a/r.raw with score 70.0 is copied to
        // /a/r.raw_70.0.mp3.
        FileUtils.copySdcardFile(mp3Path, (mp3Path.endsWith(".mp3") ? mp3Path.substring(0, mp3Path.lastIndexOf(".")) : mp3Path) + "_" + score + ".mp3");
        CLogger.e("uploadDetail", engineType() + ":" + "=mConvertCb mp3 success======mp3：" + mp3Path + "_" + score + ".mp3");
        // Each finished conversion schedules another pass, which picks the next unconverted wav or
        // finds none.
        runOnWorkThread(this.mConvertTask);
        if (!mIsUploading) {
            doUploading();
        }
    };

    private void runOnWorkThread(Runnable r) {
        mWorkThread.execute(r);
    }

    // 每次只转换列表中第一个尚未转换的wav文件
    private Runnable mConvertTask = new Runnable() {
        @Override
        public void run() {
            // Set only when this pass starts a conversion.
            boolean isConverting = false;
            for (SSoundOfflineEngine.RecordResultInner f : mUploadFiles) {
                CLogger.i("uploadDetail", engineType() + ":" + "=cosymp3 ing：===1===wavFile:" + f.wavFile + "----score:" + f.result.score);
                // Entries with an empty wavFile stand for JSON uploads and need no conversion.
                // setMp3 marks the entry once its mp3 is written (runs never overlap), so the next
                // run skips it and doUploading never takes a half-written mp3.
                if (f.mp3File == null && !f.wavFile.isEmpty()) {
                    String mp3File = f.wavFile + ".mp3";
                    CLogger.i("uploadDetail", engineType() + ":" + "=cosymp3 ing===2====wavFile：" + f.wavFile + "----" + f.result.score);
                    // The sample rate matches the SDK setting, and the score is passed in with the
                    // audio.
                    mEncoder.lame2Mp3WithScore(f.wavFile, mp3File, 16000, f.result.score);
                    f.setMp3(mp3File);
                    if (!mIsUploading) {
                        doUploading();
                    }
                    isConverting = true;
                    break;
                }
            }
            // Records whether this pass found a wav to convert.
            mIsConverting = isConverting;
        }
    };

    /**
     * A copy-on-write list, so mConvertTask can iterate a snapshot while upload callbacks remove
     * entries on other threads.
     */
    private List<SSoundOfflineEngine.RecordResultInner> mUploadFiles = new CopyOnWriteArrayList<>();
    private volatile boolean mIsConverting = false;

    /**
     * The entry most recently given to upload2OSS; mp3 upload callbacks read its wavFile.
     */
    public SSoundOfflineEngine.RecordResultInner recordResultInner;
    /**
     * The entry whose upload is in flight; the upload callbacks report and dequeue through it.
     */
    private SSoundOfflineEngine.RecordResultInner mCurrentResult = null;
    private long mCurrentFileLength = 0;
    /**
     * Created on first use by startConvert, with mConvertCb as its listener.
     */
    private JNIConvertUtil mEncoder = null;
    public RecordUploader mUploader;
    private OSSFileUploadCallback mUploadCallback;

    /**
     * Each result adds two entries: the wav first and then an empty-wav entry for its JSON.
     * Because uploads follow queue order, a queue [wavA, jsonA] uploads jsonA only after wavA's
     * mp3 is uploaded and removed.
     */
    private void convertAndUpload(RecordResult result, String wav) {
        CLogger.e("uploadDetail", engineType() + ":" + "=开始转换==============");
        mUploadFiles.add(new SSoundOfflineEngine.RecordResultInner(result, wav));
        mUploadFiles.add(new SSoundOfflineEngine.RecordResultInner(result, ""));
        CLogger.e("uploadDetail", engineType() + "size:=" + mUploadFiles.size());
        startConvert();
        if (!mIsUploading) {
            doUploading();
        }
    }

    private void startConvert() {
        // The encoder and its listener are created once; each call after that only schedules
        // another conversion pass.
        if (!mUploadFiles.isEmpty()) {
            CLogger.e("uploadDetail", engineType() + ":" + "=cosymp3 start：" + mIsConverting);
            if (mEncoder == null) {
                mEncoder = new JNIConvertUtil();
                mEncoder.setListener(mConvertCb);
            }
            runOnWorkThread(mConvertTask);
        }
    }

    /**
     * Only the head of the queue is uploaded. If it is a wav whose mp3 is not set yet, uploading
     * stops with mIsUploading false until the conversion task calls this again. This is
     * synchronized because onResult, the conversion and the upload callbacks all reach it.
     */
    private synchronized void doUploading() {
        CLogger.i("uploadDetail", engineType() + ":" + "====doUploading=============1=========");
        if (!mUploadFiles.isEmpty()) {
            SSoundOfflineEngine.RecordResultInner f = mUploadFiles.get(0);
            CLogger.i("uploadDetail", engineType() + ":" + "==doUploading=============2===========mp3:" + f.mp3File + " wav:" + f.wavFile);
            // An entry is ready when its mp3 exists, or when it is a JSON entry that needs no
            // conversion.
            if (f.mp3File != null || f.wavFile.isEmpty()) {
                mIsUploading = true;
                CLogger.i("uploadDetail", engineType() + ":" + "==doUploading=========3===============");
                upload2OSS(f);
            } else {
                mIsUploading = false;
            }
        } else {
            mIsUploading = false;
        }
    }

    private void upload2OSS(SSoundOfflineEngine.RecordResultInner resultInner) {
        // The upload callback and uploader are created on the first upload and reused for all
        // later ones.
        this.recordResultInner = resultInner;
        if (mUploadCallback == null) {
            mUploadCallback = new OSSFileUploadCallback() {
                @Override
                public void onStart(int index) {
                }

                @Override
                public void onLoading(float progress, int index) {
                }

                @Override
                public void onOssOrder(String cdnUrl, int index) {
                }

                @Override
                public void onSuccess(String localPath, String cdnUrl, int index, long size) {
                    CLogger.e("uploadDetail", engineType() + ":" + "=oss onSuccess-=======success" + cdnUrl);
                    // The index tells the two upload kinds apart: upload2OSS passes 24051 for mp3
                    // files and 24052 for JSON files.
                    if (index == 24051) {
                        mCurrentResult.result.audioUrl = cdnUrl;
                        CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RECORD：success" + cdnUrl);
                        mCallback.onUploadFinished(mCurrentResult.result, recordResultInner.wavFile, null, size, mCurrentFileLength);
                        handleUploadFinished(mCurrentResult);
                    } else if (index == 24052) {
                        // The JSON's local path is reported to the caller while offlineResultPath
                        // is replaced by the uploaded URL.
                        String path = mCurrentResult.result.offlineResultPath;
                        mCurrentResult.result.offlineResultPath = cdnUrl;
                        CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RESULT：success" + cdnUrl);
                        mCallback.onUploadFinished(mCurrentResult.result, path, null, size, mCurrentFileLength);
                        handleUploadFinished(mCurrentResult);
                    }
                }

                @Override
                public void onFailure(String localPath, int code, String message, int index, long size) {
                    // A failed upload is reported with its message and still removed from the
                    // queue, so the next entry goes ahead without a retry.
                    if (index == 24051) {
                        CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RECORD：failure" + message);
                        mCallback.onUploadFinished(mCurrentResult.result, recordResultInner.wavFile, message, size, mCurrentFileLength);
                        handleUploadFinished(mCurrentResult);
                    } else if (index == 24052) {
                        CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RESULT：failure" + message);
                        mCallback.onUploadFinished(mCurrentResult.result, mCurrentResult.result.offlineResultPath, message, size, mCurrentFileLength);
                        handleUploadFinished(mCurrentResult);
                    }
                }
            };
        }
        if (mUploader == null) {
            mUploader = new RecordUploader("https://upload.example/getPass?", mUploadCallback);
        }
        // An empty wavFile marks the JSON entry; both kinds are uploaded under the same name from
        // getUploadFileName.
        if (resultInner.wavFile.isEmpty()) {
            File jsonF = new File(resultInner.result.offlineResultPath);
            if (jsonF.exists() && jsonF.isFile()) {
                String upFile = getUploadFileName(resultInner.result.id);
                mCurrentFileLength = jsonF.length();
                mCurrentResult = resultInner;
                mUploader.upload(resultInner.result.offlineResultPath, upFile, 24052); // 上传json文件
                CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RESULT:start" + resultInner.result.offlineResultPath);
            } else {
                // A missing file is reported with size 0 and removed at once, which keeps the
                // queue moving.
                mCallback.onUploadFinished(resultInner.result, resultInner.result.offlineResultPath,
                        "File does not exist", 0, 0);
                handleUploadFinished(resultInner);
            }
        } else {
            File rF = new File(resultInner.mp3File);
            if (rF.exists() && rF.isFile()) {
                mCurrentFileLength = rF.length();
                mCurrentResult = resultInner;
                String upFile = getUploadFileName(resultInner.result.id);
                mUploader.upload(resultInner.mp3File, upFile, 24051); // 上传mp3文件
                CLogger.e("uploadDetail", engineType() + ":" + "=UPLOAD_OFFLINE_RECORD:start" + resultInner.mp3File);
            } else {
                mCallback.onUploadFinished(resultInner.result, resultInner.wavFile, "File does not exist", 0, 0);
                handleUploadFinished(resultInner);
            }
        }
    }

    private void handleUploadFinished(SSoundOfflineEngine.RecordResultInner uploadFile) {
        // Removal matches by equality, then doUploading continues with the new head until the
        // queue is empty or the head still waits for conversion.
        mUploadFiles.remove(uploadFile);
        CLogger.e("uploadDetail", engineType() + ":" + "=" + mUploadFiles.size() + ":inishedremove");
        doUploading();
    }

    private String getUploadFileName(String recordId) {
        // Example: engine flag 4, user u1 and record r9 give 4_u1_r9.
        return engineFlag() + "_" + mUid + "_" + recordId;
    }
}
