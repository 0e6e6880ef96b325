/*
 * Wraps the Baidu location client to get one position fix. The constructor registers the inner
 * listener and sets the options, start() begins locating, and the listener stops the client on its
 * first callback. A usable fix is written to the DawmApplication singleton and, when a Handler was
 * given, reported as what 0 with a Bundle; any other result sends what 1.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;

/**
 * 地理位置获取
 * 
 */
public final class LocationHelper {

	private Handler handler = null;

	private Context context = null;

	private LocationClient locationClient = null;

	private LocationReceiver locationListener = null;

	public LocationHelper(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;

		locationClient = new LocationClient(this.context.getApplicationContext());
		locationListener = new LocationReceiver();
		locationClient.registerLocationListener(locationListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		// A 5000 ms scan span would repeat fixes, but the listener stops the client on the first
		// result, so each start() produces a single report.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
	}

	public void start() {
		locationClient.start();
	}

	public void stop() {
		locationClient.stop();
	}

	private final class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			locationClient.stop();

			// Only these four location types count as success; a null location or any other type
			// code goes to the failure branch.
			if (location != null && (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation
					|| location.getLocType() == BDLocation.TypeOffLineLocation
					|| location.getLocType() == BDLocation.TypeCacheLocation)) {
				TrafficLogger.logTraffic("LocateUtil请求：定位成功");
				DawmApplication.getInstance().setLatitude(location.getLatitude());
				DawmApplication.getInstance().setLongitude(location.getLongitude());
				DawmApplication.getInstance().setCity(location.getCity());
				DawmApplication.getInstance().setDistrict(location.getDistrict());
				if (handler != null) {

					Message message = new Message();
					message.what = 0;
					Bundle bundle = new Bundle();
					// The key is spelled latiude, so receivers must read it with that exact key.
					bundle.putDouble("latiude", location.getLatitude());
					bundle.putDouble("longitude", location.getLongitude());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} else {
				TrafficLogger.logTraffic("LocateUtil请求：定位失败");
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			}

		}
	}
}
