/*
 * Shows the about page inside the shared frame, with a back button in the frame head that opens
 * MoreActivity in the frame instead of finishing this activity.
 */
package com.lt.econimics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lt.econimics.R;

public class AboutActivity extends BaseActivity {

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mContext = this;
	}

	/**
	 * BaseActivity calls this before this class's onCreate sets the layout and mContext.
	 */
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.reg_back);
		mHeadLeftBtn.setTextSize(14);
		mHeadLeftBtn.setVisibility(RelativeLayout.VISIBLE);
		// The listener reads mContext only when tapped, and onCreate has set it by then.
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FrameActivity.startActInFrame(new Intent(mContext, MoreActivity.class), "MoreActivity");
			}
		});
		mHeadTitleTv.setText(R.string.more_about_title);
		mHeadRightBtn.setVisibility(RelativeLayout.INVISIBLE);
	}
}
