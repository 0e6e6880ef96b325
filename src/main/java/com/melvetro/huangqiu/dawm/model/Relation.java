package com.melvetro.huangqiu.dawm.model;

/**
 * Mutable holder for one relation's profile: six Strings. avatar, name, personalized and
 * updatetime can be read back, while sex and type can only be set.
 */
public class Relation {
	private String avatar;
	private String name;
	private String personalized;
	/**
	 * updatetime is text, so ordering by it compares strings.
	 */
	private String updatetime;
	private String sex;
	private String type;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setType(String type) {
		this.type = type;
	}
}
