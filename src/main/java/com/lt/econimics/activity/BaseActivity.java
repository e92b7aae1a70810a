package com.lt.econimics.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.model.User;

import java.util.HashMap;

/**
 * 界面继承规范，各个具体界面继承本基类
 *
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Calls initFrameHead right after super.onCreate, before the rest of the subclass's onCreate.
	 * initFrameHead may touch the shared frame head, or views of a layout that the subclass set
	 * before calling super.onCreate, but no fields that the subclass sets later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 initFrameHead();
	}

	/**
	 * 获取MainApplication中存储的当前登陆用户loginUser信息，如无登陆，则返回null
	 */
	public User getLoginUser(){
		// Returns null when no "user" entry has been stored.
		return (User)((MainApplication)getApplication()).memData.get("user");
	}
	
	/**
	 * 获取内存中的存储的信息
	 */
	public HashMap<String, Object> getMemMap(){
		return ((MainApplication)getApplication()).memData;
	}
	
	/**
	 * 显示Android定制的toast消息
	 */
	public void showToast(String info){
		LayoutInflater layoutInflater = getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.toast_more, null);
		TextView text= (TextView) layout.findViewById(R.id.tv_more_info);
		text.setText(info);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        // Shown at the bottom, raised 80 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 80);
        toast.setView(layout);
		toast.show();
	}
	
	abstract void initFrameHead();


}
