/*
 * Mutable holder for one reply: fourteen String fields. Twelve have a getter and a setter, while
 * personalized and updatetime can only be set. Values pass through unchecked and stay null until
 * set.
 */
package com.melvetro.huangqiu.dawm.model;

public class HelpReplyModel {
	private String account;
	private String avatar;
	private String content;
	/**
	 * id, rid, parentid and topicid are Strings, so equality needs equals rather than ==, and
	 * ordering them compares text: "10" comes before "9".
	 */
	private String id;
	private String name;
	private String parentid;
	private String replyWho;
	private String rid;
	private String sex;
	/**
	 * time is text as well, so sorting replies by it works only if every value uses the same
	 * fixed-width format.
	 */
	private String time;
	private String topicid;
	private String type;
	private String personalized;
	private String updatetime;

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

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getReplyWho() {
		return replyWho;
	}

	public void setReplyWho(String replyWho) {
		this.replyWho = replyWho;
	}

	public String getRid() {
		return rid;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTopicid() {
		return topicid;
	}

	public void setTopicid(String topicid) {
		this.topicid = topicid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPersonalized(String personalized) {
		this.personalized = personalized;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
}
