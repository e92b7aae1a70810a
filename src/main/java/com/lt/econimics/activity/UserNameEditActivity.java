/*
 * Lets the user edit a name that arrives in the launching intent's "name" extra and hands it back
 * as a result. onCreate fills the field, and initFrameHead wires the head bar. The left button
 * closes with RESULT_OK and no data. The right button runs checkName and, only when it passes,
 * returns the typed text under the same "name" key. A failed check keeps the screen open and shows
 * a red tip instead.
 */
package com.lt.econimics.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lt.econimics.R;

public class UserNameEditActivity extends BaseActivity {
	
	Context mContext;
	private EditText mNameEt;

	private TextView mErrorTipsTv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout goes in before super.onCreate because initFrameHead looks up
		// R.id.common_head, and that view must already exist whenever initFrameHead runs.
		setContentView(R.layout.userinfo_edit_name);
		super.onCreate(savedInstanceState);
		mContext = this;
		mNameEt = (EditText) findViewById(R.id.et_more_userinfo_name);
		mErrorTipsTv = (TextView) findViewById(R.id.tv_more_userinfo_errorTips);
		
		mNameEt.setText(getIntent().getCharSequenceExtra("name"));
		
	}

	@Override
	void initFrameHead() {
		
		RelativeLayout mHeadRt = (RelativeLayout) findViewById(R.id.common_head);
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// No intent is attached here, so a caller that reads the "name" extra gets nothing
				// on this path, even though the result code is RESULT_OK.
				UserNameEditActivity.this.setResult(RESULT_OK);
				UserNameEditActivity.this.finish();
				
			}
			
		});
		
		mHeadTitleTv.setText(R.string.more_username_edit_title);
		
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
		mHeadRightBtn.setText(R.string.head_sure);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				String name = mNameEt.getText().toString();
				
				// When the check fails, checkName has already shown the tip, so this handler just
				// returns and the screen stays open.
				if(checkName(name)){
					Intent intent = new Intent();
					intent.putExtra("name", name);
					setResult(RESULT_OK, intent);
					UserNameEditActivity.this.finish();
				}
				
			}
			
		});
	}
	
	private boolean checkName(String name) {
		
		boolean pass = true;
		
		// Both bounds are inclusive and count UTF-16 chars. "ab" (2) and a 10-char name pass,
		// while "a" (1), an empty field and an 11-char name fail.
		if (name.length() < 2 || name.length() > 10) {
			pass = false;
			setErrorTip(R.string.reg_errortips_nametype);
		}

		return pass;
	}
	
	private void setErrorTip(int tip) {
		if (!mErrorTipsTv.isShown()) {
			mErrorTipsTv.setVisibility(View.VISIBLE);
		}

		// The colour is set again on every call, so the tip shows red whatever the layout
		// declares.
		mErrorTipsTv.setTextColor(Color.RED);

		mErrorTipsTv.setText(tip);
	}

}
