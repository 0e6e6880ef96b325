package com.melvetro.huangqiu.dawm.model;

/**
 * Mutable holder for one user: eight Strings, each with a getter and a setter, null until set and
 * stored without checks.
 */
public class UserModel {
	private String account;
	private String avater;
	private String id;
	private String name;
	private String personalized;
	private String sex;
	/**
	 * Stored as given; nothing here derives it from name, so it must be set before any sort that
	 * relies on it.
	 */
	private String sortLetters;
	/**
	 * updateTime is text, so ordering by it compares strings.
	 */
	private String updateTime;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAvater() {
		return avater;
	}

	public void setAvater(String avater) {
		this.avater = avater;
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

	public String getPersonalized() {
		return personalized;
	}

	public void setPersonalized(String personalized) {
		this.personalized = personalized;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
