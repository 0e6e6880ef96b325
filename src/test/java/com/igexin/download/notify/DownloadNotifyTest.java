/*
 * Checks two download-notification paths under Robolectric. In the first, a push-started download
 * is served from the StubServer release and must end with a saved file equal to the release body
 * and a finished notification. In the second, NotifyCleaner's CleanupTask is run by hand: once to
 * repost an expired notification and empty notifyTimes, and again to leave the timer null.
 */
package com.igexin.download.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.igexin.download.DownloadInfo;
import com.igexin.sdk.PushDelivery;
import com.melvetro.huangqiu.dawm.AppDriver;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifyTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aPushedDownloadIsSavedWithItsNotification() throws Exception {
		byte[] body = "dawm-apk-bytes".getBytes("UTF-8");
		StubServer server = StubServer.start();
		try {
			// The download is answered from this release state, so body is the exact byte content
			// the saved file must match at the end.
			server.with(state -> state.release = new State.Release(2, "2.0", "", body));
			FileDownloader downloader = PushDelivery.download(context, "http://www.app.example/download/app.apk", "dawm.apk", true);
			// The wait ends only when the notification under downloader.notificationId carries
			// FLAG_AUTO_CANCEL; a null notification, or one without that flag, keeps the main
			// looper idling.
			AppDriver.waitUntil("the download", () -> {
				Notification notification = shadowOf(manager).getNotification(downloader.notificationId);
				return notification != null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0;
			});

			assertArrayEquals(body, Files.readAllBytes(downloader.downloadedFile.toPath()));
			Notification notification = shadowOf(manager).getNotification(downloader.notificationId);
			assertEquals("正在下载", notification.tickerText);
			// The finished notification must no longer carry FLAG_ONGOING_EVENT, so it is
			// dismissable.
			assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
		} finally {
			server.stop();
		}
	}

	@Test
	public void cleanupTaskReplacesAnExpiredNotification() {
		NotifyCleaner cleaner = new NotifyCleaner(context, 60000);
		cleaner.notifyUpdated(new DownloadInfo(7, "dawm.apk", 40, 100));
		// Backdating id 7 by 61000 ms puts it 1000 ms past the 60000 given to the cleaner, so the
		// task treats it as expired.
		cleaner.notifyTimes.put(7, System.currentTimeMillis() - 61000);
		new CleanupTask(cleaner).run();

		// The notification id is the download id shifted left by 11: 7 << 11 = 14336.
		Notification notification = shadowOf(manager).getNotification(7 << 11);
		assertEquals("dawm.apk", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("40%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, cleaner.notifyTimes.size());
		// A second run, with notifyTimes already empty, must leave the cleaner's timer null.
		new CleanupTask(cleaner).run();
		assertNull(cleaner.timer);
	}
}
