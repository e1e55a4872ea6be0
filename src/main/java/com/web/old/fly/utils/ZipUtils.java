/*
 * Unzips and zips as tasks submitted to an executor the caller supplies, so both methods return
 * before any work starts. unzipFile reports start, then finish or error, to an optional listener
 * on the executor's thread. zipFile only logs failures.
 */
package com.web.old.fly.utils;

import com.syvinix.utils.CLogger;
import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Zips and unzips on the given executor (zip4j); an empty password opens a plain zip.
 */
public class ZipUtils {

	public interface UnzipListener {
		void unzipStart();

		void unzipFinish();

		void unzipPing();

		void unzipError(String msg);
	}

	public static void unzipFile(String folderPath, String fileName, String targetPath, String password, UnzipListener listener, ExecutorService executor) {
		executor.submit(() -> {
			if (listener != null) {
				listener.unzipStart();
			}
			File file = new File(folderPath, fileName);
			try (ZipFile zipFile = password == null || password.isEmpty() ? new ZipFile(file) : new ZipFile(file, password.toCharArray())) {
				// unzipFinish follows only after every entry is extracted into targetPath.
				// Try-with-resources closes the archive either way.
				zipFile.extractAll(targetPath);
				if (listener != null) {
					listener.unzipFinish();
				}
			} catch (Exception e) {
				CLogger.e("ZipUtils", "解压失败=====>" + e.getMessage());
				if (listener != null) {
					listener.unzipError("解压失败\n" + e.getMessage());
				}
			}
		});
	}

	public static void zipFile(String fromPath, String toPath, ExecutorService executor) {
		executor.submit(() -> {
			File from = new File(fromPath);
			try (ZipFile zipFile = new ZipFile(toPath)) {
				// A folder is added with its contents, and anything else as a single file. The
				// caller is never told when or whether it finished.
				if (from.isDirectory()) {
					zipFile.addFolder(from);
				} else {
					zipFile.addFile(from);
				}
			} catch (Exception e) {
				CLogger.e("ZipUtils", "压缩失败=====>" + e.getMessage());
			}
		});
	}
}
