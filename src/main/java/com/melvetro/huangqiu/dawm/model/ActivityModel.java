/*
 * Mutable holder for one activity listing: eleven String fields, each read and written through a
 * plain getter and setter and null until set. Nothing is validated or converted on the way in or
 * out.
 */
package com.melvetro.huangqiu.dawm.model;

public class ActivityModel {
	private String address;
	private String aid;
	/**
	 * Counts such as this one and signNum are Strings, so comparing them compares text ("10" sorts
	 * before "9"). Arithmetic on them needs parsing first, which fails on an empty or non-numeric
	 * value.
	 */
	private String attentionNum;
	private String fee;
	private String flag;
	private String logo;
	private String name;
	private String signNum;
	private String timedescription;
	private String title;
	private String type;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getAttentionNum() {
		return attentionNum;
	}

	public void setAttentionNum(String attentionNum) {
		this.attentionNum = attentionNum;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSignNum() {
		return signNum;
	}

	public void setSignNum(String signNum) {
		this.signNum = signNum;
	}

	public String getTimedescription() {
		return timedescription;
	}

	public void setTimedescription(String timedescription) {
		this.timedescription = timedescription;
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
