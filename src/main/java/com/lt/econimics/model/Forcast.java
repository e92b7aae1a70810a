/*
 * Serializable holder for prePoint, numAll, numRight, rating, point, an is_create flag and a
 * Bitmap. Each field has a getter and setter that store and return the value as given, with no
 * checks or derived values.
 */
package com.lt.econimics.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Forcast extends DataObject implements Serializable {

	/**
	 * Java serialization compares this id when reading, so a stream written under a different id
	 * fails with InvalidClassException.
	 */
	private static final long serialVersionUID = -3184098888674523637L;
	private String prePoint;
	private int numAll;
	private int numRight;
	private int rating;
	private int point;
	private int is_create;
	private Bitmap bitPic;

	public String getPrePoint() {
		return prePoint;
	}
	public void setPrePoint(String prePoint) {
		this.prePoint = prePoint;
	}
	public int getNumAll() {
		return numAll;
	}
	public void setNumAll(int numAll) {
		this.numAll = numAll;
	}
	/**
	 * numRight and numAll are set on their own, and nothing here keeps one count within the other.
	 */
	public int getNumRight() {
		return numRight;
	}
	public void setNumRight(int numRight) {
		this.numRight = numRight;
	}
	public int getRating() {
		return rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public int getIs_create() {
		return is_create;
	}
	public void setIs_create(int is_create) {
		this.is_create = is_create;
	}
	public Bitmap getBitPic() {
		return bitPic;
	}
	public void setBitPic(Bitmap bitPic) {
		this.bitPic = bitPic;
	}



}
