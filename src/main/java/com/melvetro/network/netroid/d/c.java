package com.melvetro.network.netroid.d;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.b.b;

import java.util.ArrayList;
import java.util.List;

/** File downloader: queues downloads of urls into files, and cancels them all on a(). */
public class c {

	private final RequestQueue requestQueue;
	private final List<b> downloads = new ArrayList<b>();

	public c(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	/** Builds the request for one download; callers override it to add headers. */
	public b a(String url, String storeFilePath) {
		return new b(url, storeFilePath);
	}

	/** Downloads url into storeFilePath, telling the listener its progress and end. */
	public b a(String storeFilePath, String url, Listener<Void> listener) {
		b request = a(url, storeFilePath);
		request.setListener(listener);
		downloads.add(request);
		requestQueue.add(request);
		return request;
	}

	/** Cancels every download still running. */
	public void a() {
		for (b request : downloads) {
			request.cancel();
		}
		downloads.clear();
	}
}
