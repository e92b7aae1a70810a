/*
 * Shows centred toasts and suppresses a message that repeats within its display time. Suppression
 * uses one shared timestamp and a softly held copy of the last message text.
 */
package com.lt.econimics.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.SoftReference;

public final class ToastMaster {

	private static long lastTime;
	private static SoftReference<String> softRef_LastMessage;

	public static final void makeText(Context context, int msgResId, int duration){
		try {
			  // Any failure here, such as an unknown resource id, is swallowed, and nothing is
			  // shown.
			  makeText(context, context.getApplicationContext().getResources().getString(msgResId), duration);
		}catch(Exception e) {
		}	  
	}
	
	public static final void makeText(Context context, String message, int duration){
		if(!TextUtils.isEmpty(message)){
			// 同一消息在此间隔内不重复显示
			long timeout;
			// Only LENGTH_LONG gets 3500 ms, and any other duration gets 2000 ms. For example, a
			// short toast shown at t=0 is suppressed if repeated at 1500 ms and shown again at
			// 2100 ms.
			if(duration == Toast.LENGTH_LONG){
				timeout = 3500L;
			}else{
				timeout = 2000L;
			}
			
			if(isLastMessage(message)){
				long now = System.currentTimeMillis();
				long diff = now - lastTime;
				if(diff > timeout){
					Toast t = Toast.makeText(context, message, duration);		
					t.setGravity(Gravity.CENTER, 30, 30);
                    t.show();	
					// lastTime is shared by all messages and is reset on every toast that is
					// shown.
					lastTime = now;
				}
			}else{
				Toast t = Toast.makeText(context, message, duration);
				t.setGravity(Gravity.CENTER, 30, 30);
				t.show();
				lastTime = System.currentTimeMillis();
			}				
		}
	}
	
	private static final boolean isLastMessage(String message){
	  boolean result = false; 
      SoftReference<String> _lastMessageRef = softRef_LastMessage;
      
      // If the garbage collector has cleared the reference, the message counts as new.
      if(_lastMessageRef != null && softRef_LastMessage.get() != null){
    	result = softRef_LastMessage.get().equalsIgnoreCase(message); 
      }
      
      // The text is stored only on a mismatch, and the case-insensitive match lets a repeat keep
      // the existing reference.
      if(!result)
        softRef_LastMessage = new SoftReference<String>(message);
      
      return result;		
	}
	
	private ToastMaster(){}
}
