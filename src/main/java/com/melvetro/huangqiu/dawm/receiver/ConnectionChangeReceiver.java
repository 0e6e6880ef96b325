/*
 * Extends the platform broadcast receiver, but onReceive has an empty body, so every delivered
 * intent is ignored.
 */
package com.melvetro.huangqiu.dawm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
