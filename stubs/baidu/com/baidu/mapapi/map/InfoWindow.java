// Stand-in for the Baidu map SDK's InfoWindow: a view or icon shown above a point, yOffset pixels down
// from it (negative is up); a tap on it calls its listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	final View view;
	final BitmapDescriptor descriptor;
	final LatLng position;
	final int yOffset;
	final OnInfoWindowClickListener listener;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this(view, null, position, yOffset, null);
	}

	public InfoWindow(BitmapDescriptor descriptor, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
		this(null, descriptor, position, yOffset, listener);
	}

	private InfoWindow(View view, BitmapDescriptor descriptor, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.view = view;
		this.descriptor = descriptor;
		this.position = position;
		this.yOffset = yOffset;
		this.listener = listener;
	}

	int[] size(Context context) {
		return view != null ? measure(view) : descriptor.size(context);
	}

	static int[] measure(View view) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}
}
