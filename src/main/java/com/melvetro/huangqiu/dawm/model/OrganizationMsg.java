/*
 * Mutable holder for one organization message: eleven Strings and a showTime flag. The first eight
 * fields have getters and setters; isRead, o_id, o_name and _id can only be set.
 */
package com.melvetro.huangqiu.dawm.model;

public class OrganizationMsg {
	private String account;
	private String content;
	private String id;
	private String o_logo;
	private String sendFlag;
	private String time;
	private String type;
	private boolean showTime;
	/**
	 * isRead is a String rather than a boolean, so whatever text the setter receives is kept as it
	 * is.
	 */
	private String isRead;
	private String o_id;
	private String o_name;
	/**
	 * _id is a separate field from id, so set_id never changes what getId returns.
	 */
	private String _id;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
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

	public String getO_logo() {
		return o_logo;
	}

	public void setO_logo(String o_logo) {
		this.o_logo = o_logo;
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

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public void setO_id(String o_id) {
		this.o_id = o_id;
	}

	public void setO_name(String o_name) {
		this.o_name = o_name;
	}

	public void set_id(String _id) {
		this._id = _id;
	}
}
