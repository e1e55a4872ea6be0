/*
 * Writes and reads RIFF/WAVE audio. createWavFile opens a new file with a 44-byte header whose two
 * size fields are zero. The caller appends PCM samples, and finalizeWavHeader then fills in the
 * sizes and closes the file. stripWavHeader removes a WAV header from a stream that arrives in
 * byte chunks, keeping state in the static pendingHeader between calls, so calls for different
 * streams must not be interleaved.
 */
package com.selrarel.speech_eval_sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileUtil {
	/**
	 * Holds the bytes of a chunk that ended before its data chunk was found; it is null when
	 * nothing is pending.
	 */
	public static byte[] pendingHeader = null;

	public static void finalizeWavHeader(RandomAccessFile randomAccessFile) throws Exception {
		// RandomAccessFile writes big-endian, so reverseBytes turns each value into a
		// little-endian WAV field. For a 32,044-byte file, the RIFF size at offset 4 becomes
		// 32,036 and the data size at offset 40 becomes 32,000. The file is closed even if a write
		// fails.
		try {
			randomAccessFile.seek(4);
			randomAccessFile.writeInt(Integer.reverseBytes((int) (randomAccessFile.length() - 8)));
			randomAccessFile.seek(40);
			randomAccessFile.writeInt(Integer.reverseBytes((int) (randomAccessFile.length() - 44)));
		} finally {
			randomAccessFile.close();
		}
	}

	// Writes a 16 kHz, mono, 16-bit PCM header; the size fields are filled in by finalizeWavHeader.
	public static RandomAccessFile createWavFile(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		} else {
			File parentFile = file.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
		}
		RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
		randomAccessFile.writeBytes("RIFF");
		randomAccessFile.writeInt(0);
		randomAccessFile.writeBytes("WAVE");
		randomAccessFile.writeBytes("fmt ");
		randomAccessFile.writeInt(Integer.reverseBytes(16));
		randomAccessFile.writeShort(Short.reverseBytes((short) 1));
		randomAccessFile.writeShort(Short.reverseBytes((short) 1));
		randomAccessFile.writeInt(Integer.reverseBytes(16000));
		// The byte rate is 16000 samples × 1 channel × 2 bytes = 32000, and the block align that
		// follows is 2 bytes.
		randomAccessFile.writeInt(Integer.reverseBytes(32000));
		randomAccessFile.writeShort(Short.reverseBytes((short) 2));
		randomAccessFile.writeShort(Short.reverseBytes((short) 16));
		randomAccessFile.writeBytes("data");
		randomAccessFile.writeInt(0);
		return randomAccessFile;
	}

	public static boolean isRiffWave(byte[] data) {
		if (!"RIFF".equals(readChunkId(data, 0))) {
			return false;
		}
		return "WAVE".equals(readChunkId(data, 8));
	}

	/**
	 * Masking with 0xff stops sign extension; for example, the bytes 10 00 00 00 decode to 16.
	 */
	public static int readLittleEndianInt(byte[] data, int offset) {
		return ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
	}

	public static String readChunkId(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < 4; index++) {
			// Each byte is cast straight to a char, so offset through offset+3 must be inside the
			// array.
			sb.append((char) data[offset + index]);
		}
		return sb.toString();
	}

	// Returns the audio after the WAV header; an incomplete header is kept and prepended to the next chunk.
	public static byte[] stripWavHeader(byte[] data) {
		byte[] pending = pendingHeader;
		// The pending bytes always begin with "RIFF...WAVE" and are at least 12 bytes long, so the
		// combined buffer passes the check below.
		if (pending != null) {
			byte[] combined = new byte[data.length + pending.length];
			System.arraycopy(pending, 0, combined, 0, pending.length);
			System.arraycopy(data, 0, combined, pendingHeader.length, data.length);
			data = combined;
		}
		if (data.length < 12 || !isRiffWave(data)) {
			return data;
		}
		int offset = 12;
		// This walks chunks from offset 12, each a 4-byte id, a 4-byte size and a body. In a
		// standard 44-byte header, "fmt " at 12 has size 16, so the next chunk is at 36; that is
		// "data", and its body starts at 44.
		while (offset + 3 < data.length) {
			String chunkId = readChunkId(data, offset);
			int sizeOffset = offset + 4;
			if (sizeOffset + 3 >= data.length) {
				break;
			}
			int chunkSize = readLittleEndianInt(data, sizeOffset);
			int bodyOffset = sizeOffset + 4;
			if ("data".equals(chunkId)) {
				// The data chunk's size field is ignored, and every byte after the body start is
				// returned as audio.
				byte[] audio = new byte[data.length - bodyOffset];
				System.arraycopy(data, bodyOffset, audio, 0, data.length - bodyOffset);
				pendingHeader = null;
				return audio;
			}
			offset = bodyOffset + chunkSize;
			if (offset >= data.length) {
				break;
			}
		}
		// The header is still incomplete, so the whole buffer is saved for the next call and
		// nothing is returned yet.
		byte[] buffered = new byte[data.length];
		pendingHeader = buffered;
		System.arraycopy(data, 0, buffered, 0, data.length);
		return new byte[0];
	}

}
