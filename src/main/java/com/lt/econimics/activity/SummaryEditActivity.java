/*
 * Edits the user's profile summary: the field is prefilled from the "summary" extra. Confirm
 * checks the length and, if it fits, returns the text as a "summary" extra with RESULT_OK. The
 * back button also returns RESULT_OK, but with no data.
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

public class SummaryEditActivity extends BaseActivity {
	/**
	 * Summaries of up to 50 chars are accepted; 51 are rejected.
	 */
	private final static int SUMMARY_MAXSIZE = 50;

	private EditText mSummaryEt;
	private TextView mErrorTipsTv;
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.userinfo_edit_summary);
		super.onCreate(savedInstanceState);	

		mContext = this;
		mSummaryEt = (EditText) findViewById(R.id.et_more_userinfo_summary);
		mErrorTipsTv = (TextView) findViewById(R.id.tv_more_userinfo_errorTips);

		// With no "summary" extra the field starts empty.
		mSummaryEt.setText(getIntent().getCharSequenceExtra("summary"));
	}

	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = (RelativeLayout) findViewById(R.id.common_head);
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller gets RESULT_OK with no intent here, so it must tell this case apart
				// from a confirmed edit by the missing data.
				SummaryEditActivity.this.setResult(RESULT_OK);
				finish();
			}
		});

		mHeadTitleTv.setText(R.string.more_summary_edit_title);

		mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
		mHeadRightBtn.setText(R.string.head_sure);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String summary = mSummaryEt.getText().toString();
				// On failure the screen stays open and shows the red tip.
				if (checkSummary(summary)) {
					Intent intent = new Intent();
					intent.putExtra("summary", summary);
					SummaryEditActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Counts UTF-16 chars of the text as typed, so leading and trailing spaces count too.
	 */
	private boolean checkSummary(String summary) {
		boolean flag = true;
		if (summary.length() > SUMMARY_MAXSIZE) {
			setErrorTip(R.string.more_summary_errortips);
			flag = false;
		}
		return flag;
	}

	private void setErrorTip(int tip) {
		// The tip is made visible only once; later calls just set its colour and text again.
		if (!mErrorTipsTv.isShown())
			mErrorTipsTv.setVisibility(View.VISIBLE);
		mErrorTipsTv.setTextColor(Color.RED);
		mErrorTipsTv.setText(tip);
	}
}
