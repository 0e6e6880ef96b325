/*
 * Gzips a string into another string and back. Text is encoded as UTF-8 bytes and compressed, and
 * the compressed bytes are carried in a String through ISO-8859-1. That charset maps each byte
 * 0–255 to one char, so decompress can recover the exact bytes with the same charset.
 */
package com.melvetro.huangqiu.dawm.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip格式压缩/解压缩工具类
 */
public final class GzipUtil {
	public static String utf8Charset = "UTF-8";
	public static String latin1Charset = "ISO-8859-1";
	public static int bufferSize = 256;

	/**
	 * @Title: compress
	 * @Description: 压缩
	 */
	public static String compress(String str) {
		// Null or empty input is returned as is, while decompress returns null for both.
		if (str == null || str.length() <= 0) {
			return str;
		}

		String compressed = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(utf8Charset));
			// finish writes the gzip trailer into out before its bytes are read; without it the
			// output would be incomplete.
			gzip.finish();
			gzip.flush();
			compressed = out.toString(latin1Charset);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (gzip != null) {
					gzip.close();
				}
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null if an IOException occurred.
		return compressed;
	}

	/**
	 * @Title: decompress
	 * @Description: 解压
	 */
	public static String decompress(String str) {
		if (str == null || str.length() <= 0) {
			return null;
		}

		String decompressed = null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream gzip = null;
		try {
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(str.getBytes(latin1Charset));

			gzip = new GZIPInputStream(in);
			byte[] buffer = new byte[bufferSize];
			int offset = -1;
			// read returns -1 at end of stream; each pass copies up to bufferSize (256)
			// decompressed bytes.
			while ((offset = gzip.read(buffer)) >= 0) {
				out.write(buffer, 0, offset);
			}
			decompressed = out.toString(utf8Charset);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (gzip != null) {
					gzip.close();
				}
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return decompressed;
	}
}
