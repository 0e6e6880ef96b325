package com.melvetro.network.netroid.cache;

import java.io.File;

/** Second name of {@link DiskCache}. */
public class BasicDiskCache extends DiskCache {

	public BasicDiskCache(File rootDirectory, long maxCacheSize) {
		super(rootDirectory, maxCacheSize);
	}
}
