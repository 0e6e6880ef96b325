package com.melvetro.huangqiu.dawm.model;

/**
 * Mutable holder for one system message: avatar, content, id, time and title Strings, each with a
 * getter and a setter, null until set and never validated.
 */
public class SysMsgModel {
	private String avatar;
	private String content;
	private String id;
	private String time;
	private String title;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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
}
