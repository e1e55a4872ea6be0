// Stand-in for the native LAME MP3 encoder (JNI library, served by no registry): encodes with jump3r (de.sciss:jump3r), only the members this project calls.
package com.syvinix.convert;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/** Encodes a 16-bit mono WAV file to MP3 and tells the listener when the MP3 is written. */
public class JNIConvertUtil {

    public interface onConvertListener {
        /** The MP3 at mp3Path is written; score is the one given to lame2Mp3WithScore. */
        void onConverted(String mp3Path, double score);
    }

    private onConvertListener listener;

    public void setListener(onConvertListener listener) {
        this.listener = listener;
    }

    /** Skips the 44-byte WAV header and encodes the samples at sampleRate; a failure calls no listener. */
    public void lame2Mp3WithScore(String wavPath, String mp3Path, int sampleRate, double score) {
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false),
                LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        try (InputStream in = new FileInputStream(wavPath); OutputStream out = new FileOutputStream(mp3Path)) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            in.skip(44);
            int read;
            while ((read = in.read(pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            encoder.close();
        }
        if (listener != null) {
            listener.onConverted(mp3Path, score);
        }
    }
}
