// Stand-in for the Baidu location SDK's BDLocation: one fix with how it was found, its coordinates and
// the city and district of its address (null where no address is known).
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;
	public static final int TypeOffLineLocation = 3;
	public static final int TypeCacheLocation = 4;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String district;

	BDLocation(int locType, double latitude, double longitude, String city, String district) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.district = district;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
