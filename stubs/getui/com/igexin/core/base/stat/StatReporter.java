// Stand-in for the GeTui push SDK's StatReporter, which reports event codes to GeTui's statistics
// server. No such server is reachable here, so each report is only logged.
package com.igexin.core.base.stat;

import com.igexin.core.base.bean.PushMessageInfo;
import com.igexin.tools.common.log.Logger;

public final class StatReporter {

	private static final StatReporter instance = new StatReporter();

	public static StatReporter getInstance() {
		return instance;
	}

	public static void report(PushMessageInfo messageInfo, String eventCode) {
		Logger.log("STAT", eventCode);
	}
}
