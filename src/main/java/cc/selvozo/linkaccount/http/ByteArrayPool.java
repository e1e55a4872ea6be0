package cc.selvozo.linkaccount.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps returned byte arrays, up to sizeLimit bytes in all, to hand them out again.
 */
public class ByteArrayPool {
    /** Kept buffers, shortest first. */
    private final List<byte[]> mBuffersBySize = new ArrayList<>();
    private final int mSizeLimit;
    private int mCurrentSize = 0;

    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    /**
     * Returns a kept buffer of at least len bytes, or a new one.
     */
    public synchronized byte[] getBuffer(int len) {
        for (int i = 0; i < mBuffersBySize.size(); i++) {
            byte[] buf = mBuffersBySize.get(i);
            if (buf.length >= len) {
                mCurrentSize -= buf.length;
                mBuffersBySize.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * Takes a buffer back; null and buffers over the limit are dropped, and the shortest go first
     * when the pool grows past its limit.
     */
    public synchronized void returnBuffer(byte[] buf) {
        if (buf == null || buf.length > mSizeLimit) {
            return;
        }
        int pos = 0;
        while (pos < mBuffersBySize.size() && mBuffersBySize.get(pos).length < buf.length) pos++;
        mBuffersBySize.add(pos, buf);
        mCurrentSize += buf.length;
        while (mCurrentSize > mSizeLimit) {
            mCurrentSize -= mBuffersBySize.remove(0).length;
        }
    }
}
