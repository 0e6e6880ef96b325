/*
 * Downloads voice files named in start intents into the voice folder, queueing one request per
 * start, and stops once every queued download has succeeded or failed. The queue and downloader
 * are created lazily on the first non-null start and then reused. pendingCount tracks how many
 * requests are still in flight, and onDestroy cancels downloads and stops the queue.
 */
package com.melvetro.huangqiu.dawm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvetro.huangqiu.dawm.util.FileUtil;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.FileDownloadRequest;
import com.melvetro.network.netroid.toolbox.FileDownloader;
import com.melvetro.network.netroid.image.cache.Netroid;

import java.io.File;

/**
 * 声音文件下载服务
 */
public class DownLoadVoiceService extends Service {
	private String voiceDir = null;
	private String fileName = null;
	private RequestQueue requestQueue = null;
	private FileDownloader downloader;
	/**
	 * Raised for each queued download and lowered in onSuccess and onError; the service stops when
	 * it reaches zero.
	 */
	private int pendingCount = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// A null intent arrives on a system restart. With nothing pending the service stops, and
		// START_NOT_STICKY keeps it from being restarted again.
		if (intent == null) {
			if (pendingCount == 0) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		// The same name serves as both the local file name and the remote path part: name x is
		// saved at voiceDir + x and fetched from the sound path + x, so voiceDir needs a trailing
		// separator.
		fileName = intent.getStringExtra("name");
		
		voiceDir = FileUtil.getVoicePath();
		File dir = new File(voiceDir);
		if(!dir.exists())
			dir.mkdirs();
		
		if (requestQueue == null) {
			requestQueue = Netroid.newRequestQueue(getApplicationContext(), null);
			downloader = new FileDownloader(requestQueue) {
				@Override
				public FileDownloadRequest buildRequest(String url,
						String filePath) {
					return new FileDownloadRequest(url,filePath) {
						@Override
						public void prepare() {
							this.addHeader("Accept-Encoding", "identity");
							super.prepare();
						}
					};
				}
			};
		}
		pendingCount++;
		downloader.add(voiceDir + fileName, "http://www.app.example/ResourceServer/sound/" + fileName, new Listener() {

			@Override
			public void onSuccess(Object paramT) {
				pendingCount--;
				if (pendingCount <= 0) {
					stopSelf();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onProgressChange(long totalSize, long downloadedSize) {
				super.onProgressChange(totalSize, downloadedSize);
			}
			@Override
			public void onError(NetroidError error) {
				super.onError(error);
				pendingCount--;
				if (pendingCount <= 0) {
					stopSelf();
				}
			}
		});
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		if (downloader!=null) {
			downloader.clearAll();
		}
		if (requestQueue!=null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}
}
