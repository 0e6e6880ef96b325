// Stand-in for the Baidu map SDK's BitmapDescriptor: an icon from a drawable resource or a view. The
// stand-in map draws nothing, so it keeps the source and only measures it for hit tests.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class BitmapDescriptor {

	private final int resourceId;
	private final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	/** Width and height in pixels. */
	int[] size(Context context) {
		if (view != null) {
			return InfoWindow.measure(view);
		}
		Drawable drawable = context.getDrawable(resourceId);
		return new int[] { drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() };
	}

	/** No pixels are held, so there is nothing to free. */
	public void recycle() {
	}
}
