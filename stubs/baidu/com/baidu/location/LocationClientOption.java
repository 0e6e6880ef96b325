// Stand-in for the Baidu location SDK's LocationClientOption: what a LocationClient asks the device for.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps = false;
	int scanSpan = 0;

	/** Lets the client use the GPS provider besides the network one. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** The coordinate system asked for; the stand-in hands on the device's coordinates as they are. */
	public void setCoorType(String coorType) {
	}

	/** Asks for the city and district of each fix; the stand-in looks them up for every fix. */
	public void setIsNeedAddress(boolean needAddress) {
	}

	/** Milliseconds between fixes while started; under 1000 means one fix per start(). */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
