/*
 * Serializable bean for the original post inside a repost: the original author's id and name, the
 * post text and its creation time as a string. Setters fill it, and it applies no checks.
 */
package com.lt.econimics.model;

import java.io.Serializable;

/**
 * 被转发的原始微博
 */
public class Transfer extends DataObject implements Serializable {

	private static final long serialVersionUID = -6620455019413470182L;
	private int uid;// 原作者id
	private String uname;// 原作者昵称
	private String text;// 原微博内容
	private String time;// 原微博创建时间
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
