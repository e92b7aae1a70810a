/*
 * Shows a loading layout for 1500 ms, then opens the login screen and finishes itself so back
 * navigation does not return here.
 */
package com.lt.econimics.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lt.econimics.R;

public class LoadActivity extends Activity {
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        mContext = this;
        
        // 延时后转入登录页面
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                startActivity(new Intent(mContext, LoginAcitivity.class));
                LoadActivity.this.finish();
            }
        };
        // The Handler is created on the UI thread, so the delayed message is handled there about
        // 1.5 s later; the empty Message carries no data.
        handler.sendMessageDelayed(new Message(), 1500);
    }
}
