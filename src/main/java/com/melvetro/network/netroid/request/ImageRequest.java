/*
 * Decoding happens in parse(), on the body bytes that the base Request passes to it.
 */
package com.melvetro.network.netroid.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.Request;
import com.melvetro.network.netroid.NetroidError;

/** GETs an image and decodes it into a Bitmap. */
public class ImageRequest extends Request<Bitmap> {

	public ImageRequest(String url, Listener<Bitmap> listener) {
		super(url, listener);
	}

	@Override
	protected Bitmap parse(byte[] data) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// decodeByteArray returns null rather than throwing on bytes it cannot decode, so this
		// check makes such a body fail the request.
		if (bitmap == null) {
			throw new NetroidError("not an image: " + getUrl());
		}
		return bitmap;
	}
}
