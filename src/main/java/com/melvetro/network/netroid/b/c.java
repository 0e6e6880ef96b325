package com.melvetro.network.netroid.b;

import android.graphics.Bitmap;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.request.ImageRequest;

/** Short name of {@link ImageRequest}. */
public class c extends ImageRequest {

	public c(String url, Listener<Bitmap> listener) {
		super(url, listener);
	}
}
