/*
 * Reads raw PCM bytes straight from the file; with no file it acts as endless silence,
 * zero-filling the buffer and reporting readSize on each call.
 */
package com.lanvifen.audiocompose.decoder;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>@Description: pcm数据文件读取解转</p>
 */
public class PcmDecoder extends BaseDecoder {

    public PcmDecoder(String file) {
        super(file);
    }

    @Override
    public int read(byte[] buffer, int readSize) {
        try {
            if (mFile != null && readSize > 0) {
                // Returns -1 at end of file, as FileInputStream does.
                return mFile.read(buffer, 0, readSize);
            } else { Arrays.fill(buffer, EMPTY_BYTE); return readSize; }
        } catch (IOException e) {
            e.printStackTrace(); return 0; /** 读取失败 */
        }
    }
}
