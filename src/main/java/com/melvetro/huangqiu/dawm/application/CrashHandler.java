/*
 * Installs itself as the process-wide uncaught exception handler and keeps the handler that was
 * set before it. On a crash it shows a toast on a separate looper thread and turns the stack trace
 * into text. If the network is available, it sends a JSON report with the version, device id,
 * device info and trace through ReportTask, which adds a JsonObjectRequest to a Netroid queue. It
 * then waits three seconds and kills the process, so init must run before any crash is handled.
 */
package com.melvetro.huangqiu.dawm.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.NetworkUtil;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.image.cache.Netroid;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并上报错误日志
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Application context set by init; the toast thread and the report code both read it.
	 */
	Context context;
	/**
	 * Default handler found at init time; it is only called when handled ends up false.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance;

	private CrashHandler() {
	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public final void init(Context ct) {
		context = ct;
		// The previous default is saved before this instance replaces it, so it stays reachable as
		// a fallback.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		boolean handled = true;
		if (ex != null) {
			// Toast.show needs a thread with a Looper, so a new thread prepares one and loops to
			// process the toast's messages while this handler carries on.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(context, "很抱歉，程序出现异常", Toast.LENGTH_LONG)
							.show();
					Looper.loop();
				}
			}.start();

			// The stack trace is printed into a StringWriter to get it as a single String.
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			printWriter.close();
			String error = writer.toString();

			if (error == null) {
				handled = false;
			} else {
				JSONObject dataJSON = new JSONObject();
				// The msg field is the device info text followed directly by the trace.
				String msg = ClickUtil.getDeviceInfo() + error;
				try {
					// With no network, nothing is sent, but the process is still killed below.
					if (NetworkUtil.isNetworkAvailable(context)) {
						PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
								context.getPackageName(), 1);
						if (packageInfo != null) {
							try {
								dataJSON.put("vname",
										packageInfo.versionName == null ? "not set"
												: packageInfo.versionName);
								dataJSON.put("vcode", packageInfo.versionCode);
								dataJSON.put("did", ClickUtil.getDeviceId(context));
								dataJSON.put("msg", msg);
								ReportTask reportTask = new ReportTask(
										dataJSON, "http://203.0.113.10/DawmBaseServer/client/exception.do", context);
								// doInBackground only adds the request to the queue, and the
								// queue's own threads do the sending.
								reportTask.execute(new Object());
							} catch (JSONException ignored) {

							}
						} else {
							// Fallback payload when package info is null; vcode is the string "0"
							// here, while the branch above stores an int.
							try {
								dataJSON.put("vname", "not set");
								dataJSON.put("vcode", "0");
								dataJSON.put("did", ClickUtil.getDeviceId(context));
								dataJSON.put("msg", msg);
								ReportTask reportTask = new ReportTask(
										dataJSON, "http://203.0.113.10/DawmBaseServer/client/exception.do", context);
								reportTask.execute(new Object());
							} catch (JSONException ignored) {
							}
						}
					}
				} catch (PackageManager.NameNotFoundException ignored) {

				}
			}
		}

		if ((!handled) && (this.defaultHandler != null)) {
			this.defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The three-second pause gives the toast thread and the queued report time to run
				// before the process ends.
				Thread.sleep(3000L);
			} catch (InterruptedException ignored) {
			}
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}

	public final class ReportTask extends AsyncTask<Object, Object, Object> {

		private JSONObject body = null;

		private String url = null;

		protected RequestQueue queue;

		public ReportTask(JSONObject data, String endPoint, Context context) {
			this.body = data;
			this.url = endPoint;
			// Each task builds its own request queue, with a disk cache in "dawmDir" under the app
			// cache dir capped at 50 * 1024 * 1024 = 52,428,800 bytes.
			File httpCacheDir = new File(context.getCacheDir(), "dawmDir");
			queue = Netroid.newRequestQueue(context, new DiskCache(httpCacheDir,
					50 * 1024 * 1024));
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// The listener is null, so the response reaches no callback.
			JsonObjectRequest request = new JsonObjectRequest(url, body, null);
			// 5000 ms initial timeout, one retry, backoff multiplier 1.0.
			request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
			request.addHeader("Accept-Charset", "UTF-8");
			queue.add(request);
			return null;
		}
	}
}
