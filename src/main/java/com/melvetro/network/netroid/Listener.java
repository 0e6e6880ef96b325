package com.melvetro.network.netroid;

/**
 * Callbacks of one request, all called on the main thread: success or error, then finish;
 * cancel instead when the request is cancelled.
 */
public class Listener<T> {

	public void onSuccess(T response) {
	}

	public void onError(NetroidError error) {
	}

	public void onCancel() {
	}

	public void onFinish() {
	}

	/** Progress of a file download, in bytes. */
	public void onProgressChange(long fileSize, long downloadedSize) {
	}
}
