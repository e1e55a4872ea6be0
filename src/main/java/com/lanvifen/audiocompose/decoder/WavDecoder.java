/*
 * Returns a WAV file's sample bytes as stored, skipping the header on the first read; the format
 * fields are not checked.
 */
package com.lanvifen.audiocompose.decoder;

import java.io.IOException;

/**
 * <p>@Description: wav文件读取</p>
 */
public class WavDecoder extends BaseDecoder {
    private boolean mFirstData;

    public WavDecoder(String file) {
        super(file);
        mFirstData = true;
    }

    @Override
    public int read(byte[] buffer, int readSize) {
        if (readSize <= 0) { return readSize; }
        int ret;
        try {
            if (mFirstData) {
                // 44 is the size of a header holding only the RIFF, fmt and data chunk headers,
                // the layout WavGenerator writes.
                mFile.skip(44); /** 此处不做判断，跳过头文件44个字节 */
                mFirstData = false;
            }
            ret = mFile.read(buffer, 0, readSize); /** 读取长度 */
        } catch (IOException e) {
            ret = 0; e.printStackTrace();
        }
        return ret;
    }
}
