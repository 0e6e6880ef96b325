/*
 * Converts timestamps in the compact yyyyMMddHHmmss form into display strings, computes second
 * differences between two such strings, and formats a file's modification date. formatNow and now
 * share one static formatter and set its pattern before every format. The parsing methods each
 * build their own formatter.
 */
package com.melvetro.huangqiu.dawm.util;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期操作类
 */
@SuppressLint("SimpleDateFormat")
public final class DateUtil {
	private static SimpleDateFormat formatter = new SimpleDateFormat();

	/**
	 * 将yyyyMMddHHmmSS格式时间转换为短时间字符串
	 * 
	 * @param date
	 *            :yyyyMMddHHmmSS
	 * 
	 *            输入20120305123030 输出 12-03-05 12:30，当天则输出 12:30
	 */
	public static String formatShortTime(String date) {
		String shortTime = "";
		// Null or inputs shorter than 12 characters yield an empty string; only the first 12
		// characters (date, hour, minute) are read.
		if (date == null || date.length() < 12) {
			return shortTime;
		}
		String nowFormat = formatNow("yyyyMMdd");
		String tmp = date.substring(0, 8);
		if (tmp.equals(nowFormat)) {
			shortTime = date.substring(8, 10) + ":" + date.substring(10, 12);
		} else {
			shortTime = date.substring(2, 4) + "-" + date.substring(4, 6) + "-"
					+ date.substring(6, 8) + " " + date.substring(8, 10) + ":"
					+ date.substring(10, 12);

		}
		return shortTime;
	}

	/**
	 * 将yyyyMMddHHmmss格式时间转换为相对时间字符串
	 * 
	 * @param date
	 *            :yyyyMMddHHmmss
	 * 
	 *            输出 刚刚、n分钟前、n小时前、1天前，更早则输出短时间格式
	 */
	public static String formatRelativeTime(String date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String relativeTime = "";
		try {
			Date subDate = dateFormat.parse(date);
			long mTime = subDate.getTime();
			Date nowDate = new Date();
			long nowTime = nowDate.getTime();
			// This is the difference in whole seconds; a date in the future gives a negative value
			// and falls through to 刚刚.
			long diffTime = (nowTime - mTime) / 1000;
			if (diffTime > 3600 * 24) {
				// diffTime / 1440 / 60 equals diffTime / 86400. For example, 100000 seconds gives
				// day 1 and prints 1天前, while 200000 seconds gives 2 and falls back to
				// formatShortTime.
				long day = diffTime / 1440 / 60;
				if ((int) day == 1) {
					return day + "天前";
				} else {
					return formatShortTime(date);
				}
			} else if (diffTime > 3600) {
				long h = diffTime / 3600;
				return h + "小时前";
			} else if (diffTime > 60) {
				long m = diffTime / 60;
				return m + "分钟前";
			} else {
				return "刚刚";
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Only reached on a parse failure, returning an empty string.
		return relativeTime;
	}

	/**
	 * @Title: formatNow
	 * @Description: 取得当前日期并格式化
	 */
	public static String formatNow(String format) {
		// Null or blank patterns fall back to yyyyMMddHHmmss, the same pattern now() uses.
		if (format == null || format.trim().equals("")) {
			formatter.applyPattern("yyyyMMddHHmmss");
		} else {
			formatter.applyPattern(format);
		}
		return formatter.format(new Date());
	}

	public static String now() {
		formatter.applyPattern("yyyyMMddHHmmss");
		return formatter.format(new Date());
	}

	/**
	 * @Title: secondsBetween
	 * @Description: 计算两个时间之间的秒差
	 */
	public static int secondsBetween(String before, String after) {
		int second = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			Date bDate = dateFormat.parse(before);
			Date aDate = dateFormat.parse(after);
			long bTmp = bDate.getTime();
			long aTmp = aDate.getTime();
			// The result is positive when after is later. Milliseconds are truncated to seconds
			// and cast to int, and an unparsable input returns 0.
			second = (int) ((aTmp - bTmp) / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return second;
	}
	
	public static String getFileDate(String filePath){
		File file = new File(filePath);  
		// Returned unchanged when the file does not exist.
		String fileDate = "1970-01-01";
		if (file.exists()) {  
			long lastModified = file.lastModified();
			fileDate = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).format(new Date(lastModified));  
		}
		
		return fileDate;
	}
}
