package com.lanvifen.audiocompose.decoder;

import android.media.MediaPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>@Description: 写wav文件</p>
 */
public class WavGenerator {

    public static final int FREQUENCY = 16000;
    public static final int CHANNELS = 1;
    public static final int BITS = 16;
    /**
     * 16000 samples/s × 2 bytes × 1 channel / 1000 ms = 32 bytes per millisecond.
     */
    public static final int BYTE_PER_MS = 32;
    public static final byte EMPTY_BYTE = 0x00;

    private RandomAccessFile mDesFile; /** 写 */
    private BaseDecoder mBgm; private BaseDecoder originBgm;
    private boolean mBigEndian; /** 大小端 */
    private List<AudioFragment> mInput;
    /**
     * 72 ms, which is 2304 bytes. The count is even, so chunks never split a 16-bit sample.
     */
    private static final int CHUNK_SIZE = BYTE_PER_MS * 72;
    private String mBgmFile;

    public WavGenerator(List<AudioFragment> input, BaseDecoder bgm, String des, String bgmFile) {
        mBgm = bgm; originBgm = bgm; mInput = input;
        mBgmFile = bgmFile;
        // Sorts the caller's list in place by start position. run depends on this order for its
        // lead-in, gap and tail offsets.
        Collections.sort(mInput, new Comparator<AudioFragment>() {
            @Override
            public int compare(AudioFragment o1, AudioFragment o2) {
                return o1.mPosition - o2.mPosition;
            }
        });
        this.mBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
        try {
            mDesFile = new RandomAccessFile(des, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace(); mDesFile = null;
        }
    }


    /**
     * Fills in the two size fields that writeWavHeader left at 0, and closes the file even if that
     * fails. reverseBytes is needed because RandomAccessFile writes big-endian. For example, a
     * 64044-byte file gets RIFF size 64036 and data size 64000.
     */
    private static void closeWavFile(RandomAccessFile file) throws IOException {
        try {
            /** RIFF chunk length - length 4 included */
            file.seek(4);
            file.writeInt(Integer.reverseBytes((int)(file.length() - 8)));
            /** size of the data sub-chunk */
            file.seek(40);
            file.writeInt(Integer.reverseBytes((int)(file.length() - 44)));
        } finally { file.close(); }
    }

    /**
     * Writes the 44-byte header for 16 kHz mono 16-bit PCM: byte rate 16000 × 16 × 1 / 8 = 32000,
     * block align 2.
     */
    private static void writeWavHeader(RandomAccessFile file) {
        try {
            /** RIFF chunk descriptor */
            file.writeBytes("RIFF");
            file.writeInt(0); /** RIFF chunk length - at 4 */
            file.writeBytes("WAVE");
            /** fmt sub chunk */
            file.writeBytes("fmt ");
            file.writeInt(Integer.reverseBytes(16)); /** sub chunk length: 16 */
            file.writeShort(Short.reverseBytes((short) 1)); /** pcm format */
            file.writeShort(Short.reverseBytes((short) CHANNELS)); /** channel count */
            file.writeInt(Integer.reverseBytes(FREQUENCY)); /** sample frequency */
            /**
             * byte rate.
             * SampleRate * NumChannels * BitsPerSample/8
             */
            file.writeInt(Integer.reverseBytes(FREQUENCY * BITS * CHANNELS / 8));
            /**
             * block align
             * NumChannels * BitsPerSample/8  The number of bytes for one sample including all channels
             */
            file.writeShort(Short.reverseBytes((short) (BITS * CHANNELS / 8)));
            file.writeShort(Short.reverseBytes((short) BITS)); /** bit per sample */
            /** data subchunk */
            file.writeBytes("data");
            file.writeInt(0); /** data chunk length - 44 */
            /** data has write here */
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Output order is: background up to the first fragment, each fragment over background,
     * background in each gap, then any background tail. offset counts background bytes consumed
     * along that timeline. noBgm removes background only under fragments.
     */
    public boolean run(boolean noBgm) {
        // Returns false without writing if the output could not be opened or there are no
        // fragments, and closes the output and the background.
        if (mDesFile == null || mInput.size() == 0) { try { originBgm.close(); if (mDesFile != null) mDesFile.close(); } catch (IOException e) { e.printStackTrace(); } return false; }
        writeWavHeader(mDesFile); /** 写入头文件 */
        int num = mInput.size();
        byte[] bgmCache = new byte[CHUNK_SIZE]; int readCnt = 0;
        byte[] voiceCache = new byte[CHUNK_SIZE]; long offset = 0;
        /** 1.bgm拉去最开始的部分 */
        if (mInput.get(0).mPosition > 0) {
            // For example, a first fragment at 500 ms needs 16000 bytes of lead-in.
            long preposition = mInput.get(0).mPosition * BYTE_PER_MS;
            offset = 0;
            int temp = 0;
            try {
                while ((temp = mBgm.read(bgmCache, (int) Math.min(CHUNK_SIZE, preposition - offset))) > 0) {
                    // Reads no further than the first fragment, so output stops exactly there and
                    // offset stays on the timeline (a trimmed chunk would skip background and
                    // place every later fragment early).
                    if ((offset += temp) >= preposition) {
                        // mix with a null second array returns the first unchanged, so this writes
                        // raw background.
                        mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0,
                                temp - (int) (offset - preposition));
                        break;
                    } else {
                        mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, temp);
                    }
                }
                /**
                 * 如果 offset<preposition 背景音已读完
                 * 用静音补齐到第一段语音的位置
                 */
                if (offset < preposition) {
                    // A silent decoder never runs out, so this loop always reaches preposition.
                    mBgm = new PcmDecoder(null);
                    while ((temp = mBgm.read(bgmCache, (int) Math.min(CHUNK_SIZE, preposition - offset))) > 0) {
                        if ((offset += temp) >= preposition) {
                            mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0,
                                    temp - (int) (offset - preposition));
                            break;
                        } else {
                            mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, temp);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /** 2.拉去每一段voice */
        /**
         * 第一个语音和结束的语音之间，还有区间
         * 注入：初始偏移不在开始上
         */
        for (int i = 0; i < num; i++) {
            AudioFragment sound = mInput.get(i);
            // Each fragment gets its own decoder, chosen by its own detected format.
            BaseDecoder voice = SoundFormatDetector.getDecoder(sound.mFile);
            // A fragment that cannot be opened or decoded fails the compose: its silent decoder never
            // ends, so a whole-file (-1) duration would write forever.
            if (voice.isEmpty()) { try { originBgm.close(); mDesFile.close(); } catch (IOException e) { e.printStackTrace(); } return false; }
            int readVoice = 0; long voiceOffset = 0;
            // Converts the duration from milliseconds to bytes. A negative duration plays the
            // whole file.
            long mustOffset = sound.mDuration * BYTE_PER_MS;
            if (sound.mDuration < 0) { mustOffset = Long.MAX_VALUE; }
            try {
                while ((readVoice = voice.read(voiceCache, CHUNK_SIZE)) > 0) {
                    // bgmCache is cleared so that a short background read leaves silence in the
                    // mix, not stale samples.
                    Arrays.fill(bgmCache, EMPTY_BYTE); /** 这里一定要填充，因为 mDesFile.write(mix(bgmCache, voiceCache)... */
                    /** 语音文件播放完毕 */
                    if ((voiceOffset += readVoice) >= mustOffset) {
                        voice.close();
                        /** compute the len should be read */
                        int sizeNeed = readVoice - (int) (voiceOffset - mustOffset);
                        /** write backgroundVoice */
                        if (sizeNeed > 0) {
                            // Only bytes up to the duration limit are written. For example, a 1000
                            // ms fragment (32000 bytes) ends in its 14th chunk at 32256, so
                            // sizeNeed is 2304 - 256 = 2048. Background is read for the same byte
                            // count; offset moves by it even once the background has ended (read -1 or 0).
                            mBgm.read(bgmCache, sizeNeed); offset += sizeNeed;
                            if (noBgm) {
                                mDesFile.write(PcmDataMixer.mix(voiceCache, null, mBigEndian), 0, sizeNeed);
                            } else {
                                mDesFile.write(PcmDataMixer.mix(voiceCache, bgmCache, mBigEndian), 0, sizeNeed);
                            }
                        }
                        Arrays.fill(voiceCache, EMPTY_BYTE); /** this line is essential */
                        break;
                    } else {
                        /** compute the count should be write */
                        int sizeNeed = readVoice;
                        mBgm.read(bgmCache, sizeNeed); offset += sizeNeed;
                        if (noBgm) {
                            mDesFile.write(PcmDataMixer.mix(voiceCache, null, mBigEndian), 0, sizeNeed);
                        } else {
                            mDesFile.write(PcmDataMixer.mix(voiceCache, bgmCache, mBigEndian), 0, sizeNeed);
                        }
                        Arrays.fill(voiceCache, EMPTY_BYTE); /** this line is essential */
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                voice.close();
            }
            /** 原音频文件已经播放完毕，此时背景音的偏移量为当前offset */
            long compare = i < num - 1
                    ? mInput.get(i + 1).mPosition * BYTE_PER_MS : Long.MAX_VALUE;
            // compare is the next fragment's byte position, or unbounded after the last fragment.
            // A silent background after the last fragment would never end, so the loop stops here
            // instead.
            if (mBgm.isEmpty() && i == num - 1) {
                break;
            }
            try {
                int readSize = (int) (compare - offset);
                readCnt = 0;
                if (readSize > CHUNK_SIZE) { readSize = CHUNK_SIZE; }
                // Writes background alone until the next fragment's position or until the
                // background ends, reading at most one chunk at a time.
                while ((readCnt = mBgm.read(bgmCache, readSize)) > 0) {
                    offset += readCnt;
                    readSize = (int) (compare - offset);
                    if (readSize > CHUNK_SIZE) { readSize = CHUNK_SIZE; }
                    mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, readCnt);
                }
                /**
                 * 背景音已读完但还未到下一段语音的位置
                 * 用静音补齐
                 */
                if (offset < compare && (i < num - 1)) {
                    // Silence pads the rest of the gap. It also stays in mBgm, so later fragments
                    // are mixed with silence.
                    mBgm = new PcmDecoder(null);
                    while ((readCnt = mBgm.read(bgmCache, (int) Math.min(CHUNK_SIZE, compare - offset))) > 0) {
                        if ((offset += readCnt) >= compare) {
                            // Output lands exactly on compare, and offset with it.
                            readCnt -= (int) (offset - compare);
                            if (readCnt > 0) mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, readCnt);
                            break;
                        } else {
                            mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, readCnt);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 这里需要做判断，以语音文件的位置+时长 与 背景音文件的时长比较
         */
        long voiceEndOffset = ((mInput.get(mInput.size() - 1).mPosition +
                mInput.get(mInput.size() - 1).mDuration) * BYTE_PER_MS);
        // Background length in bytes, from its playback time in milliseconds. The tail is written
        // only if the background outlasts the last fragment's end.
        long bgmOffset = getAudioFileVoiceTime(mBgmFile) * BYTE_PER_MS;
        if (bgmOffset > voiceEndOffset) { /** 背景音频比原声长 */
            // Reads at most one chunk, and never past the background's length.
            int readSize = ((int) (bgmOffset - offset)) <
                    CHUNK_SIZE ? ((int) (bgmOffset - offset)) : CHUNK_SIZE;
            readCnt = 0;
            try {
                while ((readCnt = mBgm.read(bgmCache, readSize)) > 0) {
                    offset += readCnt;
                    readSize = ((int) (bgmOffset - offset)) <
                            CHUNK_SIZE ? ((int) (bgmOffset - offset)) : CHUNK_SIZE;
                    mDesFile.write(PcmDataMixer.mix(bgmCache, null, mBigEndian), 0, readCnt);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mBgm.close();
            }
        }

        // The background is closed here whether or not it had a tail or was swapped for silence.
        originBgm.close();
        try {
            // The size fields are written last because they come from the final file length.
            closeWavFile(mDesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true even if writes failed along the way, since those errors are only logged.
        return true;
    }

    /**
     * Returns the playback time in milliseconds. Returns 0 for a null or empty path, or when an
     * IOException occurs.
     */
    public long getAudioFileVoiceTime(String filePath) {
        if (filePath == null || filePath.isEmpty())
            return 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        long voiceTime = 0;
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            voiceTime = mediaPlayer.getDuration();
            mediaPlayer.stop();
        } catch (IOException e) { }
        mediaPlayer.reset();
        mediaPlayer.release();
        return voiceTime;
    }
}
