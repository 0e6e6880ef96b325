// Stand-in for the GeTui push SDK's delivery to the app. The SDK hands what reaches the device to the app's push
// receiver as a broadcast whose extras hold int "action": 10001 with a pass-through payload (byte[] "payload"), or
// 10002 with the device's client id (String "clientid"). No push connection exists here: the host hands the
// payloads the server stand-in queued for the logged-in account (StubServer.pushes(acc)) to deliver(...).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PushDelivery {

	/** The broadcast action the app's push receiver listens for (its manifest intent filter). */
	public static final String ACTION = "com.igexin.sdk.action.PUSH";

	private PushDelivery() {
	}

	/** Hands one pass-through payload to the app (action 10001). */
	public static void payload(Context context, String payload) {
		send(context, new Intent(ACTION).putExtra("action", 10001).putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
	}

	/** Hands the client id to the app (action 10002). */
	public static void clientId(Context context, String clientId) {
		send(context, new Intent(ACTION).putExtra("action", 10002).putExtra("clientid", clientId));
	}

	/** Takes every queued payload out of the list, in order, and hands each to the app. */
	public static void deliver(Context context, List<String> queued) {
		synchronized (queued) {
			while (!queued.isEmpty()) {
				payload(context, queued.remove(0));
			}
		}
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
