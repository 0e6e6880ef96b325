// Stand-in for the Baidu map SDK's Marker: the overlay BaiduMap.addOverlay returns for MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	Marker(MarkerOptions options) {
		super(options);
	}

	public LatLng getPosition() {
		return ((MarkerOptions) options).position;
	}

	BitmapDescriptor getIcon() {
		return ((MarkerOptions) options).icon;
	}
}
