/*
 * Four callbacks of a plain recording: start and finish carry the destination path and file name,
 * finish also the file length, and cancel a flag.
 */
package com.syvinix.engine;

/**
 * What a plain recording (no evaluation) reports.
 */
public interface JustRecordCallback {

    void onStartJustRecord(String desFilePath, String fileName);

    void onFinishJustRecord(String desFilePath, long fileLength, String fileName);

    void onCancelJustRecord(boolean cancelFlag, String fileName);

    void onErrorJustRecord(String errorMsg);
}
