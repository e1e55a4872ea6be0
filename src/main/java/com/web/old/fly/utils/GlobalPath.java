package com.web.old.fly.utils;

import com.syvinix.utils.CUtils;

import java.io.File;

/**
 * Folders in the app's storage, each ending in a separator and created on first use.
 */
public class GlobalPath {
	private static final String ROOT = CUtils.getContext().getFilesDir().getAbsolutePath() + File.separator;
	public static String HTML_PATH = ROOT + "html" + File.separator;
	public static String HTML_DOWNLOAD = ROOT + "download" + File.separator;
	public static String EXAM_QUES_PATH = ROOT + "exam" + File.separator;
	public static String RECORD_PATH = ROOT + "record" + File.separator;
	public static String JUDGE_LOCAL_AGAIN = ROOT + "judge" + File.separator;

	static {
		for (String path : new String[]{HTML_PATH, HTML_DOWNLOAD, EXAM_QUES_PATH, RECORD_PATH, JUDGE_LOCAL_AGAIN}) {
			new File(path).mkdirs();
		}
	}
}
