package com.melvetro.network.netroid;

import com.melvetro.network.netroid.cache.DiskCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP call over HttpURLConnection (so the JVM's proxy settings route it): a POST of
 * {@link #getBody()} when it has one, else a GET; the answer is parsed by the subclass. Runs on a
 * worker thread of its {@link RequestQueue}, which hands the result to the listener on the main thread.
 */
public abstract class Request<T> {

	private final String url;
	private Listener<T> listener;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private Object tag;
	private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1.0F);
	private long cacheExpireTime;
	private volatile boolean canceled;
	boolean finished;
	RequestQueue queue;
	/** The bytes to POST, taken when the request is queued; null for a GET. */
	byte[] body;

	public Request(String url, Listener<T> listener) {
		this.url = url;
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public Listener<T> getListener() {
		return listener;
	}

	public void setListener(Listener<T> listener) {
		this.listener = listener;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	/** Keeps the answer in the queue's disk cache for this long; unset, the answer is not cached. */
	public void setCacheExpireTime(TimeUnit unit, int amount) {
		this.cacheExpireTime = unit.toMillis(amount);
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Drops the result; the listener hears onCancel instead, unless it was already answered. */
	public void cancel() {
		if (canceled || finished) {
			return;
		}
		canceled = true;
		if (queue != null && listener != null) {
			queue.post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
		}
	}

	/** Called on the worker thread just before the request is sent. */
	public void prepare() {
	}

	/** The bytes to POST, or null for a GET. */
	protected byte[] getBody() {
		return null;
	}

	protected abstract T parse(byte[] data) throws Exception;

	/** Reads the answer; file downloads override it to stream into their file. */
	protected byte[] read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	protected void postProgress(final long fileSize, final long downloadedSize) {
		if (queue != null && listener != null) {
			queue.post(new Runnable() {
				@Override
				public void run() {
					listener.onProgressChange(fileSize, downloadedSize);
				}
			});
		}
	}

	/** Serves the answer from the disk cache while fresh, else fetches it, trying again as the retry policy says. */
	T execute(DiskCache cache) throws NetroidError {
		prepare();
		boolean caching = cache != null && cacheExpireTime > 0;
		byte[] data = caching ? cache.get(url) : null;
		if (data == null) {
			while (data == null) {
				try {
					data = perform();
				} catch (NetroidError e) {
					if (canceled) {
						throw e;
					}
					retryPolicy.retry(e);
				}
			}
			if (caching) {
				cache.put(url, data, System.currentTimeMillis() + cacheExpireTime);
			}
		}
		try {
			return parse(data);
		} catch (Exception e) {
			throw new NetroidError(e);
		}
	}

	private byte[] perform() throws NetroidError {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(retryPolicy.getCurrentTimeout());
			connection.setReadTimeout(retryPolicy.getCurrentTimeout());
			connection.setUseCaches(false);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new NetroidError("HTTP " + status + " from " + url);
			}
			return read(connection);
		} catch (IOException e) {
			throw new NetroidError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
