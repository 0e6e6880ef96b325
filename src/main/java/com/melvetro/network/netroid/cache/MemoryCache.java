package com.melvetro.network.netroid.cache;

/** Second name of {@link BitmapImageCache}. */
public class MemoryCache extends BitmapImageCache {

	public MemoryCache(int maxSize) {
		super(maxSize);
	}
}
