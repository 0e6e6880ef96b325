// Stand-in for the GeTui push SDK's DbManager, which takes messages (such as MessageWhat.WHAT_TOAST) for
// the SDK's own screens. The stand-in SDK has no screens, so the messages are dropped.
package com.igexin.cache;

import android.os.Message;

public final class DbManager {

	private static final DbManager instance = new DbManager();

	public static DbManager getInstance() {
		return instance;
	}

	public void sendMessage(Message message) {
	}
}
