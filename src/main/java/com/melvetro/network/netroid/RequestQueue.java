package com.melvetro.network.netroid;

import android.os.Handler;
import android.os.Looper;

import com.melvetro.network.netroid.cache.DiskCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs requests on worker threads and delivers each answer on the main thread.
 */
public class RequestQueue {

	private final DiskCache cache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<Request<?>> requests = new HashSet<Request<?>>();
	private final ThreadPoolExecutor executor;

	public RequestQueue(DiskCache cache) {
		this.cache = cache;
		executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "netroid");
						thread.setDaemon(true);
						return thread;
					}
				});
		executor.allowCoreThreadTimeOut(true);
	}

	public <T> Request<T> add(final Request<T> request) {
		if (executor.isShutdown()) {
			return request;
		}
		request.queue = this;
		// The body is taken now, on the caller's thread, so a caller that goes on changing its JSON does not race the worker.
		request.body = request.getBody();
		synchronized (requests) {
			requests.add(request);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T response = null;
				NetroidError error = null;
				if (request.isCanceled()) {
					deliver(request, null, null);
					return;
				}
				try {
					response = request.execute(cache);
				} catch (NetroidError e) {
					error = e;
				}
				deliver(request, response, error);
			}
		});
		return request;
	}

	private <T> void deliver(final Request<T> request, final T response, final NetroidError error) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (requests) {
					requests.remove(request);
				}
				Listener<T> listener = request.getListener();
				request.finished = true;
				if (request.isCanceled() || listener == null) {
					return;
				}
				if (error == null) {
					listener.onSuccess(response);
				} else {
					listener.onError(error);
				}
				listener.onFinish();
			}
		});
	}

	void post(Runnable runnable) {
		handler.post(runnable);
	}

	/** Cancels every request in the queue whose tag equals the given one. */
	public void cancelAll(Object tag) {
		for (Request<?> request : pending()) {
			if (tag == null || tag.equals(request.getTag())) {
				request.cancel();
			}
		}
	}

	public void cancelAll() {
		cancelAll(null);
	}

	private List<Request<?>> pending() {
		synchronized (requests) {
			return new ArrayList<Request<?>>(requests);
		}
	}

	/** Ends the worker threads once the running requests are done; requests not yet started are dropped. */
	public void stop() {
		executor.getQueue().clear();
		executor.shutdown();
	}
}
