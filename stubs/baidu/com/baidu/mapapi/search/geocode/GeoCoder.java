// Stand-in for the Baidu map SDK's GeoCoder, a client of Baidu's geocoding server. Each reverse lookup
// is answered, on the main thread, with the asked point and the first address line that Android's
// android.location.Geocoder (on the context given to SDKInitializer) gives for it, or with the error code
// for "no result" where it gives none.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Geocoder geocoder;
	private OnGetGeoCoderResultListener listener = null;

	private GeoCoder(Context context) {
		geocoder = context == null || !Geocoder.isPresent() ? null : new Geocoder(context);
	}

	public static GeoCoder newInstance() {
		return new GeoCoder(SDKInitializer.getContext());
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					String address = lookUp(option);
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address,
							address == null ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR));
				}
			}
		});
		return true;
	}

	/** Drops the listener and the lookups not yet answered. */
	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	private String lookUp(ReverseGeoCodeOption option) {
		if (geocoder == null) {
			return null;
		}
		try {
			List<Address> addresses = geocoder.getFromLocation(option.location.latitude,
					option.location.longitude, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
		} catch (Exception e) {
			return null;
		}
	}
}
