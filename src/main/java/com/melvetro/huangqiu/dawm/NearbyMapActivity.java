/*
 * Lets the user choose a point on a Baidu map and then fetches nearby people around it. The point
 * comes from the app's stored coordinates at startup, from a map tap, or from a LocationHelper
 * fix. Each source sets currentLocation, redraws one 1000 m circle and marker, moves the camera at
 * zoomLevel, and starts a reverse geocode. The geocode result stores address and redraws the same
 * overlays. A marker tap shows that address in an info window. The title's right button posts
 * account and point; on a non-empty result it hands the list to ChatDao and finishes with
 * RESULT_OK. Back cancels a pending search instead of leaving.
 */
package com.melvetro.huangqiu.dawm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.LocationHelper;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyMapActivity extends BaseActivity {
	
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	
	private View locateButton = null;
	/**
	 * The point that searches, overlays and reverse geocoding use; set from stored coordinates in
	 * onCreate, then replaced by taps and location fixes.
	 */
	private LatLng currentLocation = null;
	private Marker locationMarker = null;
	private InfoWindow infoWindow = null;
	private GeoCoder geoCoder = null;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Geocoded text for currentLocation; null until a reverse geocode succeeds and reset on each
	 * tap, and while null, marker taps show nothing.
	 */
	private String address = null;
	
	private TextView titleText = null;
	private RelativeLayout titleRightLayout  = null;
	private RelativeLayout titleLeftLayout = null;
	
	String account = null;
	
	/**
	 * Zoom for every camera move; kept current by the zoom buttons and by status-change finishes,
	 * and reset to 16 on each location fix.
	 */
	private float zoomLevel = 16;
	private View zoomInButton = null;
	private View zoomOutButton = null;
	
	private LocationHelper locationHelper = null;
	
	private Handler handler = new Handler();
	/**
	 * Throttle for the locate button: a press clears it and locateResetTask restores it 2000 ms
	 * later.
	 */
	private boolean canLocate = true;
	private Runnable locateResetTask = new Runnable() {
		
		public void run() {
			canLocate = true;
		}
	};

	@SuppressLint("HandlerLeak") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_map_pop_layout);
		
		account = ChatDao.getLoginAccount();
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("附近的人");
		
		titleRightLayout = (RelativeLayout) findViewById(R.id.titleRightButton);
		titleRightLayout.setVisibility(View.VISIBLE);
		titleRightLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Ignores taps that ClickUtil.isFastClick flags, so repeated taps send no second
				// search while one is pending.
				if(!ClickUtil.isFastClick()){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("acc", account);
						// Uses the point last set by JsonObjectRequest tap, a device fix or the stored location.
						// At startup that can be (0,0).
						jsonObject.put("la", currentLocation.latitude);
						jsonObject.put("lo", currentLocation.longitude);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JsonObjectRequest netroidRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/nearby.do",
							jsonObject, new Listener() {
						
						public void onSuccess(Object response) {
							JSONObject jsonObject = (JSONObject) response;
							dismissProgress();
							try {
								if("0".equals(jsonObject.getString("res"))){
									JSONArray jsonArray = jsonObject.getJSONArray("list");
									int count = jsonArray.length();
									// With zero results the screen stays open so the user can pick
									// another point; any positive count syncs and closes.
									if(count <= 0){
										showToast(NearbyMapActivity.this, "该点附近暂无其他人，请更换地点");
									}
									else{
										showToast(NearbyMapActivity.this, "找到"+count+"个附近的人");
										// The returned list goes to ChatDao for this account
										// before the caller is told RESULT_OK.
										ChatDao.syncRelationsForAccount(jsonArray, account);
										setResult(Activity.RESULT_OK);
										finishWithAnimation();
									}
								}
								else{
									showToast(NearbyMapActivity.this, "请求失败，请稍后重试");
								}
							}
							catch(JSONException e){
								e.printStackTrace();
								showToast(NearbyMapActivity.this, "请求失败，请稍后重试");
							}
						}
						
						public void onError(NetroidError error) {
							super.onError(error);
							dismissProgress();
							showToast(NearbyMapActivity.this, "网络不给力，请稍后重试");
						}
						
						@Override
						public void onCancel() {
							super.onCancel();
							dismissProgress();
						}
					});
					// 8000 ms timeout with no retries.
					netroidRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0F));
					netroidRequest.addHeader("Accept-Charset", "UTF-8");
					// The tag lets the back key cancel just this search through cancelAll.
					netroidRequest.setTag("nearBy");
					requestQueue.add(netroidRequest);
					// Progress shows after enqueueing; each callback dismisses it, and onKeyDown
					// checks it to decide whether a search is pending.
					showProgress(NearbyMapActivity.this, "");
				}
			}
		});
		
		titleLeftLayout = (RelativeLayout) findViewById(R.id.titleLeftButton);
		titleLeftLayout.setVisibility(View.VISIBLE);
		titleLeftLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finishWithAnimation();
			}
		});
		
		locateButton = findViewById(R.id.locateButton);
		locateButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Example: a press at 0 ms starts location and schedules the reset at 2000 ms; a
				// press at 1000 ms is ignored, and one at 2500 ms starts location again.
				if(canLocate){
					handler.postDelayed(locateResetTask, 2000);
					canLocate = false;
					locationHelper.start();
				}
			}
		});
		
		zoomInButton = findViewById(R.id.zoomin);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Steps one level from the map's live zoom rather than zoomLevel, so zoom changes
				// from gestures are included.
				float zoom = baiduMap.getMapStatus().zoom;
				if(zoom > baiduMap.getMaxZoomLevel()){
					return;
				}
				float newZoom = zoom + 1;
				MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(newZoom);
				baiduMap.setMapStatus(update);
				zoomLevel = newZoom;
			}
		});
		
		zoomOutButton = findViewById(R.id.zoomout);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				float zoom = baiduMap.getMapStatus().zoom;
				if(zoom < baiduMap.getMinZoomLevel()){
					return;
				}
				float newZoom = zoom - 1;
				MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(newZoom);
				baiduMap.setMapStatus(update);
				zoomLevel = newZoom;
			}
		});
		
		mapView = (MapView) findViewById(R.id.mapView);
		baiduMap = mapView.getMap();
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
			
			public void onMapClick(LatLng lng) {
				// A tap moves the chosen point and clears the old address, so the marker shows no
				// window until this point's geocode returns.
				currentLocation = lng;
				address = null;
				if(currentLocation != null){
					// The geocode starts first; its callback redraws the same overlays once the
					// address is known.
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(lng));
					// Clearing first keeps at most one circle and one marker on the map.
					baiduMap.clear();
					CircleOptions circleOptions = new CircleOptions().fillColor(0xa0faf9f8)
							.center(currentLocation).stroke(new Stroke(3, 0xa0df3c22)).radius(1000);
					baiduMap.addOverlay(circleOptions);
					BitmapDescriptor descriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location);
					MarkerOptions options = new MarkerOptions().position(currentLocation).icon(descriptor)
							.zIndex(0).draggable(false);
					// Kept so onMarkerClick can tell the current marker apart from any other.
					locationMarker = (Marker) baiduMap.addOverlay(options);
					MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(currentLocation, zoomLevel);
					baiduMap.animateMapStatus(update);
					// The descriptor is recycled once the marker has been added.
					if(descriptor != null){
						descriptor.recycle();
					}
				}
			}
		});
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			public boolean onMarkerClick(Marker marker) {
				// Every marker tap is consumed by returning true, but a window opens only for the
				// current marker once its address is known.
				if(marker == locationMarker && address != null && currentLocation != null){
					TextView location = new TextView(getApplicationContext());
					location.setText(address);
					location.setBackgroundResource(R.drawable.popup);
					location.setPadding(20, 10, 20, 20);
					location.setTextColor(android.graphics.Color.BLACK);
					
					InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
						
						// Tapping the window closes it.
						public void onInfoWindowClick() {
							baiduMap.hideInfoWindow();
						}
					};
					infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(location), 
							currentLocation, -50, listener);
					baiduMap.showInfoWindow(infoWindow);
				}
				return true;
			}
		});
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			
			public void onMapStatusChangeStart(MapStatus status) {
			}
			
			public void onMapStatusChangeFinish(MapStatus status) {
				// Records zoom after pinches and animations so later camera moves keep the user's
				// level.
				zoomLevel = status.zoom;
			}
			
			public void onMapStatusChange(MapStatus status) {
			}
		});
		// Hides the map view's third and fourth child views; this depends on MapView's child
		// order.
		mapView.getChildAt(2).setVisibility(View.GONE);
		mapView.getChildAt(3).setVisibility(View.GONE);
		
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A successful result redraws at the current point; a null or failed result only
				// shows a toast and keeps the old overlays.
				if(result != null &&
						result.error == SearchResult.ERRORNO.NO_ERROR){
					if(currentLocation != null){
						address = result.getAddress();
						baiduMap.clear();
						CircleOptions circleOptions = new CircleOptions().fillColor(0xa0faf9f8)
								.center(currentLocation).stroke(new Stroke(3, 0xa0df3c22)).radius(1000);
						baiduMap.addOverlay(circleOptions);
						BitmapDescriptor descriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_location);
						MarkerOptions options = new MarkerOptions().position(currentLocation).icon(descriptor)
								.zIndex(0).draggable(false);
						locationMarker = (Marker) baiduMap.addOverlay(options);
						MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(currentLocation, zoomLevel);
						baiduMap.animateMapStatus(update);
						if(descriptor != null){
							descriptor.recycle();
						}
					}
				}
				else{
					showToast(NearbyMapActivity.this, "抱歉，未找到当前地址信息");
				}
			}
			
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}
		});
		
		locationHelper = new LocationHelper(this, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Message code 0 carries a fix in its data Bundle; other codes are ignored.
				switch (msg.what) {
				case 0:
					Bundle bundle = msg.getData();
					currentLocation = new LatLng(bundle.getDouble("latiude"), bundle.getDouble("longitude"));
					// Like a map tap, the fix redraws now and again once its address arrives.
					geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLocation));
					zoomLevel = 16;
					baiduMap.clear();
					CircleOptions circleOptions = new CircleOptions().fillColor(0xa0faf9f8)
							.center(currentLocation).stroke(new Stroke(3, 0xa0df3c22)).radius(1000);
					baiduMap.addOverlay(circleOptions);
					BitmapDescriptor descriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location);
					MarkerOptions options = new MarkerOptions().position(currentLocation).icon(descriptor)
							.zIndex(0).draggable(false);
					locationMarker = (Marker) baiduMap.addOverlay(options);
					MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(currentLocation, zoomLevel);
					baiduMap.animateMapStatus(update);
					if(descriptor != null){
						descriptor.recycle();
					}
					break;
				default:
					break;
				}
			}
		});
		
		// Coordinates held by DawmApplication give an immediate point without waiting for a fix.
		latitude = DawmApplication.getInstance().getLatitude();
		longitude = DawmApplication.getInstance().getLongitude();
		currentLocation = new LatLng(latitude, longitude);
		// Both coordinates must be non-zero; for example, latitude 0 with longitude 121.5 starts
		// LocationHelper instead, and currentLocation keeps that point until a fix replaces it.
		if(latitude != 0 && longitude != 0){
			CircleOptions circleOptions = new CircleOptions().fillColor(0xa0faf9f8)
					.center(currentLocation).stroke(new Stroke(3, 0xa0df3c22)).radius(1000);
			baiduMap.addOverlay(circleOptions);
			BitmapDescriptor descriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_location);
			MarkerOptions options = new MarkerOptions().position(currentLocation).icon(descriptor)
					.zIndex(0).draggable(false);
			locationMarker = (Marker) baiduMap.addOverlay(options);
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(currentLocation, zoomLevel);
			baiduMap.animateMapStatus(update);
			geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(currentLocation));
			if(descriptor != null){
				descriptor.recycle();
			}
		}
		else{
			locationHelper.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Failures while turning off the my-location layer are ignored so that the cleanup below
		// still runs.
		try{
			baiduMap.setMyLocationEnabled(false);
		}
		catch(Exception e){
		}
		// The location helper, the geocoder and the map view are each released when the screen is
		// destroyed.
		locationHelper.stop();
		geoCoder.destroy();
		mapView.onDestroy();
	}

	/**
	 * Closes the screen with the grow_from_top exit animation; the left button sets
	 * RESULT_CANCELED first, while the back key sets no result here.
	 */
	final void finishWithAnimation(){
		finish();
		overridePendingTransition(0, R.anim.grow_from_top);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a search is pending, Back cancels it and stays; onCancel dismisses the
			// progress, so the next Back closes the screen.
			if(isProgressShowing()){
				requestQueue.cancelAll("nearBy");
			}
			else{
				finishWithAnimation();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
}
