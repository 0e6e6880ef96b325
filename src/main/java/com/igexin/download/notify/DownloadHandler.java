package com.igexin.download.notify;

import android.app.Notification;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Ends a FileDownloader's run on its own thread: what 1 (file downloaded) leaves its notification at
 * 100% for the user to clear, what 2 (failed) takes the notification away.
 */
final class DownloadHandler extends Handler {
	private final FileDownloader downloader;

	DownloadHandler(FileDownloader downloader) {
		super(Looper.myLooper());
		this.downloader = downloader;
	}

	@Override
	public void handleMessage(Message msg) {
		if (downloader.notification != null && downloader.task.isShowProgress()) {
			if (msg.what == 1) {
				downloader.notification.flags = Notification.FLAG_AUTO_CANCEL;
				downloader.notificationManager.notify(downloader.notificationId, downloader.notification);
			} else {
				downloader.notificationManager.cancel(downloader.notificationId);
			}
		}
		Looper.myLooper().quit();
	}
}
