/*
 * Sends one JSON request through a Netroid queue that has a disk cache. The constructor builds the
 * queue, and executing the task adds the request to it from a background thread.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.os.AsyncTask;

import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.image.cache.Netroid;

import java.io.File;

import org.json.JSONObject;

/**
 * 通过Netroid发送json请求（带磁盘缓存）
 * 
 */

public final class CacheRequestTask extends AsyncTask<Object, Object, Object> {

	/** Netroid请求队列 */
	protected RequestQueue requestQueue = null;

	/** 请求的json */
	private JSONObject json = null;
	/** 请求的url */
	private String url = null;

	public CacheRequestTask(JSONObject json, String url, Context context) {
		this.json = json;
		this.url = url;
		File dir = new File(context.getCacheDir(), "dawmDir");
		// 52428800 bytes is 50 × 1024 × 1024, so this is a 50 MB cache under the app cache
		// directory; each task instance builds its own queue on that same directory.
		requestQueue = Netroid.newRequestQueue(context, new DiskCache(dir,
				52428800));
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		JsonObjectRequest request = new JsonObjectRequest(url, json, null);

		// The retry policy uses a 5000 ms timeout, one retry and a backoff multiplier of 1.0, so
		// the retry keeps the same timeout.
		request.setRetryPolicy(new DefaultRetryPolicy(5000,
				1,
				1.0F));
		request.addHeader("Accept-Charset", "UTF-8");

		requestQueue.add(request);

		// Returns right after queueing; the task does not wait for the response.
		return null;
	}

}
