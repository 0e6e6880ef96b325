/*
 * Checks the server for a newer build and, when one is offered, downloads the package in the
 * background, verifies its signature and announces it by broadcast. onCreate builds the request
 * queue and a file downloader whose requests ask for uncompressed bodies. onStartCommand posts a
 * version-check request, and that request's success callback starts the download. The download's
 * success callback compares signatures before broadcasting the file path and description. The
 * error and cancel callbacks of both requests, and the download's success callback, call stopSelf,
 * and onDestroy cancels downloads and stops the queue.
 */
package com.melvetro.huangqiu.dawm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.FileDownloadRequest;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.toolbox.FileDownloader;
import com.melvetro.network.netroid.image.cache.Netroid;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台更新服务
 */
public class AutoDownloadService extends Service {
	private RequestQueue requestQueue = null;
	FileDownloader downloader = null;
	
	String savePath = null;
	String fileName = "dawm.apk";
	/**
	 * Release notes from the check response's "de" key, kept in a field so the later download
	 * callback can put them in the broadcast.
	 */
	String description = null;

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		requestQueue = Netroid.newRequestQueue(getApplicationContext(), null);
		
		downloader = new FileDownloader(requestQueue) {
			@Override
			public FileDownloadRequest buildRequest(String url,
					String filePath) {
				return new FileDownloadRequest(url,filePath) {
					@Override
					public void prepare() {
						// Identity encoding asks the server not to compress the body, so the saved
						// bytes are the package itself; the header is set before super.prepare
						// runs.
						this.addHeader("Accept-Encoding", "identity");
						super.prepare();
					}
				};
			}
		};
		// savePath and fileName are joined by plain string concatenation, so this path needs a
		// trailing separator for the package to land inside the folder.
		savePath = FileUtil.getApkPath();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		downloader.clearAll();
		requestQueue.stop();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startid) {
		
		try {
			JSONObject json = new JSONObject();
			// The server decides from this version code whether an update exists.
			json.put("vc", ClickUtil.getVersionCode(this));
			
			final JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10/BaseServer/client/checkupdate.do", json, new Listener() {
	
				@Override
				public void onSuccess(Object paramObject) {
					JSONObject result = (JSONObject)paramObject;
					try {
						String serverResult = result.getString("res");
						// Only "0" leads to a download; any other value stops the service with
						// nothing fetched.
						if("0".equals(serverResult)) {
							description = result.getString("de");
							final String savePathString = savePath + fileName;
							File apk = new File(savePathString);
							// Any old package at the same path is removed first and the parent
							// folders are made, so the downloader writes into a fresh file.
							if(apk.exists()) {
								apk.delete();
							}
							apk.getParentFile().mkdirs();
							
							downloader.add(savePathString, 
									"http://www.app.example/download/app.apk", 
									new Listener() {
								@Override
								public void onSuccess(Object paramT) {
									File downloaded = new File(savePath + fileName);
									// A package not signed like the installed app is deleted, and
									// nothing is broadcast.
									if (!hasAppSignature(AutoDownloadService.this, downloaded)) {
										downloaded.delete();
										stopSelf();
										return;
									}
									Intent intent = new Intent();
									intent.putExtra("file", savePath + fileName);
									intent.putExtra("description", description);
									intent.setAction("com.melvetro.huangqiu.dawm.receiver.MESSAGE_RECEIVED_ACTION");
									// Receivers of this action tell this notice apart by the TAG
									// extra; the file and description extras carry the saved path
									// and the notes.
									intent.putExtra("TAG", 1145);
									sendBroadcast(intent);
									stopSelf();
								}
								
								@Override
								public void onError(NetroidError error) {
									super.onError(error);
									stopSelf();
								}
								
								@Override
								public void onCancel() {
									super.onCancel();
									stopSelf();
								}
							});
						} else {
							stopSelf();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(NetroidError error) {
					super.onError(error);
					stopSelf();
				}
				
				@Override
				public void onCancel() {
					super.onCancel();
					stopSelf();
				}
			});
			
			requestQueue.add(request);
		} catch (Exception ex) {
			
		}
    	
		return super.onStartCommand(intent, flags, startid);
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
}
