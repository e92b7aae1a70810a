/*
 * Serializable holder for a topic: a title and content, the two side titles duo_title and
 * kong_title, the counts pk_sum, duo_num and kong_num, and an is_creat flag. Each field has a
 * getter and setter with no checks.
 */
package com.lt.econimics.model;

import java.io.Serializable;

public class PkTopic extends DataObject implements Serializable {

	/**
	 * Fixed id checked by Java serialization on reading, so streams written under another id are
	 * rejected.
	 */
	private static final long serialVersionUID = -203903037210508568L;
	private String title;
	private String content;
	private String duo_title;
	private String kong_title;
	private int pk_sum;
	private int duo_num;
	private int kong_num;
	private int is_creat;
	public String getTitle() {
		return title;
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
	public String getDuo_title() {
		return duo_title;
	}
	public void setDuo_title(String duo_title) {
		this.duo_title = duo_title;
	}
	public String getKong_title() {
		return kong_title;
	}
	public void setKong_title(String kong_title) {
		this.kong_title = kong_title;
	}
	/**
	 * pk_sum is stored, not computed from duo_num and kong_num, so each of the three counts
	 * changes only through its own setter.
	 */
	public int getPk_sum() {
		return pk_sum;
	}
	public void setPk_sum(int pk_sum) {
		this.pk_sum = pk_sum;
	}
	public int getDuo_num() {
		return duo_num;
	}
	public void setDuo_num(int duo_num) {
		this.duo_num = duo_num;
	}
	public int getKong_num() {
		return kong_num;
	}
	public void setKong_num(int kong_num) {
		this.kong_num = kong_num;
	}
	public int getIs_creat() {
		return is_creat;
	}
	public void setIs_creat(int is_creat) {
		this.is_creat = is_creat;
	}
}
