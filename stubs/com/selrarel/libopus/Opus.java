// Stand-in for the SDK's native Opus wrapper (libopus through JNI): hands on to Concentus, the pure-Java
// Opus codec (io.github.jaredmdobson:concentus), as one 16 kHz mono VOIP encoder giving raw packets.
package com.selrarel.libopus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class Opus {
    // 60 ms of 16 kHz mono 16-bit PCM, the largest legal Opus frame at this rate
    private static final int FRAME_BYTES = 1920;
    private static OpusEncoder encoder;

    public static synchronized void init() {
        try {
            encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encodes one chunk of up to 1920 bytes; a shorter last chunk is padded with silence to a legal frame. */
    public static synchronized byte[] encode(byte[] pcm) {
        if (encoder == null) {
            init();
        }
        byte[] frame = pcm.length == FRAME_BYTES ? pcm : Arrays.copyOf(pcm, FRAME_BYTES);
        byte[] packet = new byte[1275];
        try {
            int length = encoder.encode(frame, 0, FRAME_BYTES / 2, packet, 0, packet.length);
            return Arrays.copyOf(packet, length);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void release() {
        encoder = null;
    }
}
