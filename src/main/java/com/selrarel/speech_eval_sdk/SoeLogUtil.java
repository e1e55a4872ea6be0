/*
 * Writes SDK log lines into dated files in a "soe-log" directory under the app's external files
 * directory, one file per day, language, online/offline mode and level, and later sends them to a
 * log endpoint. uploadPendingLogs drives sending: it groups log files by mode and language, merges
 * each group into an "upload_" file, reads those back into temporary files and uploads each with
 * device parameters. A successful upload deletes that group's log, upload and temporary files.
 * Without a network it only prunes old logs. The two language values below serve both as file-name
 * parts and as grouping keys.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeLogUtil {
	public static final SimpleDateFormat dayStampFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
	public static final String zhLangValue;
	public static final String enLangValue;

	/**
	 * Reports the outcome of uploadLogFile; it is called from inside the okhttp Callback given to
	 * HttpUtils.uploadFile, not on the caller's stack.
	 */
	public interface UploadCallback {
		void onUploadFailed();

		void onUploadSuccess();
	}

	static {
		zhLangValue = SpeechEval.LangType.zhHans.getValue();
		enLangValue = SpeechEval.LangType.enUS.getValue();
	}

	/**
	 * Multimap insert: the first file for a key creates its list, and later files are appended in
	 * call order.
	 */
	public static void addFileToMap(Map<String, List<File>> map, String key, File file) {
		if (map.containsKey(key)) {
			map.get(key).add(file);
		} else {
			ArrayList<File> arrayList = new ArrayList<>();
			arrayList.add(file);
			map.put(key, arrayList);
		}
	}

	/**
	 * Copies line by line, so every line, the last included, ends with "\n" in the target. A read
	 * error is printed and the rest of that file is skipped. The writer stays open for mergeFiles
	 * to close.
	 */
	public static void appendFileContent(BufferedWriter bufferedWriter, File file) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
			while (true) {
				String readLine = bufferedReader.readLine();
				if (readLine != null) {
					bufferedWriter.write(readLine + "\n");
				} else {
					bufferedReader.close();
					return;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Deletes dated log files that are older than 30 days.
	public static void deleteOldLogs(Context context) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		File[] listFiles = getLogDir(context).listFiles();
		if (listFiles == null) {
			return;
		}
		for (File file : listFiles) {
			// Only names that split into exactly four "_" parts are considered, which is the
			// day_lang_mode_level.log shape that writeLogLine produces.
			String[] split = file.getName().split("_");
			if (split.length == 4) {
				try {
					Date date = simpleDateFormat.parse(split[0]);
					// This counts whole days since midnight of the file's date. A file dated 31
					// days ago, checked at noon, gives 31, which is over 30, so it is deleted; one
					// dated 30 days ago gives 30 and is kept.
					if ((new Date().getTime() - date.getTime()) / 1000 / 3600 / 24 > 30) {
						file.delete();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Merges the log files of each language into one upload file.
	public static void uploadLogGroups(Context context, Map<String, List<File>> map, boolean online) {
		if (!map.isEmpty()) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
			String mode = online ? "online" : "offline";
			for (String langKey : map.keySet()) {
				List<File> list = map.get(langKey);
				// The name holds only today's date, the language key and the mode, so repeated
				// runs on the same day reuse one file. mergeFiles truncates it, so it is
				// rewritten, not extended.
				String fileName = "upload_" + simpleDateFormat.format(new Date()) + "_" + langKey + "_" + mode + ".log";
				File file = new File(context.getExternalFilesDir(null), fileName);
				System.out.println("SoeLog.createNewLog,fileName:" + file.getName());
				try {
					if (!file.exists()) {
						if (file.createNewFile()) {
							mergeFiles(list, file);
						} else {
							Log.e("SoeLog", "upload.log 创建失败");
						}
					} else {
						mergeFiles(list, file);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each value goes to a file with a random UUID name. A failed write is only printed and the
	 * key still maps to an empty or partial file, which is why uploadPendingLogs checks file
	 * lengths afterwards.
	 */
	public static Map<String, File> writeToTempFiles(File dir, Map<String, String> map) {
		HashMap<String, File> result = new HashMap<>();
		for (String key : map.keySet()) {
			File tempFile = new File(dir, UUID.randomUUID().toString());
			try (FileOutputStream out = new FileOutputStream(tempFile)) {
				out.write(map.get(key).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				e.printStackTrace();
			}
			result.put(key, tempFile);
		}
		return result;
	}

	/**
	 * Produces "[epochSeconds] [source] [action] [level] message", with the time in seconds, not
	 * milliseconds.
	 */
	public static String formatLogLine(String source, String action, String level, String message) {
		return String.format(Locale.CHINA, "[%d] [%s] [%s] [%s] %s", System.currentTimeMillis() / 1000, source, action, level, message);
	}

	/**
	 * If a plain file holds the "soe-log" name, it is deleted and a directory is made in its
	 * place. The results of mkdirs are not checked.
	 */
	public static File getLogDir(Context context) {
		File file = new File(context.getExternalFilesDir(null), "soe-log");
		if (file.exists() && file.isFile()) {
			file.delete();
			file.mkdirs();
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Returns a new mutable map on each call, so each upload can add its own "online" and
	 * "langType" without touching the others; userId is always empty.
	 */
	public static Map<String, String> buildBaseParams(Context context) {
		HashMap<String, String> params = new HashMap<>();
		params.put("sdk", "android");
		params.put("version", "1.2.2.10");
		params.put("os", "Android " + Build.VERSION.RELEASE);
		params.put("appId", SpeechEvalPrefs.getPrefString(context, "soe-app-id"));
		params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("userId", "");
		return params;
	}

	/**
	 * The three suffixes match every level name writeLogLine can produce, since it turns "normal"
	 * and "oov" into "info".
	 */
	public static boolean isLogFileName(File dir, String name) {
		return name.endsWith("_warning.log") || name.endsWith("_error.log") || name.endsWith("_info.log");
	}

	public static boolean isUploadFileName(File dir, String name) {
		return name.startsWith("upload_") && name.endsWith(".log");
	}

	public static boolean shouldLogError(ErrorCodes.ErrorCode errorCode) {
		String code = errorCode.getCode();
		// Only the three exact codes and codes that start with "110" or "13" pass; for example
		// "13005" passes and "12005" does not.
		return "23110".equals(code) || "23111".equals(code) || "23112".equals(code) || code.startsWith("110") || code.startsWith("13");
	}

	/**
	 * Writes only when online is false. The text is "code|message", with "|detail" added only when
	 * detail has non-space characters, so a detail of "  " is dropped.
	 */
	public static void logErrorDetail(Context context, String source, String action, String detail, ErrorCodes.ErrorCode errorCode, boolean online, SpeechEval.LangType langType) {
		if (online) {
			return;
		}
		String content = errorCode.getCode() + "|" + errorCode.getMessage();
		if (detail != null && !detail.trim().isEmpty()) {
			content = content + "|" + detail;
		}
		writeLogLine(context, source, action, "error", content, false, langType);
	}

	public static void logEntry(Context context, String source, String action, String level, String message, SpeechEval.LangType langType) {
		writeOfflineLog(context, source, action, level, message, langType);
	}

	public static void logWarningDetail(Context context, String source, String action, ErrorCodes.ErrorCode errorCode, boolean online, SpeechEval.LangType langType) {
		if (online) {
			return;
		}
		writeLogLine(context, source, action, "warning", errorCode.getCode() + "|" + errorCode.getMessage(), false, langType);
	}

	public static void writeLogLine(Context context, String source, String action, String level, String message, boolean online, SpeechEval.LangType langType) {
		// The line is formatted before the level is remapped, so a "normal" or "oov" entry keeps
		// its own level in the text but is stored in the "_info.log" file.
		String line = formatLogLine(source, action, level, message);
		File logDir = getLogDir(context);
		String mode = online ? "online" : "offline";
		if ("normal".equals(level) || "oov".equals(level)) {
			level = "info";
		}
		// An example name is "<yyyyMMdd>_<lang>_offline_error.log", which is the four-part shape
		// that deleteOldLogs and the grouping in uploadPendingLogs rely on.
		File file = new File(logDir, dayStampFormat.format(new Date()) + "_" + langType.getValue() + "_" + mode + "_" + level + ".log");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		appendLine(file, line);
	}

	public static void writeOfflineLog(Context context, String source, String action, String level, String message, SpeechEval.LangType langType) {
		writeLogLine(context, source, action, level, message, false, langType);
	}

	public static void writeOnlineError(Context context, String source, String action, ErrorCodes.ErrorCode errorCode, SpeechEval.LangType langType) {
		if (!shouldLogError(errorCode)) {
			return;
		}
		writeLogLine(context, source, action, "error", errorCode.getCode() + "|" + errorCode.getMessage(), true, langType);
	}

	public static void writeOnlineWarning(Context context, String source, String action, ErrorCodes.ErrorCode errorCode, SpeechEval.LangType langType) {
		if (!shouldLogError(errorCode)) {
			return;
		}
		writeLogLine(context, source, action, "warning", errorCode.getCode() + "|" + errorCode.getMessage(), true, langType);
	}

	/**
	 * Joins all files of a key into one string, with "\n" after each line. An unreadable file is
	 * printed and skipped, and a key with no readable content maps to "".
	 */
	public static Map<String, String> readLogContents(Map<String, List<File>> map) {
		HashMap<String, String> result = new HashMap<>();
		for (String key : map.keySet()) {
			StringBuilder sb = new StringBuilder();
			Iterator<File> iterator = map.get(key).iterator();
			while (iterator.hasNext()) {
				try {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(iterator.next())));
					while (true) {
						String readLine = bufferedReader.readLine();
						if (readLine != null) {
							sb.append(readLine);
							sb.append("\n");
						} else {
							bufferedReader.close();
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result.put(key, sb.toString());
		}
		return result;
	}

	public static File[] listSoeLogFiles(File dir) {
		// Does not create "soe-log" the way getLogDir does; if it is missing, listFiles returns
		// null and an empty array is returned instead.
		File[] listFiles = new File(dir, "soe-log").listFiles((file, name) -> isLogFileName(file, name));
		return listFiles == null ? new File[0] : listFiles;
	}

	/**
	 * Echoes the file to stdout, then uploads it asynchronously. Success requires status "00000".
	 * A non-JSON body counts as a failure. A local read error is rethrown unchecked.
	 */
	public static void uploadLogFile(Map<String, String> params, File file, UploadCallback uploadCallback) {
		System.out.println("SoeLog.uploadData");
		System.out.println(params);
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			while (true) {
				String readLine = bufferedReader.readLine();
				if (readLine != null) {
					System.out.println(readLine);
				} else {
					bufferedReader.close();
					// The upload starts only after the whole file has been echoed and the reader
					// closed.
					HttpUtils.uploadFile(ApiUrls.uploadLogUrl(), params, file, HttpUtils.TEXT_TYPE, new Callback() {
						@Override
						public void onFailure(@NonNull Call call, @NonNull IOException iOException) {
							iOException.printStackTrace();
							uploadCallback.onUploadFailed();
						}

						@Override
						public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
							String body = response.body().string();
							try {
								if ("00000".equals(new JSONObject(body).getString("status"))) {
									uploadCallback.onUploadSuccess();
								} else {
									uploadCallback.onUploadFailed();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								uploadCallback.onUploadFailed();
							}
						}
					});
					return;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// Groups the logs by mode and language, merges them into upload files and uploads them;
	// without a network only expired logs are removed.
	public static void uploadPendingLogs(Context context) {
		if (!HttpUtils.isNetworkAvailable(context)) {
			deleteOldLogs(context);
			return;
		}
		File externalFilesDir = context.getExternalFilesDir(null);
		File[] logFiles = listSoeLogFiles(externalFilesDir);
		Map<String, List<File>> onlineLogs = new HashMap<>();
		Map<String, List<File>> offlineLogs = new HashMap<>();
		// "online" is tested before "offline", and zh before en. A file matching neither language
		// is left out of both maps, so it is never uploaded or deleted here.
		for (File file : logFiles) {
			String name = file.getName();
			if (name.contains("online")) {
				if (name.contains(zhLangValue)) {
					addFileToMap(onlineLogs, zhLangValue, file);
				} else {
					if (name.contains(enLangValue)) {
						addFileToMap(onlineLogs, enLangValue, file);
					}
				}
			} else if (name.contains("offline")) {
				if (name.contains(zhLangValue)) {
					addFileToMap(offlineLogs, zhLangValue, file);
				} else {
					if (name.contains(enLangValue)) {
						addFileToMap(offlineLogs, enLangValue, file);
					}
				}
			}
		}
		// Each group is merged into that day's "upload_" file in the external files directory.
		uploadLogGroups(context, onlineLogs, true);
		uploadLogGroups(context, offlineLogs, false);
		// This picks up every "upload_" file, including ones from earlier runs. Those remain
		// because a failed upload deletes only its temporary file.
		File[] uploadFiles = externalFilesDir.listFiles((dir, name) -> isUploadFileName(dir, name));
		if (uploadFiles == null) {
			return;
		}
		Map<String, List<File>> onlineUploads = new HashMap<>();
		Map<String, List<File>> offlineUploads = new HashMap<>();
		for (File uploadFile : uploadFiles) {
			String uploadName = uploadFile.getName();
			if (uploadName.contains("online")) {
				if (uploadName.contains(zhLangValue)) {
					addFileToMap(onlineUploads, zhLangValue, uploadFile);
				} else {
					if (uploadName.contains(enLangValue)) {
						addFileToMap(onlineUploads, enLangValue, uploadFile);
					}
				}
			} else if (uploadName.contains("offline")) {
				if (uploadName.contains(zhLangValue)) {
					addFileToMap(offlineUploads, zhLangValue, uploadFile);
				} else {
					if (uploadName.contains(enLangValue)) {
						addFileToMap(offlineUploads, enLangValue, uploadFile);
					}
				}
			}
		}
		Map<String, String> onlineContents = readLogContents(onlineUploads);
		Map<String, String> offlineContents = readLogContents(offlineUploads);
		boolean onlineContentEmpty = true;
		// Upload files for a language with no content are deleted now; their log files in soe-log
		// are left in place.
		for (String key : onlineContents.keySet()) {
			if (onlineContents.get(key).isEmpty()) {
				for (File emptyFile : onlineUploads.get(key)) {
					emptyFile.delete();
				}
			} else {
				onlineContentEmpty = false;
			}
		}
		boolean offlineContentEmpty = true;
		for (String key : offlineContents.keySet()) {
			if (offlineContents.get(key).isEmpty()) {
				for (File emptyFile : offlineUploads.get(key)) {
					emptyFile.delete();
				}
			} else {
				offlineContentEmpty = false;
			}
		}
		if (onlineContentEmpty && offlineContentEmpty) {
			return;
		}
		// Temporary files are written for every key, including empty ones, so when a mode has any
		// non-empty key, every key of that mode is uploaded.
		Map<String, File> onlineTempFiles = writeToTempFiles(externalFilesDir, onlineContents);
		Map<String, File> offlineTempFiles = writeToTempFiles(externalFilesDir, offlineContents);
		Iterator<String> onlineIterator = onlineTempFiles.keySet().iterator();
		boolean onlineTempEmpty;
		while (true) {
			if (onlineIterator.hasNext()) {
				if (onlineTempFiles.get(onlineIterator.next()).length() > 0) {
					onlineTempEmpty = false;
					break;
				}
			} else {
				onlineTempEmpty = true;
				break;
			}
		}
		Iterator<String> offlineIterator = offlineTempFiles.keySet().iterator();
		boolean offlineTempEmpty;
		while (true) {
			if (!offlineIterator.hasNext()) {
				offlineTempEmpty = true;
				break;
			} else if (offlineTempFiles.get(offlineIterator.next()).length() > 0) {
				offlineTempEmpty = false;
				break;
			}
		}
		if (onlineTempEmpty && offlineTempEmpty) {
			for (String key : onlineTempFiles.keySet()) {
				onlineTempFiles.get(key).delete();
			}
			for (String key : offlineTempFiles.keySet()) {
				offlineTempFiles.get(key).delete();
			}
			return;
		}
		if (!onlineTempEmpty) {
			for (final String langKey : onlineTempFiles.keySet()) {
				// Each language gets its own parameter map and an asynchronous upload, and this
				// method returns before any callback runs.
				Map<String, String> params = buildBaseParams(context);
				params.put("online", "true");
				params.put("langType", langKey);
				final File tempFile = onlineTempFiles.get(langKey);
				uploadLogFile(params, tempFile, new UploadCallback() {
					@Override
					public void onUploadFailed() {
						tempFile.delete();
					}

					@Override
					public void onUploadSuccess() {
						// The containsKey guard is needed because an upload file left from an
						// earlier run may have no current log files, while onlineUploads always
						// holds the key, since the temporary keys come from it.
						for (File logFile : onlineLogs.containsKey(langKey) ? onlineLogs.get(langKey) : new ArrayList<File>()) {
							logFile.delete();
						}
						for (File uploadedFile : onlineUploads.get(langKey)) {
							uploadedFile.delete();
						}
						tempFile.delete();
					}
				});
			}
		} else {
			// This mode has nothing to send, so its empty temporary files are removed.
			for (String key : onlineTempFiles.keySet()) {
				onlineTempFiles.get(key).delete();
			}
		}
		if (!offlineTempEmpty) {
			for (final String langKey : offlineTempFiles.keySet()) {
				Map<String, String> params = buildBaseParams(context);
				params.put("online", "false");
				params.put("langType", langKey);
				final File tempFile = offlineTempFiles.get(langKey);
				uploadLogFile(params, tempFile, new UploadCallback() {
					@Override
					public void onUploadFailed() {
						tempFile.delete();
					}

					@Override
					public void onUploadSuccess() {
						for (File logFile : offlineLogs.containsKey(langKey) ? offlineLogs.get(langKey) : new ArrayList<File>()) {
							logFile.delete();
						}
						for (File uploadedFile : offlineUploads.get(langKey)) {
							uploadedFile.delete();
						}
						tempFile.delete();
					}
				});
			}
			// Returns here so the offline temporary files waiting for upload are not deleted by
			// the cleanup below.
			return;
		}
		for (String key : offlineTempFiles.keySet()) {
			offlineTempFiles.get(key).delete();
		}
	}

	/**
	 * FileWriter truncates the target, then the sources are written in list order.
	 */
	public static void mergeFiles(List<File> list, File file) throws IOException {
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
		for (File source : list) {
			appendFileContent(bufferedWriter, source);
		}
		bufferedWriter.flush();
		bufferedWriter.close();
	}

	public static void appendLine(File file, String line) {
		FileOutputStream fileOutputStream = null;
		try {
			// Opened in append mode, with the line encoded as UTF-8; the finally block flushes and
			// closes even after a failed write.
			fileOutputStream = new FileOutputStream(file, true);
			fileOutputStream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
