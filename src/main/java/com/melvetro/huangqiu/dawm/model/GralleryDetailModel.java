/*
 * Serializable holder for a path and its description text, both Strings with getters and setters.
 */
package com.melvetro.huangqiu.dawm.model;

import java.io.Serializable;

public class GralleryDetailModel implements Serializable {
	/**
	 * The UID is fixed, so serialized instances stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String descrip;
	private String path;

	public String getDescrip() {
		return descrip;
	}

	public void setDescrip(String descrip) {
		this.descrip = descrip;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
