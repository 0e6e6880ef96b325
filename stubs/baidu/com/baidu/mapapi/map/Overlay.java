// Stand-in for the Baidu map SDK's Overlay: something added to a BaiduMap; it keeps the options it was
// made from.
package com.baidu.mapapi.map;

public class Overlay {

	final OverlayOptions options;

	Overlay(OverlayOptions options) {
		this.options = options;
	}
}
