package com.lt.econimics.common;

import android.os.Environment;

/**
 * 公共常量
 */
public class Constants {

	/*b 应用文件根目录（下载的apk放在其下的apk目录），安装器需要能读取，所以放在外部存储*/
	public static final String ROOT_FILE = Environment.getExternalStorageDirectory().getPath() + "/econimics";
}
