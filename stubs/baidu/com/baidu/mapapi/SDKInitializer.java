// Stand-in for the Baidu map SDK's SDKInitializer: the stand-in map draws nothing, so it has no engine
// to start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
