/*
 * Holds one comment on a weibo as plain fields with getters and setters and no logic of its own.
 * It is Serializable, so instances can go through Java serialization whole.
 */
package com.lt.econimics.model;

import java.io.Serializable;

/**
 * 评论实体类
 */
public class Comment extends DataObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -1573309466518024977L;
	/**
	 * uid and replyUserId have setters only, so nothing in this class reads them back.
	 */
	private int uid;
	private int weiboId;// 所评论的微博id
	private int commentUserId;// 评论者id
	private int replyUserId;// 被回复者id
	private String uname;
	private String commentUname;// 评论者昵称
	private String picUrl;// 头像地址
	private String content;// 评论内容
	private String replyContent;// 被回复的内容
	private String ctime;// 创建时间，yyyy-MM-dd HH:mm:ss
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getWeiboId() {
		return weiboId;
	}
	public void setWeiboId(int weiboId) {
		this.weiboId = weiboId;
	}
	public int getCommentUserId() {
		return commentUserId;
	}
	public void setCommentUserId(int commentUserId) {
		this.commentUserId = commentUserId;
	}
	public void setReplyUserId(int replyUserId) {
		this.replyUserId = replyUserId;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getCommentUname() {
		return commentUname;
	}
	public void setCommentUname(String commentUname) {
		this.commentUname = commentUname;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getReplyContent() {
		return replyContent;
	}
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
