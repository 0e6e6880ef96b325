// Stand-in for the GeTui push SDK's delivery to the app. The SDK hands what reaches the device to the app's push
// receiver as a broadcast whose extras hold int "action" 10001 and a pass-through payload (byte[] "payload"). No
// push connection exists here: the host hands the payloads the server stand-in queued for the logged-in account
// (StubServer.pushes(acc)) to deliver(...). A push that asks the device to download a file goes to download(...).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import com.igexin.core.base.bean.PushMessageInfo;
import com.igexin.core.feature.action.download.task.DownloadRequest;
import com.igexin.download.notify.FileDownloader;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PushDelivery {

	/** The broadcast action the app's push receiver listens for (its manifest intent filter). */
	public static final String ACTION = "com.igexin.sdk.action.PUSH";

	/** Hands one pass-through payload to the app (action 10001). */
	public static void payload(Context context, String payload) {
		context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra("action", 10001)
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8)));
	}

	/** Takes every queued payload out of the list, in order, and hands each to the app. */
	public static void deliver(Context context, List<String> queued) {
		synchronized (queued) {
			while (!queued.isEmpty()) {
				payload(context, queued.remove(0));
			}
		}
	}

	/** Hands one download that a push asks for to FileDownloader, on its own thread, as the SDK does. */
	public static FileDownloader download(Context context, String url, String name, boolean showProgress) {
		FileDownloader downloader = new FileDownloader(
				new DownloadRequest(new PushMessageInfo(), url, name, null, null, showProgress), context);
		new Thread(downloader).start();
		return downloader;
	}
}
