/*
 * Plain serializable holder for one entry's uid, domain, uname, spinyin, middle_pic, weibo_num,
 * following and is_following. Each getter and setter stores and returns the value as given, with
 * no validation.
 */
package com.lt.econimics.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Serializable; bitPic is a Bitmap, which is not, so it is transient and left out.
 */
public class Stock extends DataObject implements Serializable {

	/**
	 * Checked on deserialization, and a stream written under a different id fails with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1730170723833937223L;
	private int uid;
	private String domain;
	private String uname;
	private String spinyin;
	private String middle_pic;
	private int weibo_num;
	private int following;
	private int is_following;
	private transient Bitmap bitPic;

	/**
	 * May return null, because nothing in this class creates the bitmap and only setBitPic stores
	 * one.
	 */
	public Bitmap getBitPic() {
		return bitPic;
	}

	public void setBitPic(Bitmap bitPic) {
		this.bitPic = bitPic;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getSpinyin() {
		return spinyin;
	}

	public void setSpinyin(String spinyin) {
		this.spinyin = spinyin;
	}

	public String getMiddle_pic() {
		return middle_pic;
	}

	public void setMiddle_pic(String middle_pic) {
		this.middle_pic = middle_pic;
	}

	public int getWeibo_num() {
		return weibo_num;
	}

	public void setWeibo_num(int weibo_num) {
		this.weibo_num = weibo_num;
	}

	public int getFollowing() {
		return following;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public int getIs_following() {
		return is_following;
	}

	public void setIs_following(int is_following) {
		this.is_following = is_following;
	}

}
