/*
 * Shows a search hub screen whose buttons and search field each open another screen inside the
 * shared frame. onCreate inflates the layout, looks up eight buttons and the search field, and
 * registers this activity as the click listener for all nine views. onClick then picks the target
 * by comparing the clicked view against those fields, and hands an Intent plus a name string to
 * FrameActivity.startActInFrame. initFrameHead adapts the frame's shared header for this screen.
 */
package com.lt.econimics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.User;

public class SearchActivity extends BaseActivity implements View.OnClickListener
{
	private EditText mSearchEt;

	private Button mSquareBtn;
	private Button mTransmitBtn;
	private Button mCommentBtn;
	private Button mExpertBtn;
	private Button mOrgBtn;
	private Button mTopicBtn;
	private Button mDapanBtn;
	private Button mZhengyiBtn;
	/**
	 * Holds this activity itself and serves as the Context for every Intent built in onClick.
	 */
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mContext = SearchActivity.this;
		mSquareBtn = (Button) findViewById(R.id.btn_search_square);
		mTransmitBtn = (Button) findViewById(R.id.btn_search_transmit);
		mCommentBtn = (Button) findViewById(R.id.btn_search_comment);
		mExpertBtn = (Button) findViewById(R.id.btn_search_expert);
		mOrgBtn = (Button) findViewById(R.id.btn_search_org);
		mTopicBtn = (Button) findViewById(R.id.btn_search_topic);
		mDapanBtn = (Button) findViewById(R.id.btn_search_dapan);
		mZhengyiBtn = (Button) findViewById(R.id.btn_search_zhengyi);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		// The field is made non-focusable so a tap does not start typing here; the tap reaches
		// onClick instead, which opens SearchGroupActivity.
		mSearchEt.setFocusable(false);

		mDapanBtn.setOnClickListener(this);
		mZhengyiBtn.setOnClickListener(this);
		mSearchEt.setOnClickListener(this);
		mSquareBtn.setOnClickListener(this);
		mTransmitBtn.setOnClickListener(this);
		mCommentBtn.setOnClickListener(this);
		mExpertBtn.setOnClickListener(this);
		mOrgBtn.setOnClickListener(this);
		mTopicBtn.setOnClickListener(this);
	}

	/**
	 * Reconfigures the header owned by FrameActivity, which other screens also change, so every
	 * element this screen relies on is set explicitly: the message nav and both side buttons are
	 * hidden, and only the title shows the search label. The side buttons use INVISIBLE rather
	 * than GONE, so they keep their space and the title stays in place.
	 */
	@Override
	void initFrameHead()
	{
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mHeadMsgNav = (LinearLayout) mHeadRt
				.findViewById(R.id.lt_head_msg_nav);

		mHeadMsgNav.setVisibility(View.GONE);
		mHeadLeftBtn.setVisibility(View.INVISIBLE);
		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(R.string.footer_search);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		// Views are matched against the fields assigned in onCreate, and the string passed with
		// each Intent is the simple name of the target class.
		if (v.equals(mSquareBtn))
			FrameActivity.startActInFrame(
					new Intent(mContext, SquareActivity.class), "SquareActivity");
		else if (v.equals(mTransmitBtn))
			FrameActivity.startActInFrame(new Intent(mContext,
					HotTransmitActivity.class), "HotTransmitActivity");
		else if (v.equals(mCommentBtn))
			FrameActivity.startActInFrame(new Intent(mContext,
					HotCommentActivity.class), "HotCommentActivity");
		else if (v.equals(mExpertBtn))
			FrameActivity.startActInFrame(new Intent(mContext, ExpertActivity.class),
					"ExpertActivity");
		else if (v.equals(mOrgBtn))
			FrameActivity.startActInFrame(new Intent(mContext, OrgActivity.class),
					"OrgActivity");
		else if (v.equals(mSearchEt))// 搜索
			FrameActivity.startActInFrame(new Intent(mContext,
					SearchGroupActivity.class), "SearchGroupActivity");
		else if (v.equals(mTopicBtn))
			FrameActivity.startActInFrame(new Intent(mContext,
					HotTopicActivity.class), "HotTopicActivity");
		else if (v.equals(mDapanBtn))// 预测大盘
		{
			// A user whose is_create flag equals 1 goes to ForcastEndActivity; anyone else goes to
			// ForcastActivity, including when getLoginUser returns null. Both branches put the
			// same user extra, which is null in the no-login case.
			User loginer = getLoginUser();
			if (loginer != null && loginer.getIs_create() == 1)
			{
				Intent intent = new Intent(mContext, ForcastEndActivity.class);
				intent.putExtra("user", loginer);
				FrameActivity.startActInFrame(intent, "ForcastEndActivity");
			}else
			{
				Intent intent = new Intent(mContext, ForcastActivity.class);
				intent.putExtra("user", loginer);
				FrameActivity.startActInFrame(intent, "ForcastActivity");
			}
		} else if (v.equals(mZhengyiBtn))// 争议事件
			FrameActivity.startActInFrame(new Intent(mContext, PkActivity.class),
					"PkActivity");

	}

}
