package com.melvetro.network.netroid.d;

import android.graphics.Bitmap;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.b.c;
import com.melvetro.network.netroid.cache.BitmapImageCache;
import com.melvetro.network.netroid.loader.ImageLoader;
import com.melvetro.network.netroid.request.ImageRequest;

/** Short name of {@link ImageLoader}: its requests are {@link c}, handed to makeRequest(c). */
public class d extends ImageLoader {

	public d(RequestQueue requestQueue, BitmapImageCache cache) {
		super(requestQueue, cache);
	}

	@Override
	protected ImageRequest buildRequest(String url, Listener<Bitmap> listener) {
		return new c(url, listener);
	}

	@Override
	public void makeRequest(ImageRequest request) {
		makeRequest((c) request);
	}

	public void makeRequest(c request) {
	}
}
