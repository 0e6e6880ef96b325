// Stand-in for the Baidu map SDK's BaiduMap: a renderer that draws nothing. It keeps the overlays, the
// info window and the status (centre and zoom) the code sets, tells the status listener of each change,
// and turns a tap on its MapView into a call to the info window's, a marker's or the map's click listener.
package com.baidu.mapapi.map;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 21;

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private InfoWindow infoWindow = null;
	private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 12);
	private OnMapClickListener mapClickListener = null;
	private OnMarkerClickListener markerClickListener = null;
	private OnMapStatusChangeListener mapStatusChangeListener = null;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		MapStatus old = mapStatus;
		mapStatus = update.applyTo(mapStatus, MIN_ZOOM, MAX_ZOOM);
		if (mapStatusChangeListener != null) {
			mapStatusChangeListener.onMapStatusChangeStart(old);
			mapStatusChangeListener.onMapStatusChange(mapStatus);
			mapStatusChangeListener.onMapStatusChangeFinish(mapStatus);
		}
	}

	/** Nothing is drawn, so the change is made at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** The stand-in map shows no location layer. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mapStatusChangeListener = listener;
	}

	/** A tap at (x, y) pixels in the MapView. */
	void onTap(float x, float y) {
		Context context = mapView.getContext();
		if (infoWindow != null && infoWindow.listener != null
				&& hits(infoWindow.position, infoWindow.size(context), infoWindow.yOffset, x, y)) {
			infoWindow.listener.onInfoWindowClick();
			return;
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = overlays.get(i);
			if (overlay instanceof Marker && markerClickListener != null) {
				Marker marker = (Marker) overlay;
				if (marker.getIcon() != null && hits(marker.getPosition(), marker.getIcon().size(context), 0, x, y)) {
					markerClickListener.onMarkerClick(marker);
					return;
				}
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	/** Whether (x, y) falls on a box of the given size whose bottom centre is yOffset below the point. */
	private boolean hits(LatLng point, int[] size, int yOffset, float x, float y) {
		double[] screen = toScreen(point);
		double bottom = screen[1] + yOffset;
		return Math.abs(x - screen[0]) <= size[0] / 2.0 && y <= bottom && y >= bottom - size[1];
	}

	// Web Mercator: the world is 256 * 2^zoom pixels wide, the status target at the view's centre.
	private double[] toWorld(LatLng point) {
		double size = 256 * Math.pow(2, mapStatus.zoom);
		double sin = Math.sin(Math.toRadians(point.latitude));
		return new double[] { (point.longitude + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}

	private double[] toScreen(LatLng point) {
		double[] world = toWorld(point);
		double[] centre = toWorld(mapStatus.target);
		return new double[] { world[0] - centre[0] + mapView.getWidth() / 2.0,
				world[1] - centre[1] + mapView.getHeight() / 2.0 };
	}

	private LatLng fromScreen(float x, float y) {
		double size = 256 * Math.pow(2, mapStatus.zoom);
		double[] centre = toWorld(mapStatus.target);
		double worldX = centre[0] + x - mapView.getWidth() / 2.0;
		double worldY = centre[1] + y - mapView.getHeight() / 2.0;
		double longitude = worldX / size * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
		return new LatLng(latitude, longitude);
	}
}
