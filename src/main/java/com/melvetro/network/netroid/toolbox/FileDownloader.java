package com.melvetro.network.netroid.toolbox;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.request.FileDownloadRequest;

import java.util.ArrayList;
import java.util.List;

/** File downloader: queues downloads of urls into files, and cancels them all on clearAll(). */
public class FileDownloader {

	private final RequestQueue requestQueue;
	private final List<FileDownloadRequest> downloads = new ArrayList<FileDownloadRequest>();

	public FileDownloader(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	/** Builds the request for one download; callers override it to add headers. */
	public FileDownloadRequest buildRequest(String url, String storeFilePath) {
		return new FileDownloadRequest(url, storeFilePath);
	}

	/** Downloads url into storeFilePath, telling the listener its progress and end. */
	public FileDownloadRequest add(String storeFilePath, String url, Listener<Void> listener) {
		FileDownloadRequest request = buildRequest(url, storeFilePath);
		request.setListener(listener);
		downloads.add(request);
		requestQueue.add(request);
		return request;
	}

	/** Cancels every download still running. */
	public void clearAll() {
		for (FileDownloadRequest request : downloads) {
			request.cancel();
		}
		downloads.clear();
	}
}
