/*
 * Mutable holder for one chat message: nine Strings and a showTime flag. name and toU can only be
 * set; the other fields have getters and setters.
 */
package com.melvetro.huangqiu.dawm.model;

public class ImMsgModel {
	private String avatar;
	private String content;
	private String fromU;
	private String id;
	/**
	 * sendFlag is text, not a boolean, so any test of it compares strings.
	 */
	private String sendFlag;
	private String time;
	private String type;
	/**
	 * Primitive, so it reads false until set; nothing here computes it from time.
	 */
	private boolean showTime;
	private String name;
	private String toU;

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

	public String getFromU() {
		return fromU;
	}

	public void setFromU(String fromU) {
		this.fromU = fromU;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(String sendFlag) {
		this.sendFlag = sendFlag;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setToU(String toU) {
		this.toU = toU;
	}
}
