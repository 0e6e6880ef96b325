package com.melvetro.network.netroid.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Decoded images kept in memory by url, up to maxSize bytes, least recently used first out. */
public class BitmapImageCache extends LruCache<String, Bitmap> {

	public BitmapImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
