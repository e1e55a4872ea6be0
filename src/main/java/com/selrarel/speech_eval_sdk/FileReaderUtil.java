/*
 * Opens text files in the platform's default charset. readFirstLine reads and closes the file in
 * one call; openReader returns an open reader, which the caller must close, for example with
 * closeQuietly. I/O failures are printed and turned into null.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileReaderUtil {
	public static String readFirstLine(String filePath) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			try {
				// This is also null for an empty file, so it can't be told apart from a failure.
				String readLine = bufferedReader.readLine();
				bufferedReader.close();
				return readLine;
			} catch (Throwable throwable) {
				bufferedReader.close();
				throw throwable;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	public static void closeQuietly(BufferedReader bufferedReader) {
		if (bufferedReader == null) {
			return;
		}
		try {
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static BufferedReader openReader(String filePath) {
		try {
			return new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
