/*
 * Orders messages by their ctime strings read as integers, ascending or descending as chosen when
 * the comparator is built.
 */
package com.lt.econimics.utils;

import com.lt.econimics.model.Mesage;

import java.util.Comparator;

public class CompareMsgs implements Comparator<Mesage> {
	private boolean isAsc;

	/**
	 * 按照消息的时间排序
	 * @param _isAsc 是否正序不是逆序
	 */
	public CompareMsgs(Boolean _isAsc) {
		this.isAsc = _isAsc;
	}
    @Override
    public int compare(Mesage object1, Mesage object2) 
    {
		if(isAsc){
			// E.g. ctimes "5" and "9" give a negative result here, so "5" sorts first; a
			// non-numeric ctime throws NumberFormatException.
			return Integer.compare(Integer.parseInt(object1.getCtime()), Integer.parseInt(object2.getCtime()));//正序
		}else{
			return Integer.compare(Integer.parseInt(object2.getCtime()), Integer.parseInt(object1.getCtime()));//逆序
		}
    	
    }
    
}
