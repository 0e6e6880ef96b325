// Stand-in for the Baidu map SDK's CircleOptions: a circle overlay around a point, radius in metres. The stand-in
// map draws nothing and hit-tests markers only, so the circle keeps none of its settings.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {

	public CircleOptions fillColor(int fillColor) {
		return this;
	}

	public CircleOptions center(LatLng center) {
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		return this;
	}

	public CircleOptions radius(int radius) {
		return this;
	}

	@Override
	Overlay newOverlay() {
		return new Overlay(this);
	}
}
