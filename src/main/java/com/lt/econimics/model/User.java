package com.lt.econimics.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 用户实体类
 */
public class User extends DataObject implements Serializable {

	/**
	 * Must stay constant: instances travel serialized, and a changed id makes older serialized
	 * copies unreadable.
	 */
	private static final long serialVersionUID = -4437301725604952618L;
	private int uid;// 用户id
	private String userName;// 昵称
	private String email;
	private int sex;// 1 为男，其他为女
	private int weiboNum;// 微博数
	private int follower;// 粉丝数
	private int following;// 关注数
	private int is_following;// 是否已关注，1 为已关注
	private int is_create;// 是否已做过预测，1 为是
	private String summary;// 简介
	private String tags;// 标签
	private String picUrl;// 头像地址
	/**
	 * Transient: Intents carry a User (and a Weibo holding one), and a Bitmap is not Serializable.
	 * After a real serialization the picture is null and has to be loaded again from picUrl.
	 */
	private transient Bitmap bitPic;// 头像位图
	/**
	 * Not transient, so serializing a User with a province or city set needs Area to be
	 * Serializable too, else writeObject throws NotSerializableException.
	 */
	private Area province;// 省份
	private Area city;// 城市
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	/**
	 * Sex as display text: 1 is "男", any other value "女", as UserInfoActivity reads it.
	 */
	public String getSexStr() {
		return sex == 1 ? "男" : "女";
	}
	public int getWeiboNum() {
		return weiboNum;
	}
	public void setWeiboNum(int weiboNum) {
		this.weiboNum = weiboNum;
	}
	public int getFollower() {
		return follower;
	}
	public void setFollower(int follower) {
		this.follower = follower;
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
	public int getIs_create() {
		return is_create;
	}
	public void setIs_create(int is_create) {
		this.is_create = is_create;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public Bitmap getBitPic() {
		// Check for null before drawing: a User read back from serialization keeps picUrl but not
		// this.
		return bitPic;
	}
	public void setBitPic(Bitmap bitPic) {
		this.bitPic = bitPic;
	}
	public Area getProvince() {
		return province;
	}
	public void setProvince(Area province) {
		this.province = province;
	}
	public Area getCity() {
		return city;
	}
	public void setCity(Area city) {
		this.city = city;
	}
}
