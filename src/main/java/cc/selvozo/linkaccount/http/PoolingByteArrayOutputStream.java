package cc.selvozo.linkaccount.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream whose buffers come from, and go back to, a ByteArrayPool.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    private static final int DEFAULT_SIZE = 256;
    private final ByteArrayPool mPool;

    /**
     * size is the expected length; a smaller or unknown (-1) one starts at DEFAULT_SIZE.
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        mPool = pool;
        buf = mPool.getBuffer(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public void close() throws IOException {
        mPool.returnBuffer(buf);
        buf = null;
        super.close();
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        if (count + len > buf.length) {
            byte[] bigger = mPool.getBuffer((count + len) * 2);
            System.arraycopy(buf, 0, bigger, 0, count);
            mPool.returnBuffer(buf);
            buf = bigger;
        }
        super.write(buffer, offset, len);
    }
}
