// Stand-in for the Baidu map SDK's GeoCoder, a client of Baidu's geocoding server. No such server is
// reachable here, so each reverse lookup is answered, on the main thread, with the asked point, no
// address and the error code for "no result".
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener = null;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(option.location, null,
							SearchResult.ERRORNO.RESULT_NOT_FOUND));
				}
			}
		});
		return true;
	}
}
