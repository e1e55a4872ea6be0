/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM. start builds an AudioRecord and a thread
 * running capture, which reads frames and hands copies to the callback until the volatile
 * recording flag is cleared by stop or by a read error.
 */
package com.selrarel.speech_eval_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * 录音模块：16kHz、单声道、16bit小端序pcm，在自己的线程中采集
 */
public class Recorder {
    private static final int SAMPLE_RATE = 16000;
    // 每次回调的数据长度，60ms
    private static final int FRAME_SIZE = 1920;

    public AudioRecord audioRecord;
    public volatile boolean recording;

    public Recorder(Context context) {
    }

    /**
     * 开始录音。采集开始时回调onStart，每帧回调onData，结束后回调一次onStop
     */
    @SuppressLint("MissingPermission")
    public void start(RecordCallback callback) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The record buffer holds at least two frames (3840 bytes), even when the device minimum
        // is smaller.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SIZE * 2));
        recording = true;
        // capture runs on its own thread, so onStart, onData and onStop arrive on that thread, not
        // the caller's.
        new Thread(() -> capture(audioRecord, callback)).start();
    }

    private void capture(AudioRecord record, RecordCallback callback) {
        record.startRecording();
        callback.onStart();
        byte[] buffer = new byte[FRAME_SIZE];
        while (recording) {
            // Each read asks for one frame of 1920 bytes, which is 960 samples, or 60 ms at 16000
            // samples per second. A negative count is an error code and ends the take.
            int read = record.read(buffer, 0, FRAME_SIZE);
            if (read < 0) {
                break;
            }
            // 只回调完整的16bit采样
            read -= read % 2;
            if (read > 0) {
                // An odd trailing byte has been dropped (1919 becomes 1918), and the data is
                // copied out because the next read reuses buffer.
                callback.onData(Arrays.copyOf(buffer, read));
            }
        }
        // Clearing the flag here also covers a loop left by a read error; capture then stops
        // before the single onStop.
        recording = false;
        record.stop();
        callback.onStop();
    }

    /**
     * 停止录音，可重复调用
     */
    public void stop() {
        recording = false;
    }

    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public interface RecordCallback {
        void onData(byte[] data);

        void onStart();

        void onStop();
    }
}
