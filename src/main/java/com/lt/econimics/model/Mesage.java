/*
 * Serializable bean for one private-message conversation entry: the conversation id and message
 * count, the other party's id, name and avatar address, a title, the content and the creation
 * time. Values are filled in through setters one field at a time. The class adds no checks, so an
 * unset int stays 0 and an unset string stays null.
 */
package com.lt.econimics.model;

import java.io.Serializable;

/**
 * 私信实体类
 */
public class Mesage extends DataObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps objects written by one build readable by another as long as
	 * the fields stay the same.
	 */
	private static final long serialVersionUID = 7461828302335913580L;
	private int message_id;// 会话id
	private int message_num;// 会话中的私信数
	private int uid;// 对方或发送者id
	private String uname;
	private String middle_pic;// 头像地址
	private String title;
	private String content;
	private String ctime;// 创建时间，秒数字符串
	public int getMessage_id() {
		return message_id;
	}
	public void setMessage_id(int message_id) {
		this.message_id = message_id;
	}
	public void setMessage_num(int message_num) {
		this.message_num = message_num;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getMiddle_pic() {
		return middle_pic;
	}
	public void setMiddle_pic(String middle_pic) {
		this.middle_pic = middle_pic;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
