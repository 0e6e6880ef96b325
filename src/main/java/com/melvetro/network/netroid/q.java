package com.melvetro.network.netroid;

import com.melvetro.network.netroid.cache.DiskCache;

/** Short name of {@link RequestQueue}. */
public class q extends RequestQueue {

	public q(DiskCache cache) {
		super(cache);
	}
}
