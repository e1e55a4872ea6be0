/*
 * Holds one clip to compose: its source file, its start in the output and its play length, both in
 * milliseconds, since WavGenerator scales each by 32 bytes.
 */
package com.lanvifen.audiocompose.decoder;

public class AudioFragment {
    private static final int ALL_FILE_DURATION = -1; //小于零表示把文件播放完

    public String mFile;
    public int mPosition; //语音片段在总语音数据中的位置
    public int mDuration; //语音片段播放的时长

    public AudioFragment(String file, int position, int duration) {
        mFile = file;
        mPosition = position;
        mDuration = duration;
    }

    public AudioFragment(String file, int position) {
        mFile = file;
        mPosition = position;
        mDuration = ALL_FILE_DURATION;
    }
}
