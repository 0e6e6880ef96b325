/*
 * Mutable holder for one help topic: fifteen Strings, two lists and a boolean solve flag. Every
 * field has a getter and a setter except personalized and updatetime, which can only be set. The
 * topic's replies are carried as HelpReplyModel objects in replyList, and picture references are
 * carried as strings in pictureUrls.
 */
package com.melvetro.huangqiu.dawm.model;

import java.util.List;

public class HelpTopicModel {
	private String account;
	private String answer;
	private String avatar;
	private String backid;
	private String content;
	private String district;
	private String name;
	/**
	 * Both lists are stored by reference, not copied. Changing a list after passing it to a setter
	 * changes what the getter returns, and either list is null if never set.
	 */
	private List<String> pictureUrls;
	private List<HelpReplyModel> replyList;
	private String sex;
	private String tid;
	private String time;
	private String type;
	/**
	 * urgencydegree is a String, so comparing degrees compares text unless the caller parses it.
	 */
	private String urgencydegree;
	private String voice;
	/**
	 * Primitive, so a topic never given a value reads as false rather than null.
	 */
	private boolean solve;
	private String personalized;
	private String updatetime;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBackid() {
		return backid;
	}

	public void setBackid(String backid) {
		this.backid = backid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getPictureUrls() {
		return pictureUrls;
	}

	public void setPictureUrls(List<String> pictureUrls) {
		this.pictureUrls = pictureUrls;
	}

	/**
	 * Returns the stored list itself, so adding a reply through it changes this topic's list
	 * directly.
	 */
	public List<HelpReplyModel> getReplyList() {
		return replyList;
	}

	public void setReplyList(List<HelpReplyModel> replyList) {
		this.replyList = replyList;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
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

	public String getUrgencydegree() {
		return urgencydegree;
	}

	public void setUrgencydegree(String urgencydegree) {
		this.urgencydegree = urgencydegree;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public boolean isSolve() {
		return solve;
	}

	public void setSolve(boolean solve) {
		this.solve = solve;
	}

	public void setPersonalized(String personalized) {
		this.personalized = personalized;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
}
