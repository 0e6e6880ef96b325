package com.melvetro.network.netroid.image.cache;

import android.content.Context;

import com.melvetro.network.netroid.cache.DiskCache;
import com.melvetro.network.netroid.RequestQueue;

/** Builds request queues. */
public final class Netroid {

	private Netroid() {
	}

	/** A new queue over the given disk cache (null: nothing is cached on disk). */
	public static RequestQueue newRequestQueue(Context context, DiskCache diskCache) {
		return new RequestQueue(diskCache);
	}
}
