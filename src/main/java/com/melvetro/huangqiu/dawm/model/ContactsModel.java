/*
 * Mutable holder for one contact: name, telephone and sortLetters Strings, stored and returned as
 * given. sortLetters is not derived from the name here.
 */
package com.melvetro.huangqiu.dawm.model;

public class ContactsModel {
	private String name;
	private String sortLetters;
	private String tel;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}
}
