/*
 * Reads a whole file into bytes or UTF-8 text, giving null when reading fails. Writing text is
 * handed to FileUtils.writeFile.
 */
package com.web.old.fly.utils;

import com.syvinix.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileIOUtils {

	public static byte[] readFile2BytesByStream(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole file is buffered in memory, so its size is bounded by the heap.
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String readFile2String(String path) {
		byte[] bytes = readFile2BytesByStream(new File(path));
		// A failed read stays null here rather than becoming empty text.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static boolean writeFileFromString(String path, String content) {
		return FileUtils.writeFile(path, content);
	}
}
