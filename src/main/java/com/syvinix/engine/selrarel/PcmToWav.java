package com.syvinix.engine.selrarel;

import com.selrarel.speech_eval_sdk.WavFileUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Saves a take's PCM as a 16 kHz mono 16-bit WAV file, through the SDK's WavFileUtil.
 */
class PcmToWav {

    static RandomAccessFile fopen(String path) throws IOException {
        return WavFileUtil.createWavFile(path);
    }

    static void fwrite(RandomAccessFile file, byte[] pcm) throws IOException {
        file.write(pcm);
    }

    /**
     * Fills in the header sizes and closes the file; a file never opened (null) is left alone.
     */
    static void fclose(RandomAccessFile file) throws IOException {
        if (file == null) {
            return;
        }
        try {
            WavFileUtil.finalizeWavHeader(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
