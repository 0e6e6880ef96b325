package com.garrivan.mp3;

import android.content.Context;

import com.melvetro.huangqiu.dawm.util.FileUtil;

/**
 * Where voice files live: the app's voice folder, as FileUtil.getVoicePath() names it.
 */
public class MP3FileUtil {

	/**
	 * The folder path with a trailing "/", created when missing, so a file name can be appended.
	 */
	public static String getVoicePath(Context context) {
		return FileUtil.getVoicePath();
	}
}
