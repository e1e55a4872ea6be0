package com.syvinix.engine;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.List;

import speech.engine.RecordEngine;

/**
 * Base of the evaluation engines: the state and input of the current take, and error reporting.
 */
public abstract class RecordEngineImp implements RecordEngine {

    protected Context mContext;
    protected String mUid;
    protected RecordEngineFactory.RecordEngineType mEngineType;
    protected boolean mProductEnv;
    protected RecordCallback mCallback;
    /**
     * Where the take's audio is saved as WAV; set by each start.
     */
    protected String mRecordFilePath;
    protected String mPhonetic;
    /**
     * -1 not ready, 0 idle, 1 recording, 2 stopped and waiting for the score.
     */
    protected int mState = -1;
    protected boolean mVad;
    protected int mType;
    protected List<String> mSentenceArray;
    protected boolean offlineEngine;

    public RecordEngineImp(Context context, String uid, RecordCallback callback) {
        this(context, uid, null, true, callback);
    }

    public RecordEngineImp(Context context, String uid, RecordEngineFactory.RecordEngineType type, boolean productEnv, RecordCallback callback) {
        mContext = context;
        mUid = uid;
        mEngineType = type;
        mProductEnv = productEnv;
        mCallback = callback;
    }

    public abstract int engineFlag();

    public abstract String engineName();

    public abstract RecordEngineFactory.RecordEngineType engineType();

    public abstract void cancelRecord();

    public abstract void startRecordFile(String filepath, String refText, float adjust, float scale, int category, int startType);

    public abstract boolean isRecording();

    public abstract boolean isReady();

    @Override
    public boolean isVadEnabled() {
        return mVad;
    }

    @Override
    public void setVadEnabled(boolean vad) {
        mVad = vad;
    }

    @Override
    public void setRecordCallback(RecordCallback callback) {
        mCallback = callback;
    }

    /**
     * Each start remembers the take's texts, type and phonetic and names its WAV file.
     */
    public void startRecord(String refText, String phonetic, float adjust, float scale, int category, int startType) {
        newTake(null, phonetic, category);
    }

    public void startRecord(List<String> refTexts, List<String> alternate0txt, String phonetic, float adjust, float scale, int category, int startType) {
        newTake(refTexts, phonetic, category);
    }

    public void startRecord(List<String> refTexts, List<String> alternate0txt, List<String> answersList, String phonetic, float adjust, float scale, int category, int startType) {
        newTake(refTexts, phonetic, category);
    }

    private void newTake(List<String> refTexts, String phonetic, int category) {
        mSentenceArray = refTexts;
        mType = category;
        mPhonetic = phonetic;
        mRecordFilePath = new File(new File(mContext.getFilesDir(), "record"), System.currentTimeMillis() + ".wav").getAbsolutePath();
    }

    /**
     * Scores the audio file at audioPath: the plugin's evaluation of a recorded answer.
     */
    @Override
    public void startRecord(boolean isMultiAnswer, List<String> texts, List<String> keyWords, List<String> unKeyWords,
                            String audioPath, int type, float adjust, float scale) {
        uploadPcmAndEvaluate(texts, keyWords, unKeyWords, audioPath, type, adjust, scale);
    }

    /**
     * Engines without their own route score the file (audioPath) through startRecordFile.
     */
    public void uploadPcmAndEvaluate(List<String> answers, List<String> keywords, List<String> unKeys, String audioPath, int type, float scoreAdjust, float scale) {
        startRecordFile(audioPath, answers == null || answers.isEmpty() ? "" : answers.get(0), scoreAdjust, scale, type, 6);
    }

    public void stopRecord(Handler h) {
    }

    public void uploadOfflineRecords() {
    }

    /**
     * No time limit runs in these engines, so there is nothing to cancel.
     */
    protected void cancelTimeoutRunnable() {
    }

    protected void reportError(String errJson, int errCode) {
        if (mCallback != null) {
            mCallback.onError(errJson, 0, engineType(), errCode);
        }
    }

    /**
     * A blank text is reported as an error and not started.
     */
    protected boolean checkSanity(String refText) {
        if (refText == null || refText.trim().isEmpty()) {
            reportError("评测内容为空", 1000001);
            return false;
        }
        return true;
    }

    protected boolean checkSanity(List<String> refTexts) {
        if (refTexts == null || refTexts.isEmpty()) {
            reportError("评测内容为空", 1000001);
            return false;
        }
        return true;
    }
}
