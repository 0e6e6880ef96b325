/*
 * Mutable holder for one site post: six String fields plus a list of picture strings, each with a
 * getter and a setter.
 */
package com.melvetro.huangqiu.dawm.model;

import java.util.List;

public class ActivitySiteModel {
	private String account;
	private String avatar;
	private String content;
	private String id;
	private String name;
	private List<String> pictures;
	private String time;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPictures() {
		return pictures;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getPictures; null is kept as null.
	 */
	public void setPictures(List<String> pictures) {
		this.pictures = pictures;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
