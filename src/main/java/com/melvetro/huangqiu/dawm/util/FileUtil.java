/*
 * Builds storage paths for app data and turns a Bitmap or a file into a Base64 string. The
 * external-storage paths are null when no card is mounted, so callers must check for null. The
 * voice directory is in internal storage and is created on demand.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.melvetro.huangqiu.dawm.application.DawmApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 文件相关工具类
 * 
 */
public final class FileUtil {

	/**
	 * 获取SD路径
	 */
	public static String getSDPath() {
		String sdPath = null;
		// Only the MEDIA_MOUNTED state counts, so a card mounted read-only also yields null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			sdPath = sdDir.toString() + "/dawm/";
		}
		return sdPath;
	}
	
	public static String getApkPath() {
		String sdPath = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
		Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			sdPath = sdDir.toString() + "/dawm/apk/";
		}
		return sdPath;
	}
	
	public static String getVoicePath() {
		String sdPath = DawmApplication.getInstance().getApplicationContext()
				.getFilesDir().getAbsolutePath()
				+ "/voice/";
		File file = new File(sdPath);
		// mkdirs also creates any missing parent directories; the path string is returned either
		// way.
		if(!file.exists()){
			file.mkdirs();
		}
		return sdPath;
	}
	
	/**
	 * 将一个Bitmap转换为字符串
	 */
	public static String bitmapToBase64(Bitmap image) {

		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			// A null image skips encoding, and the method returns null.
			if (image != null) {
				baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect; the whole bitmap
				// becomes PNG bytes, and DEFAULT Base64 inserts line breaks into the output.
				image.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.flush();
				baos.close();
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes,
						Base64.DEFAULT);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	/**
	 * 文件转base64
	 */
	public static String fileToBase64(String filePath) {

		String result = null;
		File file = new File(filePath);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);

			// The buffer is sized from the file length, so the whole file is held in memory. A
			// missing file goes to the FileNotFoundException branch and yields null.
			byte[] buffer = new byte[(int) file.length()];
			try {
				in.read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					return result;
				}
			}
			return Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
		}
		return result;
	}
}
