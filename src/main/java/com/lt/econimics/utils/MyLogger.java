/*
 * Small wrapper that writes info-level log lines under a tag fixed when the logger is created.
 */
package com.lt.econimics.utils;

import android.util.Log;

/**
 * 按TAG输出日志
 */
public class MyLogger {

	private final String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	/**
	 * Each call builds a new instance; nothing is cached per tag.
	 */
	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}
}
