package com.melvetro.network.netroid;

/**
 * Callbacks of one request, all called on the main thread: success or error, then finish;
 * cancel instead when the request is cancelled. Each readable callback hands on to its short
 * twin (a(T), a(NetroidError), a() for cancel, b() for finish), so callers may override either.
 */
public class Listener<T> {

	public void onSuccess(T response) {
		a(response);
	}

	public void onError(NetroidError error) {
		a(error);
	}

	public void onCancel() {
		a();
	}

	public void onFinish() {
		b();
	}

	public void a(T response) {
	}

	public void a(NetroidError error) {
	}

	public void a() {
	}

	public void b() {
	}

	/** Progress of a file download, in bytes. */
	public void a(long fileSize, long downloadedSize) {
	}
}
