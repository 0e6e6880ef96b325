/*
 * Describes one image by path, name and timestamp, with a selection flag. It can be serialized,
 * and two images are equal when their paths match ignoring case.
 */
package com.melvetro.huangqiu.dawm.model;

import java.io.Serializable;

/**
 * 图片明细
 */
public class ImageDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public String name;
	public long time;
	public boolean isSelected = false;	// 是否为已选图片

	public ImageDetail(String path, String name, long time) {
		this.path = path;
		this.name = name;
		this.time = time;
		this.isSelected = false;
	}

	/**
	 * The path-only form marks the image as already selected and leaves name null and time 0.
	 */
	public ImageDetail(String path) {
		this.path = path;
		this.isSelected = true;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		try {
			ImageDetail c = (ImageDetail) o;
			ret = this.path.equalsIgnoreCase(c.path);
		} catch (ClassCastException e) {
			e.printStackTrace();
			ret = super.equals(o);
		}
		return ret;
	}
}
