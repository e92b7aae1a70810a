/*
 * Plain ListView subclass with no behavior of its own. Its three constructors mirror ListView's,
 * so it can be created in code or inflated from a layout with or without a default style.
 */
package com.lt.econimics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 列表控件；页面只调用ListView自身的方法，刷新由各页面头部的刷新按钮完成
 */
public class PullToRefreshListView extends ListView {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument form, so removing it would break inflating the view
	 * from XML.
	 */
	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
