package com.garrivan.mp3;

import android.content.Context;

import java.io.File;

/**
 * Where voice files live: the "voice" folder of the app's private files, the same folder
 * FileUtil.getVoicePath() names.
 */
public class MP3FileUtil {

	/**
	 * The folder path with a trailing "/", created when missing, so a file name can be appended.
	 */
	public static String getVoicePath(Context context) {
		String path = context.getFilesDir().getAbsolutePath() + "/voice/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * A new recording's file name, unique by time.
	 */
	public static String newVoiceFileName() {
		return System.currentTimeMillis() + ".mp3";
	}
}
