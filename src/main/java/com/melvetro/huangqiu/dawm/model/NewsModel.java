/*
 * Mutable holder for one news item: content, link, logo and title Strings, each stored and
 * returned as given with no checks.
 */
package com.melvetro.huangqiu.dawm.model;

public class NewsModel {
	private String content;
	private String link;
	private String logo;
	private String title;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
