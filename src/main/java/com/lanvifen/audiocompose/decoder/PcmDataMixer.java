/*
 * Mixes two 16-bit PCM byte streams sample by sample in the given byte order, halving each sample
 * before adding so the sum cannot overflow: 30000 and 30000 give 15000 + 15000 = 30000.
 */
package com.lanvifen.audiocompose.decoder;

/**
 * <p>@Description: PCM MIXER</p>
 */
public class PcmDataMixer {
    /**
     * 获取byte数组中的某一个byte值
     * @param b byte数组
     * @param i 索引
     * @return b[i] 如果runtime error 则0
     */
    private static byte getByte(byte[] b, int i) {
        // Bytes past the end of the shorter input read as 0, so it is mixed as silence.
        if (b == null) { return 0x00; } if (i < b.length) { return b[i]; } return 0x00;
    }

    private static byte[] short2Bytes(short s, boolean bBigEnding) {
        byte[] buf = new byte[2];
        if (bBigEnding) { buf[1] = (byte) (s & 0x00ff) ; buf[0] = (byte) ((s & 0xff00) >> 8); }
        else { buf[0] = (byte) (s & 0x00ff); buf[1] = (byte) ((s & 0xff00) >> 8); }
        return buf;
    }

    private static short byte2Short(byte a, byte b, boolean bBigEnding) {
        return (short) (bBigEnding ? ((a & 0xff) << 8) | (b & 0xff) : (a & 0xff) | ((b & 0xff) << 8));
    }

    private static short mixShort(short a, short b) {
        return (short) ((a >> 1) + (b >> 1));
    }

    public static byte[] mix(byte[] a, byte[] b, boolean bBigEnding) {
        // With one input null the other is returned as is, so mix(x, null) passes bytes through
        // unscaled.
        if (a == null || b == null) { return a == null ? b : a; }
        // Output takes the longer input's length; two empty inputs yield null.
        int length = a.length > b.length ? a.length : b.length; if (length <= 0) { return null; }
        byte[] mixed = new byte[length]; byte[] bNew; short s;
        for (int i = 0; i < length; i += 2) {
            byte a1 = getByte(a, i); byte a2 = getByte(a, i + 1);
            byte b1 = getByte(b, i); byte b2 = getByte(b, i + 1);
            s = byte2Short(a1, a2, bBigEnding) ;
            short s1 = byte2Short(b1, b2, bBigEnding); short sMix = mixShort(s, s1);
            bNew = short2Bytes(sMix, bBigEnding); mixed[i] = bNew[0]; mixed[i + 1] = bNew[1];
        }
        return mixed;
    }
}
