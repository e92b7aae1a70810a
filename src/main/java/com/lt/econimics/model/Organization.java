/*
 * Serializable bean for an organization account as a list shows it: its user id, name, follower
 * count, a follow flag and an avatar address. It only stores values and checks none of them.
 */
package com.lt.econimics.model;

import java.io.Serializable;

/**
 * 机构实体类
 */
public class Organization extends DataObject implements Serializable {

	/**
	 * A fixed id keeps serialized instances compatible across builds that keep these fields.
	 */
	private static final long serialVersionUID = 2958437710249581634L;
	private int uid;
	private String uname;
	private int follower;// 粉丝数
	private int is_following;// 是否已关注，1 为已关注
	private String picUrl;// 头像地址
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
	public int getFollower() {
		return follower;
	}
	public void setFollower(int follower) {
		this.follower = follower;
	}
	public int getIs_following() {
		return is_following;
	}
	public void setIs_following(int is_following) {
		this.is_following = is_following;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
