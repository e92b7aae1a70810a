/*
 * Holds one post: its time, text, forward and comment counts, thumbnail and large picture URLs, a
 * favorite flag, the author User and a Transfer. It also keeps a decoded Bitmap and styled text
 * for display. Every field has a plain getter and setter except from, whose setter takes an
 * integer source code and stores a ready-made label built through WeiboFrom.
 */
package com.lt.econimics.model;

import android.graphics.Bitmap;
import android.text.SpannableString;

import com.lt.econimics.model.enums.WeiboFrom;

import java.io.Serializable;

/**
 * <p/>
 * 微博实体类
 */
public class Weibo extends DataObject implements Serializable {

	/**
	 * Serializable: Intents carry a Weibo. Bitmap and SpannableString are not, so bitPic and
	 * mContentSpn are transient; after a real serialization they are null.
	 */
	private static final long serialVersionUID = 384006567102057237L;
	private String from;
	private String createTime;// 创建时间
	private int id;// 微博id
	private int transpond_id;// 原始微博id
	private String text;// 微博内容
	private int transpond;// 被转发数
	private int comment;// 被评论数
	private String thumburl;
	private String thumbmiddleurl;
	private String picurl;// 大图
	private int is_favorite;//收藏标志
	private transient Bitmap bitPic;// 位图
	/**
	 * tran and user are not transient, so serializing a Weibo writes them as well and needs them
	 * to be serializable when set.
	 */
	private Transfer tran;
	private User user;//用户
	private transient SpannableString mContentSpn;// 富文本内容
	public String getFrom() {
		return from;
	}
	/**
	 * Takes a code, not text. setFrom(2) stores the prefix followed by android, and an unknown
	 * code such as 9 gets the WEB label, because getByType never returns null. getFrom returns
	 * null until this is called.
	 */
	public void setFrom(int from) {
		this.from = "来自 "+WeiboFrom.getByType(from).getFrom();
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getTranspond() {
		return transpond;
	}
	public void setTranspond(int transpond) {
		this.transpond = transpond;
	}
	public int getComment() {
		return comment;
	}
	public void setComment(int comment) {
		this.comment = comment;
	}
	public String getThumburl() {
		return thumburl;
	}
	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}
	public String getThumbmiddleurl() {
		return thumbmiddleurl;
	}
	public void setThumbmiddleurl(String thumbmiddleurl) {
		this.thumbmiddleurl = thumbmiddleurl;
	}
	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Bitmap getBitPic() {
		return bitPic;
	}
	public void setBitPic(Bitmap bitPic) {
		this.bitPic = bitPic;
	}
	public SpannableString getmContentSpn() {
		return mContentSpn;
	}
	public void setmContentSpn(SpannableString mContentSpn) {
		this.mContentSpn = mContentSpn;
	}
	public int getIs_favorite() {
		return is_favorite;
	}
	public void setIs_favorite(int is_favorite) {
		this.is_favorite = is_favorite;
	}
	public int getTranspond_id() {
		return transpond_id;
	}
	public void setTranspond_id(int transpond_id) {
		this.transpond_id = transpond_id;
	}
	public Transfer getTran() {
		return tran;
	}
	public void setTran(Transfer tran) {
		this.tran = tran;
	}

}
