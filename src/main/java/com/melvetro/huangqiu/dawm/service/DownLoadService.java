/*
 * Downloads the app package with Apache HttpClient on a worker thread, shows progress in an
 * ongoing notification and opens the system installer when the file's signature matches. A single
 * download is tracked under key 365. That key serves as the progressMap key, the notification id
 * and the message arg1, and a start while the key is present does nothing. The worker posts
 * messages to DownloadHandler, which runs on the looper of onCreate's thread and updates the
 * shared static notification. The handler's what codes are 3 for progress, 2 for completion and 4
 * for failure.
 */
package com.melvetro.huangqiu.dawm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownLoadService extends Service {
	/**
	 * Built in onStartCommand and rewritten by the handler for each progress and completion
	 * message, so both sides share this one instance.
	 */
	private static Notification notification = null;
	private static NotificationManager notificationManager = null;
	/**
	 * Checked by the read loop and by the post-download branch. Once it is true, the loop stops
	 * and the partial file is deleted instead of installed.
	 */
	static boolean cancelled = false;

	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Holds the last reported percentage for each download key; an entry's presence marks that
	 * download as running.
	 */
	public static Map<Integer, Integer> progressMap = new HashMap<Integer, Integer>();

	public static Context serviceContext = null;
	
	static DownloadHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// onCreate runs on the main thread, so this handler processes messages there, which is
		// where Toast and notification calls are made.
		handler = new DownloadHandler(Looper.myLooper(), this);
		serviceContext = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// 启动一个下载任务
		if (!progressMap.containsKey(365)) {

			notification = new Notification();

			// 通知图标
			int icon = android.R.drawable.stat_sys_download;
			notification.icon = icon;
			// 通知内容
			String tickerText = "大爱无名" + "开始下载";
			notification.tickerText = tickerText;
			// 发生时间
			notification.when = System.currentTimeMillis();

			// 设置LED灯
			notification.defaults = Notification.DEFAULT_LIGHTS;
			// 下载通知是正在运行的
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;

			Intent notificationIntent = new Intent(serviceContext,
					DownLoadService.class);

			PendingIntent contentIntent = PendingIntent.getActivity(
					serviceContext, 365,
					notificationIntent, 0);

			notification.setLatestEventInfo(serviceContext, "大爱无名",
					"0%", contentIntent);

			// Seeded with 0 before the worker starts, so the progress comparison in the loop never
			// reads a missing entry.
			progressMap.put(365, 0);
			notificationManager.notify(365,
					notification);

			executor.execute(new Runnable() {

				@Override
				public void run() {
					File file = null;
					DefaultHttpClient client = null;
					try {
						// The route planner takes proxy settings from the default ProxySelector
						// instead of always connecting directly.
						client = new DefaultHttpClient(); client.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null));

						HttpGet httpGet = new HttpGet("http://www.app.example/download/app.apk");

						HttpResponse response = client.execute(httpGet);
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						InputStream is = entity.getContent();

						FileOutputStream fileOutputStream = null;
						if (is != null) {
							// 创建文件
							file = new File(FileUtil.getApkPath());
							// getApkPath is treated as a folder here, and the name is added with
							// File, so no trailing separator is needed.
							if (!file.exists()) {
								file.mkdirs();
							}
							// Any earlier package is deleted and an empty file is created, so
							// writing always starts from zero bytes.
							file = new File(file, "dawm.apk");
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();

							BufferedInputStream bis = new BufferedInputStream(
									is);
							BufferedOutputStream bos = null;
							try {
								fileOutputStream = new FileOutputStream(file);
								bos = new BufferedOutputStream(
										fileOutputStream);

								// 每次写入数据和通知栏的进度
								byte[] b = new byte[1024];
								long total = 0;
								int chars_read = 0;

								while ((chars_read = bis.read(b)) != -1
										&& !cancelled) {
									bos.write(b, 0, chars_read);

									total += chars_read;
									// Percent of Content-Length received; for example, 512 of 2048
									// bytes gives 25. With no length, getContentLength returns -1,
									// the value comes out negative and no progress is posted.
									int p = (int) (((double) total / (double) length) * 100);
									// A message goes out only when the whole percentage rises, so
									// about a hundred updates at most are posted rather than one
									// per 1 KB read.
									if ((p - progressMap
											.get(365)) > 0) {

										progressMap.put(365,
												p);

										Message msg = handler.obtainMessage(
												3,
												Integer.valueOf(p));

										Bundle bundle = new Bundle();
										bundle.putString("name", "大爱无名");
										msg.setData(bundle);

										msg.arg1 = 365;
										handler.sendMessage(msg);

									} 
								}

								bos.flush();
							} finally {
								// The nested finally closes the input stream even if closing the
								// output stream throws.
								try {
									if (bos != null) {
										bos.close();
									}
								} finally {
									bis.close();
								}
							}
						} 

						// A cancelled run skips both checks. Otherwise, a signature mismatch
						// deletes the file and reports failure, and a match hands the file to the
						// handler for install.
						if (!cancelled && file != null
								&& !hasAppSignature(serviceContext, file)) {
							file.delete();

							Message msg = handler.obtainMessage(
									4, "大爱无名"
											+ "下载失败：安装包签名不一致");

							msg.arg1 = 365;

							handler.sendMessage(msg);
						} else if (!cancelled) {
							Message msg = handler.obtainMessage(
									2, file);
							msg.arg1 = 365;

							Bundle bundle = new Bundle();
							bundle.putString("name", "大爱无名");
							msg.setData(bundle);

							handler.sendMessage(msg);
						} else {
							file.delete();
						}

					} catch (ClientProtocolException e) {
						// Every failure path deletes the partial file and posts a what-4 message,
						// whose text the handler shows as a toast.
						if (file != null && file.exists()) {
							file.delete();
						}

						Message msg = handler.obtainMessage(
								4, "大爱无名"
										+ "下载失败：网络异常！");

						msg.arg1 = 365;

						handler.sendMessage(msg);

					} catch (IOException e) {
						if (file != null && file.exists()) {
							file.delete();
						}

						Message msg = handler.obtainMessage(
								4, "大爱无名"
										+ "下载失败：文件传输异常");

						msg.arg1 = 365;

						handler.sendMessage(msg);

					} catch (Exception e) {
						if (file != null && file.exists()) {
							file.delete();
						}

						Message msg = handler.obtainMessage(
								4, "大爱无名"
										+ "下载失败," + e.getMessage());

						msg.arg1 = 365;

						handler.sendMessage(msg);
					} finally {
						// Shutting down the connection manager releases the client's connections
						// whatever the outcome.
						if (client != null) {
							client.getConnectionManager().shutdown();
						}
					}
				}
			});
		}

		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	final class DownloadHandler extends Handler {
		private Context context;

		public DownloadHandler(Looper loop, Context context) {
			super(loop);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}

			PendingIntent contentIntent;
			Bundle bundle;

			// Code 0 shows a toast and drops the key but leaves the notification up; code 4 also
			// cancels the notification.
			switch (msg.what) {
			case 0:
				Toast.makeText(this.context, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				progressMap.remove(msg.arg1);
				break;
			case 4: // 下载失败
				Toast.makeText(this.context, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				progressMap.remove(msg.arg1);
				notificationManager.cancel(msg.arg1);
				break;
			case 2: // 下载完成

				bundle = msg.getData();
				String name = bundle.getString("name");
				contentIntent = PendingIntent.getActivity(DownLoadService.this,
						msg.arg1,
						new Intent(DownLoadService.this, DownLoadService.class),
						0);

				// The 100% text is shown and then cancelled straight away, just before the
				// installer opens.
				notification.setLatestEventInfo(DownLoadService.this, name
						+ "下载完成", "100%", contentIntent);
				notificationManager.notify(msg.arg1, notification);

				progressMap.remove(msg.arg1);

				notificationManager.cancel(msg.arg1);

				// msg.obj is the File the worker saved and verified.
				installApk((File) msg.obj, this.context);

				break;
			case 3: // 更新进度
				bundle = msg.getData();
				String device = bundle.getString("name");
				contentIntent = PendingIntent.getActivity(DownLoadService.this,
						msg.arg1,
						new Intent(DownLoadService.this, DownLoadService.class),
						0);
				// Reads the percentage from progressMap, not msg.obj, so it shows the latest value
				// the worker stored.
				notification.setLatestEventInfo(DownLoadService.this, device
						+ "正在下载", String.valueOf(progressMap.get(msg.arg1))
						+ "%", contentIntent);
				notificationManager.notify(msg.arg1, notification);
				break;
			}
		}
	}

	/**
	 * Returns true only when the archive's signature array matches the installed app's element by
	 * element, in the same order. An unreadable or unsigned archive, or a failed lookup of the
	 * app's own package, gives false.
	 */
	private static boolean hasAppSignature(Context context, File apk) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void installApk(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the installer is launched from a service context, not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
