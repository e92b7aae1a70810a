package com.lt.econimics.adapter;

import android.view.View;

/**
 * Lets an adapter hand its last row to the owner, which attaches the load-more view.
 */
public interface AdapterCallBack {
	
	/**
	 * 重新初始化moreView
	 * @param index
	 * @param moreView
	 */
	public void setMoreView(int index,View moreView);
	
}
