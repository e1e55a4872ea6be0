/*
 * Classifies an audio file and picks its decoder. The first four bytes are matched against ID3,
 * FLV, RIFF and an MPEG frame sync; only when none match is MediaExtractor asked for the first
 * audio track, where audio/mpeg counts as MP3. Unopenable files count as PCM, and getDecoder maps
 * everything but PCM, WAV and MP3 to a silent decoder.
 */
package com.lanvifen.audiocompose.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundFormatDetector {

    public static final int FORMAT_PCM = 0x00;
    public static final int FORMAT_WAV = 0x01;
    public static final int FORMAT_MP3 = 0x02;
    public static final int FORMAT_FLV = 0x04;
    public static final int FORMAT_UNKNOWN = 0x05;

    /**
     * 先按文件头判断格式，无法识别时用MediaExtractor检测第一条音轨
     */
    public static int detectFormat(String file) {
        int fileFormat = detectFormatByTag(file);
        if (fileFormat != FORMAT_UNKNOWN) { return fileFormat; }
        MediaExtractor extractor = new MediaExtractor();
        // If the extractor cannot open the file it is treated as raw PCM.
        try { extractor.setDataSource(file); } catch (IOException e) { e.printStackTrace(); extractor.release(); return FORMAT_PCM; }
        MediaFormat audioFormat = null;
        for (int trackIndex = 0; trackIndex < extractor.getTrackCount(); ++trackIndex) {
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Stops at the first audio track; any audio type other than audio/mpeg leaves the
            // result FORMAT_UNKNOWN.
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(trackIndex);
                if (mime.equalsIgnoreCase("audio/mpeg")) {
                    fileFormat = FORMAT_MP3;
                    audioFormat = format;
                    break;
                } else {
                    audioFormat = format; break;
                }
            }
        }
        extractor.release();
        // The found track format is only logged; it does not change the result.
        if (audioFormat == null ) {
            return fileFormat;
        }
        Log.d("ttt", "mediaFormat=" + audioFormat.toString());
        return fileFormat;
    }

    private static int detectFormatByTag(String file) {
        // A null path or missing file is treated as raw PCM.
        if (file == null) { return FORMAT_PCM; }
        FileInputStream in;
        try { in = new FileInputStream(file); } catch (FileNotFoundException e) { e.printStackTrace(); return FORMAT_PCM; }
        byte[] buffer = new byte[4];
        try {
            // A file shorter than four bytes leaves the rest of the buffer zero, which matches no
            // tag.
            in.read(buffer, 0, 4);
            char ch0 = (char) (0x00ff & buffer[0]);
            char ch1 = (char) (0x00ff & buffer[1]);
            char ch2 = (char) (0x00ff & buffer[2]);
            char ch3 = (char) (0x00ff & buffer[3]);
            if (ch0=='I' && ch1=='D' && ch2=='3') {
                return FORMAT_MP3;
            } else if (ch0=='F' && ch1=='L' && ch2=='V') {
                return FORMAT_FLV;
            } else if (ch0=='R' && ch1=='I' && ch2=='F' && ch3=='F') {
                return FORMAT_WAV;
            } else if ((ch0 & 0xff ) == 0xff && ch1 >= 0xe0 ) { /** 111 ......... */
                return FORMAT_MP3;
            } else {
                return FORMAT_UNKNOWN;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (in != null) { in.close(); } } catch (IOException e) { e.printStackTrace(); }
        }
        // Reached only when reading the tag throws.
        return FORMAT_PCM;
    }

    /**
     * 根据音频文件的格式生成对应解码解析器
     * @param file 当前音频文件路径
     * @return 编码解析器
     */
    public static BaseDecoder getDecoder(String file) {
        BaseDecoder decoder;
        switch (detectFormat(file)) {
            case FORMAT_PCM: decoder = new PcmDecoder(file); break; /** 原生pcm */
            case FORMAT_WAV: decoder = new WavDecoder(file); break; /** wav 格式 */
            case FORMAT_MP3: decoder = new Mp3Decoder(file); break; /** mp3 格式 */
            // FLV and unknown formats get a decoder with no file, which reads as silence.
            default: decoder = new PcmDecoder(null); break; /** 其他格式文件不处理 */
        }

        return decoder;
    }
}
