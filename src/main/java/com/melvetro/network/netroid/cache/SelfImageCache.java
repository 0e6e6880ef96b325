package com.melvetro.network.netroid.cache;

/** Second name of {@link BitmapImageCache}. */
public class SelfImageCache extends BitmapImageCache {

	public SelfImageCache(int maxSize) {
		super(maxSize);
	}
}
