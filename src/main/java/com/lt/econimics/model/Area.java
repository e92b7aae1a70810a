package com.lt.econimics.model;

import java.io.Serializable;

/**
 * 地区实体类：省份或城市，省份的 pid 为 0
 */
public class Area extends DataObject implements Serializable {

	private static final long serialVersionUID = 5207718406131425361L;
	private int area_id;
	private String title;// 地区名
	private int pid;// 上级地区id
	public int getArea_id() {
		return area_id;
	}
	public void setArea_id(int area_id) {
		this.area_id = area_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	/**
	 * The spinners in LocationEditActivity show an ArrayAdapter<Area>, which displays toString().
	 */
	@Override
	public String toString() {
		// Returns the name so the spinner shows it; changing this changes what users see in the
		// picker.
		return title;
	}
}
