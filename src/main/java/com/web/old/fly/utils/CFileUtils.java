package com.web.old.fly.utils;

import android.net.Uri;

import java.io.File;

public class CFileUtils {

	/**
	 * Deletes a file or a folder with everything in it; true when something was deleted.
	 */
	public static boolean deleteFile(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		if (!file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/**
	 * The last segment of the url's path.
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String path = Uri.parse(url).getPath();
		return path == null ? null : new File(path).getName();
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}
}
