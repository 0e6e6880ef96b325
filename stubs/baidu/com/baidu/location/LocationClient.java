// Stand-in for the Baidu location SDK's LocationClient: a device. It hands its listeners Android's
// LocationManager's newest last known location (null where there is none), with the city and district
// of the address its android.location.Geocoder gives for it.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final Runnable locateTask = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Asks for a fix; the listeners get it on the main thread. */
	public void start() {
		started = true;
		handler.removeCallbacks(locateTask);
		handler.post(locateTask);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locateTask);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		List<String> providers = new ArrayList<String>();
		if (option.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		providers.add(LocationManager.NETWORK_PROVIDER);
		for (String provider : providers) {
			Location last;
			try {
				last = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				last = null;
			}
			if (last != null && (best == null || last.getTime() > best.getTime())) {
				best = last;
			}
		}
		if (best == null) {
			return null;
		}
		String city = null;
		String district = null;
		if (Geocoder.isPresent()) {
			try {
				List<Address> addresses = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					city = addresses.get(0).getLocality();
					district = addresses.get(0).getSubLocality();
				}
			} catch (Exception e) {
				// no address: the fix goes on without city and district
			}
		}
		int type = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation;
		return new BDLocation(type, best.getLatitude(), best.getLongitude(), city, district);
	}
}
