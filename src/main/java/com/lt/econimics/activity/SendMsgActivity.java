/*
 * Lets the user write a message to the user passed in the starting Intent, optionally inserting
 * emotion names from a toggleable grid, and posts it over HTTP. sendMsg opens a progress dialog
 * and starts the request. Its callbacks parse the reply and post a code to msgHandler, which
 * closes the dialog and shows a toast; on success it also returns to the previous frame screen
 * after a short delay. The header gets a back button and the recipient's name as its title.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.adapter.EmotionAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.User;
import com.lt.econimics.model.enums.Emotion;
import com.lt.econimics.utils.UserChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{
	private EditText mContentEt;// 文本框对象
	private ImageView mExpressBtn;// 表情按钮对象
	private Button mSendBtn;
	private GridView mEmotionGv;// 表情对象
	private EmotionAdapter mEmotionAdp;// 表情适配
	private Context mContext;
	/**
	 * Message codes for msgHandler; only their distinctness matters, since handleMessage switches
	 * on them.
	 */
	private static final int CONTENT_SEND_SUCCESS = 2;
	private static final int MSG_SEND_BACK = 3;
	private static final int MSG_CONNECT_ERROR = 6;
	/**
	 * Recipient read from the "user" extra: its uid is the send target and its name becomes the
	 * header title.
	 */
	private User user;

	private ProgressDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, so the field is already set if the base class's onCreate
		// leads to initFrameHead, which dereferences it.
		user = (User) getIntent().getSerializableExtra("user");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsg);

		mContext = SendMsgActivity.this;

		mExpressBtn = (ImageView) findViewById(R.id.btn_send_msg_expression);
		mEmotionGv = (GridView) findViewById(R.id.gv_send_weibo_face);
		mContentEt = (EditText) findViewById(R.id.et_msg_content);
		mSendBtn = (Button) findViewById(R.id.btn_msg_send);

		mExpressBtn.setOnClickListener(this);

		// The grid lists the emotions held in MainApplication.emotions, and a tap on one is
		// handled by onItemClick.
		mEmotionAdp = new EmotionAdapter(mContext, MainApplication.emotions);
		mEmotionGv.setAdapter(mEmotionAdp);
		mEmotionGv.setOnItemClickListener(this);

		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(mExpressBtn))
		{
			// The keyboard is hidden before the toggle so the grid is not shown alongside the soft
			// input; isShown is also false when an ancestor is hidden, and in that case a tap
			// makes the grid VISIBLE.
			InputMethodManager m = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
			if (mEmotionGv.isShown())
				mEmotionGv.setVisibility(View.GONE);
			else
				mEmotionGv.setVisibility(View.VISIBLE);
		} else if (v.equals(mSendBtn))
			sendMsg();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Adds the emotion's name as plain text at the end of the content, not at the cursor, then
		// closes the grid; for example, after "hi", an emotion named smile yields "hismile".
		String content = ((Emotion) mEmotionAdp.getItem(position)).getName();
		mContentEt.append(content);
		mEmotionGv.setVisibility(View.GONE);
	}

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
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sets the same mem_msg_label entry as the MSG_SEND_BACK path before leaving, so
				// both exits leave the shared map in the same state.
				getMemMap().put("mem_msg_label",1);
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(user.getUserName());
		mHeadRightBtn.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Created with the no-argument constructor, so handleMessage runs on the thread that built the
	 * activity, the main thread. The request callbacks only post codes here, which keeps all
	 * dialog, toast and keyboard work on that thread.
	 */
	Handler msgHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case CONTENT_SEND_SUCCESS:
				Toast.makeText(mContext, R.string.send_msg_success,
						Toast.LENGTH_SHORT).show();
				mLoadingDialog.dismiss();
				InputMethodManager m = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
				// Leaving is delayed by 500 ms, so the toast and keyboard dismissal happen before
				// FrameActivity.back is called.
				sendEmptyMessageDelayed(MSG_SEND_BACK, 500);
				break;
			case MSG_SEND_BACK:
				getMemMap().put("mem_msg_label",1);
				FrameActivity.back();
				break;
			case MSG_CONNECT_ERROR:
				// No retry is made, and the typed text stays in the field so send can be pressed
				// again.
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void sendMsg()
	{
		String dailogTitle = mContext.getResources().getString(
				R.string.home_weibo_loading_title);

		// ProgressDialog.show already displays the dialog, with indeterminate and cancelable both
		// true. No cancel listener is set, so closing it with back does not affect the request.
		// The dialog is kept in the field so msgHandler can dismiss it.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true,
				true);
		mLoadingDialog.show();
		try
		{
			// After the callback come the HTTP method, the current access token from
			// UserChangeListener, the recipient's uid, a fixed label string and the typed text. An
			// exception thrown while starting the request is only printed, so no code reaches
			// msgHandler.
			HttpManager.getDataCenter().sendMsg(new IDataCenter.IDataCenterEvent()
			{

				@Override
				public void onDataRequestSucc(String jsonStr)
				{
					// A reply that fails parsing shows the same connect error as a transport
					// failure.
					if (parserSendResult(jsonStr))
						msgHandler.sendEmptyMessage(CONTENT_SEND_SUCCESS);
					else
						msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}

				@Override
				public void onDataRequestFail(int errorCode, String jsonStr)
				{
					msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),
					user.getUid(),"最新回复", mContentEt.getEditableText().toString());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Returns true only when the reply has code 200 and a result object containing an id. For
	 * example, {"code":200,"result":{"id":7}} gives true and {"code":200,"result":{}} gives false.
	 * A reply without code, with a non-object result, or that is not JSON throws JSONException,
	 * which is caught and yields false.
	 */
	private boolean parserSendResult(String jsonStr)
	{
		try
		{
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200)
			{
				if (result.has("result")
						&& result.getJSONObject("result").has("id"))
				{
					return true;
				}
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return false;
	}

}
