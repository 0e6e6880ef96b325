/*
 * Passes text unchanged to TrafficLogger.logTraffic and holds no state of its own.
 */
package com.melvetro.huangqiu.dawm.util.log;

import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;

/**
 * 日志：流量日志交给TrafficLogger记录
 */
public final class LogUtil {

	public static void traLog(String logContent) {
		TrafficLogger.logTraffic(logContent);
	}
}
