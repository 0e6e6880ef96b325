// Stand-in for the GeTui push SDK's Logger: writes to Android's log.
package com.igexin.tools.common.log;

import android.util.Log;

public final class Logger {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
