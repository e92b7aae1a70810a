/*
 * Sets up process-wide state once the application starts: screen scaling, the shared image loader,
 * the user's login state and the list of emotions. It also holds memData, a map that activities
 * read through BaseActivity and that is cleared when the process ends.
 */
package com.lt.econimics;

import android.app.Application;

import com.lt.econimics.model.enums.Emotion;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.ResolutionUtil;
import com.lt.econimics.utils.UserChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 程序入口，初始化程序，如放大率，检查登陆状态
 * 内存数据
 *
 */
public class MainApplication extends Application {
	public final HashMap<String, Object> memData = new HashMap<String, Object>();
	/**
	 * Refilled by init with every Emotion constant in declaration order; static so code without an
	 * Application reference can read it.
	 */
	public static ArrayList<Emotion> emotions;
	
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * 这里主要定义程序入口的所有初始化工作
	 */
	public void init(){
		//设置放大率
		ResolutionUtil.init(this);
		//初始化图片下载器
		AsyncImageLoader.getImageLoader();
		//初始化用户登陆状态
		initLoginState();
		//初始化系统定义的表情
		initFaceEmotion();
	}
	
	/**
	 * 初始化系统定义的表情
	 */
	private void initFaceEmotion(){
		emotions = new ArrayList<Emotion>();
		Emotion[] tmpEmotion = Emotion.values();
		for(Emotion emotion :tmpEmotion){
			emotions.add(emotion);
		}
	}
	
	/**
	 * 初始化用户登陆状态
	 */
	private void initLoginState(){
		// The token is blanked before the login state is rebuilt.
		UserChangeListener.getUser().setToken("");
		UserChangeListener.getUser().initLoginState(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		memData.clear();
		UserChangeListener.getUser().unregisterListener(getApplicationContext());
		super.onTerminate();
	}

}
