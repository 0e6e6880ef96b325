/*
 * Mutable holder for one activity message: seven String fields, each with a getter and a setter,
 * all null until set. Setters store whatever they receive without checks, so times and ids go in
 * and come out as text, and any parsing or ordering is left to the caller.
 */
package com.melvetro.huangqiu.dawm.model;

public class ActivityMessage {
	private String acc;
	private String content;
	private String id;
	private String logo;
	private String time;
	private String title;
	private String type;

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
