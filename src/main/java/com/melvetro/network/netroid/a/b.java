package com.melvetro.network.netroid.a;

import com.melvetro.network.netroid.cache.DiskCache;

import java.io.File;

/** Short name of {@link DiskCache}. */
public class b extends DiskCache {

	public b(File rootDirectory, long maxCacheSize) {
		super(rootDirectory, maxCacheSize);
	}
}
