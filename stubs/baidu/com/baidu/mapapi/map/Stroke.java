// Stand-in for the Baidu map SDK's Stroke: the outline of a shape overlay. The stand-in map draws nothing, so it
// keeps neither width nor colour.
package com.baidu.mapapi.map;

public final class Stroke {

	public Stroke(int strokeWidth, int color) {
	}
}
