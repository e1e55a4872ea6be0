package com.syvinix.engine;

/**
 * What an evaluation engine reports while it records, scores and uploads.
 */
public interface RecordCallback {

    /**
     * The engine is ready; streamId is the time the initialisation took, in ms.
     */
    void onPrepared(RecordEngineFactory.RecordEngineType recordType, long streamId);

    void onStartEvaluate(String text, boolean isPlaying);

    void onStartRecord();

    void onVolume(int volume);

    void onWarning(int warn_code, String type, String info);

    void onResult(RecordResult result, String s3Key, String cloudUrl, String localPath, int consumeTime);

    void onError(String s, int time, RecordEngineFactory.RecordEngineType overTimeType, int errorCode);

    void onUploadFinished(RecordResult result, String temp_host, String temp_bucket, long temp_file, long postStartTime);

    void onStatistical_Skegn(String recordType, RecordResult recordResult);
}
