/*
 * Mutable holder for one organization: eight Strings and two boolean flags, attention and
 * offLineCheck, each with a getter and a setter.
 */
package com.melvetro.huangqiu.dawm.model;

public class OrganizationModel {
	/**
	 * fans and merber are Strings, so counting or comparing them needs parsing; as text, "10"
	 * sorts before "9".
	 */
	private String fans;
	private String logo;
	private String merber;
	private String name;
	private String oid;
	private String signature;
	private String status;
	private String type;
	/**
	 * Both flags are primitives, so an organization never given values reads false for each rather
	 * than unknown.
	 */
	private boolean attention;
	private boolean offLineCheck;

	public String getFans() {
		return fans;
	}

	public void setFans(String fans) {
		this.fans = fans;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMerber() {
		return merber;
	}

	public void setMerber(String merber) {
		this.merber = merber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAttention() {
		return attention;
	}

	public void setAttention(boolean attention) {
		this.attention = attention;
	}

	public boolean isOffLineCheck() {
		return offLineCheck;
	}

	public void setOffLineCheck(boolean offLineCheck) {
		this.offLineCheck = offLineCheck;
	}
}
