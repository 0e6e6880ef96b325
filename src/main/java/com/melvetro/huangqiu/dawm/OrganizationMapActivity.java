/*
 * Shows one organization's position on a Baidu map. onCreate reads the title, coordinates and
 * address from intent extras, and builds location only when both coordinate strings are non-blank.
 * It then adds a marker, animates the camera there and opens an info window showing the address.
 * The locate and zoom buttons act on the shared baiduMap and location fields, and onDestroy
 * releases the marker bitmap and the map view.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

public class OrganizationMapActivity extends BaseActivity{
	/**
	 * 百度地图View
	 */
	private MapView mapView = null;

	/**
	 * 百度地图
	 */
	private BaiduMap baiduMap = null;

	/**
	 * 定位按钮
	 */
	private View locateButton = null;

	/**
	 * 机构位置
	 */
	private LatLng location = null;
	
	/**
	 * 弹出窗口
	 */
	private InfoWindow infoWindow = null;
	
	/**
	 * These hold the raw intent strings, which are parsed into location only when both are
	 * non-blank.
	 */
	private String latitude = null;
	
	private String longitude = null;
	
	private String address = null;
	
	/**
	 * 标题文字
	 */
	private TextView titleView = null;

	/**
	 * 标题左侧按钮
	 */
	private RelativeLayout titleLeftButton = null;
	
	/**
	 * 标注图标
	 */
	private BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_location);
	
	/**
	 * 地图缩放级别
	 */
	private float zoomLevel = 16.0f;
	
	private View zoomInButton = null;
	private View zoomOutButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nearby_map_pop_layout);
		
		titleView = (TextView)findViewById(R.id.title);
		
		titleLeftButton = (RelativeLayout)findViewById(R.id.titleLeftButton);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OrganizationMapActivity.this.finish();
			}
		});

		locateButton = (View)findViewById(R.id.locateButton);
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// location stays null when coordinates were missing, and in that case this button
				// does nothing.
				if(location != null){
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(location);
					baiduMap.animateMapStatus(u);
				}
			}
		});
		
		//地图拉近
		zoomInButton = findViewById(R.id.zoomin);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float level = baiduMap.getMapStatus().zoom;
				// Each tap moves one level from the map's current zoom, so 16 becomes 17. The
				// check compares the level before it is incremented.
				if(level <= baiduMap.getMaxZoomLevel()){
					level ++;
					MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(level);
					baiduMap.setMapStatus(update);
					zoomLevel = level;
				}
			}
		});
		
		//地图拉远
		zoomOutButton = findViewById(R.id.zoomout);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float level = baiduMap.getMapStatus().zoom;
				// This mirrors zoom-in: 16 becomes 15, compared against the minimum before the
				// decrement.
				if(level >= baiduMap.getMinZoomLevel()){
					level --;
					MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(level);
					baiduMap.setMapStatus(update);
					zoomLevel = level;
				}
			}
		});

		//初始化地图
		mapView = (MapView)findViewById(R.id.mapView);
		baiduMap = mapView.getMap();
		//隐藏地图自带的子控件
		mapView.getChildAt(2).setVisibility(View.GONE);
		mapView.getChildAt(3).setVisibility(View.GONE);
		
		Intent i = getIntent();
		titleView.setText(i.getStringExtra("name"));
		
		latitude = i.getStringExtra("latitude");
		longitude = i.getStringExtra("longitude");
		address = i.getStringExtra("address");
		
		if(longitude != null && !longitude.trim().equals("") 
				&& latitude != null && !latitude.trim().equals("")){
			// LatLng takes latitude first, then longitude, each parsed from its intent string.
			location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		}
		
		if(location != null){
			// Any existing overlays are cleared before the single organization marker is added.
			baiduMap.clear();
			//显示机构位置
			MarkerOptions markerOption = new MarkerOptions().position(location).icon(markerIcon).zIndex(0).draggable(false);  
			baiduMap.addOverlay(markerOption);
			//显示地图
			MapStatusUpdate llz = MapStatusUpdateFactory.newLatLngZoom(location, zoomLevel);
			baiduMap.animateMapStatus(llz);
			//显示弹出框
			TextView locationInfo = new TextView(getApplicationContext()); 
			locationInfo.setText(address); 
			locationInfo.setBackgroundResource(R.drawable.popup);
			locationInfo.setPadding(20, 10, 20, 20);
			locationInfo.setTextColor(Color.BLACK);
			// The -30 is passed as the InfoWindow's y offset from the marker position.
			infoWindow = new InfoWindow(locationInfo, location, -30);
			baiduMap.showInfoWindow(infoWindow);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try{
			// Exceptions from disabling the location layer are swallowed so that the cleanup steps
			// below still run.
			baiduMap.setMyLocationEnabled(false);
		}catch(Exception e){
			
		}
		// The icon is recycled first, then mapView.onDestroy releases the map.
		markerIcon.recycle();
		mapView.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		//返回按钮
		case KeyEvent.KEYCODE_BACK:
			// Back finishes directly and returns false, so the superclass handling is skipped.
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
