// Stand-in for the Baidu map SDK's SDKInitializer: the stand-in map draws nothing, so it has no engine
// to start; it keeps the application context for the SDK's search clients (GeoCoder).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context = null;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext();
	}

	/** The context given at initialisation, or null before it. */
	public static Context getContext() {
		return context;
	}
}
