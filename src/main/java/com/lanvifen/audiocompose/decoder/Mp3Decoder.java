/*
 * Decodes an MP3 frame by frame with JLayer, reduces each frame to 16 kHz mono 16-bit samples in
 * native byte order, and serves them in caller-sized chunks. Bytes of a frame that do not fit the
 * caller's buffer are kept in mBuffer and handed out first on the next read; once the bitstream
 * yields no more frame headers, mFinished makes every later read return 0.
 */
package com.lanvifen.audiocompose.decoder;

import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * <p>@Description: mp3解码</p>
 */
public class Mp3Decoder extends BaseDecoder {
    /** 大端小端 */
    private boolean mBigEndian;
    private Bitstream mBitStream = null;
    private Decoder mDecoder = null;

    private byte[] mBuffer;
    private boolean mFinished;

    public Mp3Decoder(String file) {
        super(file);
        this.mBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        this.mBitStream = new Bitstream(mFile); //FIXME mFile为null的情况下excption
        this.mDecoder = new Decoder();
    }

    private static byte[] getBytes(short s, boolean bBigEnding) {
        byte[] buf = new byte[2];
        if (bBigEnding) { buf[1] = (byte) (s & 0x00ff) ; buf[0] = (byte) ((s & 0xff00) >> 8); }
        else { buf[0] = (byte) (s & 0x00ff); buf[1] = (byte) ((s & 0xff00) >> 8); }
        return buf;
    }

    private static byte[] shorts2Bytes(short[] s, boolean bBigEnding) {
        int iLen = s.length;
        byte[] buf = new byte[iLen * 2]; int k = 0;
        for (int i = 0; i < iLen; i++) {
            byte[] every = getBytes(s[i], bBigEnding);
            for (int j = 0; j < 2; j++) { buf[k + j] = every[j]; }
            k += 2;
        }

        return buf;
    }

    /**
     * 将任意采样率声道数的pcm数据重采样为16kHZ单声道
     * @param samples pcm数据
     * @param l 采样数据长度
     * @param sampleRate 采样率
     * @param channels 声道数
     * @return 目标数据
     */
    private static short[] to16kHzMono(short[] samples, int l, int sampleRate, int channels) {
        // rate is input samples per output sample; for 44100 Hz stereo with 2304 interleaved
        // shorts it is 2.75625, giving length 2304 / (2 * 2.75625) = 417.
        float rate = sampleRate * 1.0f / 16000.0f;
        int length = (int) (l / (channels * rate)); short[] ret = new short[length];
        for (int i = 0; i < length; i++) {
            // Picks the nearest lower input index and rounds it up to a frame start, so only the
            // first channel is kept; e.g. i=1 gives 5.51, truncated to 5, bumped to 6. Indices at
            // or past l leave 0.
            int k = (int) (i * channels * rate);
            while (k % channels != 0) k++;
            if (k < l) ret[i] = samples[k];
        }
        return ret;
    }

    @Override
    public void close() {
        super.close();
        try {
            mBitStream.close();
        } catch (BitstreamException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(byte[] buffer, int readSize) {
        if (mFinished) { return 0; }
        if (readSize <= 0) { return readSize; }
        int cnt = 0; /** 已读长度 */
        byte[] overray = null; int overLen = 0;
        /** 处理上一次遗留数据 */
        if (mBuffer != null && mBuffer.length > 0) {
            int lastLen = mBuffer.length;
            // When the leftover is longer than the request, the surplus goes to overray and
            // becomes the new mBuffer, so no new frame is decoded this call.
            if (lastLen > readSize) { overray = new byte[lastLen - readSize]; overLen = 0; }
            for (int i = 0; i < lastLen; i++) {
                if (i < readSize) { buffer[cnt++] = mBuffer[i]; }
                else { overray[overLen++] = mBuffer[i]; }
            }
        }
        // Cleared before decoding so that only bytes overflowing this call's new frame are carried
        // forward.
        mBuffer = null;
        /** 判断要不要加载 */
        if (cnt >= readSize) { mBuffer = overray; return readSize; }
        /** 加载新数据 */
        try {
            while (cnt < readSize && !mFinished) {
                Header frameHeader = mBitStream.readFrame(); /** 解码MP3帧的头 */
                if (frameHeader == null) { /** 解码完毕 */
                    mFinished = true;
                } else {
                    /** 获取1152 * chl * 2Byte采样点数据 */
                    SampleBuffer decodedSamples = (SampleBuffer) mDecoder.decodeFrame(frameHeader, mBitStream);
                    /** 重采样为16kHz单声道 */
                    short[] pcm = to16kHzMono(decodedSamples.getBuffer(), decodedSamples.getBufferLength(),
                            decodedSamples.getSampleFrequency(), decodedSamples.getChannelCount());
                    byte[] samples = shorts2Bytes(pcm, mBigEndian); /** 将short转换为byte */
                    /** 处理数据 */
                    int len = samples.length; int lastOverLen = 0;
                    // Since the loop stops once cnt reaches readSize, only the last decoded frame
                    // can overflow, so mBuffer is sized to exactly its excess.
                    if (readSize < cnt + len) {
                        mBuffer = new byte[cnt + len - readSize];
                    }
                    for (int i = 0; i < len; ++i) {
                        if (cnt < readSize) {
                            buffer[cnt++] = samples[i];
                        } else {
                            mBuffer[lastOverLen++] = samples[i];
                        }
                    }
                }
                /** 关闭当前帧，继续读取下一帧 */
                mBitStream.closeFrame();
            }
        } catch (BitstreamException | DecoderException e) {
            // A bitstream or decode error ends this read with what was gathered; mFinished stays
            // false, so the next call tries to read a frame again.
            e.printStackTrace();
        }
        return cnt;
    }
}
