/*
 * Holds a screenshot's directory segment and file name as plain strings, both null until set, with
 * no logic. Its serialVersionUID has the same value as Movie's.
 */
package com.dortanex.quickbox.bean;

import java.io.Serializable;

/**
 * One screenshot of an app, under HOST_FILE/app/pic/&lt;logoPath&gt;/&lt;path&gt;/&lt;picName&gt;.
 */
public class AppPic implements Serializable {

	private static final long serialVersionUID = 5454155825314635342L;

	private String path;
	private String picName;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}
}
