// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	private final LatLng target;
	private final Float zoom;

	MapStatusUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus status, float minZoom, float maxZoom) {
		float newZoom = zoom == null ? status.zoom : Math.max(minZoom, Math.min(maxZoom, zoom));
		return new MapStatus(target == null ? status.target : target, newZoom);
	}
}
