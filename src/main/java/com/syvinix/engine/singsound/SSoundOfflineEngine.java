package com.syvinix.engine.singsound;

import com.syvinix.engine.RecordResult;

/**
 * Only the upload queue entry of this engine is used.
 */
public class SSoundOfflineEngine {

    /**
     * A file waiting for upload: the recording (converted to mp3 first), or with an empty wavFile
     * the result JSON.
     */
    public static class RecordResultInner {
        public RecordResult result;
        public String wavFile;
        public String mp3File;

        public RecordResultInner(RecordResult result, String wavFile) {
            this.result = result;
            this.wavFile = wavFile;
        }

        public void setMp3(String mp3File) {
            this.mp3File = mp3File;
        }
    }
}
