/*
 * Caches the application context's display metrics in static fields; init must fill them before
 * the getters and conversions return anything but zero.
 */
package com.lt.econimics.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class ResolutionUtil {

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static float density = 0.0F;
	private static float scaledDensity = 0f;
	private static int max,min;
	private static DisplayMetrics dm;
	public static void init(Context context) {
		 // 用上下文实例化一个DisplayMetrics对象  
        dm = context.getApplicationContext().getResources().getDisplayMetrics();  
        screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
		scaledDensity = dm.scaledDensity;
		// max and min hold the long and short sides whatever the orientation, and getRatio divides
		// one by the other.
		max = Math.max(screenWidth, screenHeight);
		min = Math.min(screenWidth, screenHeight);
	}

	public static int getWPx() {
		return screenWidth;
	}

	public static int getHPx() {
		return screenHeight;
	}
	
	public static boolean isCurResolution(int width,int height){
		return screenWidth==width&&screenHeight==height;
	}
	
	public static void setResFontSize(TextView... tvs){
		float curDensity = getCurrentDensity();
		// Leaves sizes untouched at density 1, and at 768x1024 with density 1.5.
		if(curDensity==1||(isCurResolution(768, 1024)&&curDensity==1.5F)) return;
		for(TextView tv : tvs){
			if(tvs!=null)
			   tv.setTextSize(getResFontSize(tv.getTextSize()));
		}
		
	}
	
	public static float getResFontSize(float textsize){
		if(scaledDensity>1){
			// getTextSize returns pixels and setTextSize takes sp. Above scaledDensity 1 the value
			// is divided twice, e.g. 30 px at 1.5 gives 13.3.
			return textsize/scaledDensity/scaledDensity;
		}else{
			return textsize/scaledDensity;
		}
	}
	
	public static int dip2px(float dipValue) {
		
		// Adding 0.5 before the cast rounds to nearest: 10 dip at density 1.5 is 15.0, plus 0.5 is
		// 15.5, which truncates to 15.
		return (int) (dipValue*density+0.5f);
    }
	
	public int px2dip(float pxValue) {
		return  (int) (pxValue / density + 0.5f); 
    }
	
	public static float getCurrentDensity(){
		return density;
	}
	public static float getCurrentScaledDensity(){
		return scaledDensity;
	}
	public static int getMax() {
		return max;
	}
	public static int getMin() {
		return min;
	}

	public static float getRatio() {
		return (float)max/min;
	}
}
