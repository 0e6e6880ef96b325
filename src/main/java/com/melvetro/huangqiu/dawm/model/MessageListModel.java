/*
 * Mutable holder for one conversation row: nine Strings and an int unread count, each with a
 * getter and a setter and no checks.
 */
package com.melvetro.huangqiu.dawm.model;

public class MessageListModel {
	private String content;
	private String fromU;
	private String fromavatar;
	private String fromname;
	private String id;
	/**
	 * msgType and type are separate fields, so setting one leaves the other unchanged.
	 */
	private String msgType;
	private String time;
	private String toU;
	private String type;
	/**
	 * Primitive int, so an unset count reads 0. setUnread accepts any value, negatives included,
	 * and nothing here increments or clears it.
	 */
	private int unread;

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

	public String getFromavatar() {
		return fromavatar;
	}

	public void setFromavatar(String fromavatar) {
		this.fromavatar = fromavatar;
	}

	public String getFromname() {
		return fromname;
	}

	public void setFromname(String fromname) {
		this.fromname = fromname;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getToU() {
		return toU;
	}

	public void setToU(String toU) {
		this.toU = toU;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
