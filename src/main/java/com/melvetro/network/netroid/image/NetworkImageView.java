package com.melvetro.network.netroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.loader.ImageLoader;

/** ImageView showing the image at a url, and the default image until it comes or when it fails. */
public class NetworkImageView extends ImageView {

	private String url;
	private int defaultImageId;

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResId(int defaultImage) {
		this.defaultImageId = defaultImage;
	}

	public void setImageUrl(final String url, ImageLoader imageLoader) {
		this.url = url;
		setImageResource(defaultImageId);
		imageLoader.get(url, new Listener<Bitmap>() {
			@Override
			public void onSuccess(Bitmap bitmap) {
				if (url.equals(NetworkImageView.this.url)) {
					setImageBitmap(bitmap);
				}
			}
		});
	}
}
