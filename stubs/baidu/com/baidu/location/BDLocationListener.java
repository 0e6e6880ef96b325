// Stand-in for the Baidu location SDK's BDLocationListener: receives each fix a LocationClient hands on.
package com.baidu.location;

public interface BDLocationListener {

	/** Gets the fix, or null where the device has none. */
	void onReceiveLocation(BDLocation location);
}
