/*
 * Builds a WavGenerator from the fragments, a decoder that SoundFormatDetector picks for the
 * background path, and the output path, then returns what its run reports.
 */
package com.lanvifen.audiocompose.decoder;

import java.util.List;

/**
 * <p>@Description: 语音片段与背景音合成为wav文件</p>
 */
public class SoundFileConcatUtils {

    public static boolean concat(boolean noBgm, List<AudioFragment> fragments, String bgmPath, String outPath) {
        return new WavGenerator(fragments, SoundFormatDetector.getDecoder(bgmPath), outPath, bgmPath).run(noBgm);
    }
}
