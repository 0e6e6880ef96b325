package com.melvetro.network.netroid.loader;

import android.graphics.Bitmap;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.BitmapImageCache;
import com.melvetro.network.netroid.request.ImageRequest;

/**
 * Loads images by url: from the memory cache when there, else through the queue (and so its
 * disk cache), keeping each decoded bitmap in memory.
 */
public class ImageLoader {

	protected final RequestQueue requestQueue;
	protected final BitmapImageCache cache;

	public ImageLoader(RequestQueue requestQueue, BitmapImageCache cache) {
		this.requestQueue = requestQueue;
		this.cache = cache;
	}

	/** Called with each new image request before it is queued, e.g. to set its cache expiry. */
	public void makeRequest(ImageRequest request) {
	}

	protected ImageRequest buildRequest(String url, Listener<Bitmap> listener) {
		return new ImageRequest(url, listener);
	}

	public void get(final String url, final Listener<Bitmap> listener) {
		Bitmap cached = cache.getBitmap(url);
		if (cached != null) {
			listener.onSuccess(cached);
			return;
		}
		ImageRequest request = buildRequest(url, new Listener<Bitmap>() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				cache.putBitmap(url, bitmap);
				listener.onSuccess(bitmap);
			}

			@Override
			public void onError(NetroidError error) {
				listener.onError(error);
			}
		});
		makeRequest(request);
		requestQueue.add(request);
	}
}
