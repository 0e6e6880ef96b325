package com.melvetro.network.netroid.image.cache;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.melvetro.network.netroid.RequestQueue;
import com.melvetro.network.netroid.cache.BitmapImageCache;
import com.melvetro.network.netroid.loader.ImageLoader;

/** The app's image loader, built from a screen's queue, memory cache, resources and assets. */
public class SelfImageLoader extends ImageLoader {

	public SelfImageLoader(RequestQueue requestQueue, BitmapImageCache cache, Resources resources,
			AssetManager assets) {
		super(requestQueue, cache);
	}
}
