/*
 * Base for readers that return raw PCM bytes from an audio file; subclasses implement read over
 * the shared input stream, which stays null when no path is given or opening fails.
 */
package com.lanvifen.audiocompose.decoder;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class BaseDecoder {
    public static final byte EMPTY_BYTE = 0x00;
    public FileInputStream mFile = null;

    public BaseDecoder(String file) {
        if (file == null) { return; }
        try { mFile = new FileInputStream(file); } catch (IOException e) {
            e.printStackTrace();
            mFile = null;
        }
    }

    public abstract int read(byte[] buffer, int readSize);

    /**
     * 关闭文件输入流
     */
    public void close() {
        if (mFile != null) {
            try {
                mFile.close();
                // Clearing the field makes a second close a no-op and makes isEmpty report true
                // afterwards.
                mFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 流是否为空
     * @return true-空 false-非空
     */
    public boolean isEmpty() {
        return mFile == null;
    }
}
