/*
 * Appends traffic snapshots for this app to a text log. logTraffic reads the uid's cumulative
 * received and sent bytes through AppInfoReader, then adds a caller-supplied location tag and the
 * current time. It hands the text to writeLog, which prefixes a timestamp and a caller frame and
 * appends it to a file under the SD path.
 */
package com.melvetro.huangqiu.dawm.traffic;

import android.content.Context;
import android.text.format.Formatter;

import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.DateUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TrafficLogger {

	/**
	 * @Title: logTraffic
	 * @Description: 记录流量
	 */
	public static void logTraffic(String logContent) {
		if (null == logContent) {
			return;
		}

		Context context = DawmApplication.getInstance()
				.getApplicationContext();
		AppInfoReader reader = new AppInfoReader(context);
		AppTrafficInfo info = reader.getAppInfo();
		// When the app's own package is not found, nothing is logged.
		if (info != null) {
			long mReceive = info.getDownloadBytes();
			long mSend = info.getUploadBytes();

			Date date = new Date();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuilder builder = new StringBuilder();
			// Blank lines separate successive entries in the appended file.
			builder.append("\n\n\n\n");
			builder.append("检测位置：");
			builder.append(logContent);

			String content = builder.append("\n时间：").append(format.format(date))
					.append("\n下载所产生的流量：")
					.append(Formatter.formatFileSize(context, mReceive))
					.append("\n上传所产生的流量：")
					.append(Formatter.formatFileSize(context, mSend))
					.append("\n总流量：")
					.append(Formatter.formatFileSize(context, mReceive + mSend))
					.toString();

			writeLog(content);
		}
	}

	private static String writeLog(String logContent) {
		// Index 3 of the current stack trace supplies the class and method name written in
		// parentheses.
		StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
		StringBuffer sb = new StringBuffer(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss")).append('(')
				.append(stacks[3].getClassName()).append(":")
				.append(stacks[3].getMethodName()).append(')').append(' ')
				.append(logContent).append("\n");

		try {
			File dir = new File(FileUtil.getSDPath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The true flag opens the file in append mode, so earlier entries are kept; mkdirs
			// above creates the directory first.
			FileWriter writer = new FileWriter(
					FileUtil.getSDPath() + "dawmLog.txt", true);
			try {
				writer.write(sb.toString());
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Always null; the result carries nothing.
		return null;
	}
}
