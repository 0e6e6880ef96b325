package com.igexin.download.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.igexin.download.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Watches download notifications (posted under id << 11). Each update is recorded with its time; a
 * CleanupTask run by the timer replaces every notification not updated for timeoutMillis with a plain
 * one that the user can clear, and stops the timer once nothing is left to watch.
 */
final class NotifyCleaner {
	final Context context;
	final NotificationManager notificationManager;
	final long timeoutMillis;
	final Map notifyTimes = new HashMap();
	final List expiredIds = new ArrayList();
	final Map<Integer, DownloadInfo> infos = new HashMap<Integer, DownloadInfo>();
	Timer timer = null;

	NotifyCleaner(Context context, long timeoutMillis) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.timeoutMillis = timeoutMillis;
	}

	/** Records that the notification of this download was just posted or updated. */
	void notifyUpdated(DownloadInfo info) {
		infos.put(info.id, info);
		notifyTimes.put(info.id, System.currentTimeMillis());
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new CleanupTask(this), timeoutMillis, timeoutMillis);
		}
	}

	void stopCleaning() {
		timer = null;
	}

	DownloadInfo findDownloadInfo(Integer id) {
		return infos.remove(id);
	}

	Notification buildNotification(NotificationManager manager, DownloadInfo info) {
		int percentage = info.totalBytes > 0 ? (int) (100L * info.currentBytes / info.totalBytes) : 0;
		return new Notification.Builder(context).setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(info.title).setContentText(percentage + "%").setAutoCancel(true).build();
	}
}
