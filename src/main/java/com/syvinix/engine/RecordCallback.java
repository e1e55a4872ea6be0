package com.syvinix.engine;

/**
 * What an evaluation engine reports while it records, scores and uploads.
 */
public interface RecordCallback {

    /**
     * The engine is ready; initTime is the time the initialisation took, in ms.
     */
    void onPrepared(RecordEngineFactory.RecordEngineType engineType, long initTime);

    void onStartEvaluate(String recordFilePath, boolean vad);

    void onStartRecord();

    void onVolume(int volume);

    void onWarning(int engineFlag, String code, String message);

    void onResult(RecordResult result, String recordFilePath, String endReason, String localPath, int category);

    void onError(String errorJson, int time, RecordEngineFactory.RecordEngineType engineType, int errorCode);

    void onUploadFinished(RecordResult result, String localPath, String error, long size, long fileLength);

    void onStatistical_Skegn(String recordType, RecordResult recordResult);
}
