/*
 * Gets a position fix from the location client, stores it on the application object and, when a
 * user is logged in and the network is up, sends it to the server. onCreate builds the client and
 * registers LocationReceiver, and onStartCommand starts the client on each start. The receiver's
 * callback stores the fix and calls uploadLocation. onDestroy stops the client.
 */
package com.melvetro.huangqiu.dawm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.melvetro.huangqiu.dawm.application.DawmApplication;
import com.melvetro.huangqiu.dawm.util.CacheRequestTask;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.util.NetworkUtil;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位服务：后台定位
 *
 */
public class LocatorService extends Service {
	private LocationClient locationClient = null;
	private LocationReceiver locationReceiver = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationClient = new LocationClient(getApplicationContext());
		locationReceiver = new LocationReceiver();
		// The receiver needs the service to stop it and to call uploadLocation, so the reference
		// is set before the receiver is registered.
		locationReceiver.service = this;
		locationClient.registerLocationListener(locationReceiver);
	}

	@Override
	public void onDestroy() {
		locationClient.stop();
		super.onDestroy();
	}
	
	public final class LocationReceiver implements BDLocationListener {
		LocatorService service;
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			TrafficLogger.logTraffic("LocatorService请求：定位结束");
			// Only GPS, network, offline and cached fixes are used; other result types leave the
			// stored position untouched and send nothing.
			if(location!=null && (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation
					|| location.getLocType() == BDLocation.TypeOffLineLocation
					|| location.getLocType() == BDLocation.TypeCacheLocation)) {
				DawmApplication.getInstance().setLatitude(location.getLatitude());
				DawmApplication.getInstance().setLongitude(location.getLongitude());
				DawmApplication.getInstance().setCity(location.getCity());
				DawmApplication.getInstance().setDistrict(location.getDistrict());
				
				String acc = ChatDao.getLoginAccount();
				// With no logged-in account there is nobody to report for, so the service stops,
				// though the position above is still stored.
				if(acc == null || acc.equals("")) {
					service.stopSelf();
					return;
				}
				
				JSONObject json = new JSONObject();
				try {
					json.put("acc", acc);
					json.put("did", ClickUtil.getDeviceId(service.getApplicationContext()));
					json.put("la", location.getLatitude());
					json.put("lo", location.getLongitude());
					json.put("city", DawmApplication.getInstance().getCity());
					
					service.uploadLocation(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	public final void uploadLocation(JSONObject json) {
		// When the network is down the payload is dropped, not kept for later.
		if (NetworkUtil.isNetworkAvailable(this)) {
			Context context = DawmApplication.getInstance()
					.getApplicationContext();
			String url = "http://203.0.113.10/BaseServer/client/upload.do";
			new CacheRequestTask(json,
					url, context).execute(new Object());
			TrafficLogger.logTraffic("LocatorService请求：上传位置到服务器");
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// Each start command starts the client again; the fix arrives later in onReceiveLocation.
		locationClient.start();
		return super.onStartCommand(intent, flags, startid);
	}
	
}
