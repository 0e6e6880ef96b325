package com.melvetro.network.netroid.a;

import com.melvetro.network.netroid.cache.BitmapImageCache;

/** Short name of {@link BitmapImageCache}. */
public class a extends BitmapImageCache {

	public a(int maxSize) {
		super(maxSize);
	}
}
