/*
 * Mutable holder for one ad: image, link and type Strings with getters and setters, plus an id
 * that can only be set.
 */
package com.melvetro.huangqiu.dawm.model;

public class AdsModel {
	private String img;
	private String link;
	private String type;
	private String id;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}
}
