/*
 * Shows one private-message conversation and lets the user reply to it. The conversation comes
 * from the Intent extra "message" and supplies the peer's name, id and message id. Each onStart
 * fetches the whole thread on a worker thread, parses it into msgs and sorts it, then posts
 * CONTENT_SUCCESS to msgHandler. Sending builds a Mesage from the login user and the text box and
 * posts CONTENT_SEND_SUCCESS once the reply is accepted. msgHandler runs on the UI thread,
 * rebuilds the adapter and closes the shared mLoadingDialog on every outcome.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
import com.lt.econimics.adapter.MsgChatAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Mesage;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.model.enums.Emotion;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.CompareMsgs;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message.what codes for msgHandler; they only need to differ from each other.
	 */
	private static final int CONTENT_SEND_SUCCESS = 2;
	private static final int CONTENT_SUCCESS = 3;
	private static final int MSG_CONNECT_ERROR = 6;

	private Context mContext;
	/**
	 * The conversation opened from the Intent; its uname, uid and message id are used for the
	 * title, the adapter and both requests.
	 */
	private Mesage msg;
	/**
	 * Shared between the parser, which refills it, and msgHandler, which appends sent replies and
	 * rebuilds the adapter from it.
	 */
	private List<Mesage> msgs = new ArrayList<Mesage>();

	private PullToRefreshListView mResultLv;
	private MsgChatAdapter msgAdapter;
	private ImageView mExpressBtn;
	private EmotionAdapter mEmotionAdp;
	private GridView mEmotionGv;
	private EditText mContentEt;
	private Button mSendBtn;
	/**
	 * Replaced by every load or send, so only the latest dialog is held and dismissed by
	 * msgHandler.
	 */
	private ProgressDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// msg must be set before the adapter is built below, because the adapter takes
		// msg.getUname().
		msg = (Mesage) getIntent().getSerializableExtra("message");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
		mContext = this;
		mResultLv = (PullToRefreshListView) findViewById(R.id.lv_msg_weibo);
		mExpressBtn = (ImageView) findViewById(R.id.btn_send_msg_expression);
		mEmotionGv = (GridView) findViewById(R.id.gv_send_weibo_face);
		mContentEt = (EditText) findViewById(R.id.et_msg_content);
		mSendBtn = (Button) findViewById(R.id.btn_msg_send);

		msgAdapter = new MsgChatAdapter(mContext, msgs, msg.getUname());
		mResultLv.setAdapter(msgAdapter);
		mResultLv.setOnItemClickListener(this);
		mExpressBtn.setOnClickListener(this);

		// 初始化EmojiGridView
		mEmotionAdp = new EmotionAdapter(mContext, MainApplication.emotions);
		mEmotionGv.setAdapter(mEmotionAdp);
		// The emotion grid shares onItemClick with the message list; onItemClick tells the two
		// apart by the parent's type.
		mEmotionGv.setOnItemClickListener(this);

		mSendBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The expression button toggles the grid: isShown is false also when an ancestor is
		// hidden, so a click then makes it visible.
		if (v.equals(mExpressBtn)) {
			if (mEmotionGv.isShown()) {
				this.mEmotionGv.setVisibility(View.GONE);
			} else {
				this.mEmotionGv.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(mSendBtn)) {
			Mesage curMsg = new Mesage();
			User user = getLoginUser();
			curMsg.setUid(user.getUid());
			curMsg.setUname(user.getUserName());
			curMsg.setMiddle_pic(user.getPicUrl());
			curMsg.setContent(mContentEt.getEditableText().toString());
			// ctime is kept in whole seconds, so 5,250 ms becomes "5".
			curMsg.setCtime(String.valueOf(System.currentTimeMillis() / 1000));
			sendMsg(curMsg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the message list is a PullToRefreshListView; any other parent is the emotion grid.
		if (parent instanceof PullToRefreshListView) {
			Intent intent = new Intent(mContext, WeiboDetailActivity.class);
			intent.putExtra("weibo",
					msgToWeibo((Mesage) msgAdapter.getItem(position)));
			FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
		} else {
			// The emotion's name is appended at the end of the text, not at the cursor, and the
			// grid closes after each pick.
			String content = ((Emotion) mEmotionAdp.getItem(position)).getName();
			// 将表情名字放到edittext中
			this.mContentEt.append(content);
			this.mEmotionGv.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a Weibo from a message so the detail screen can show it; the text and id come from
	 * the message, and the author from uid, uname and middle_pic. Title and ctime are not carried
	 * over.
	 */
	private Weibo msgToWeibo(Mesage msg) {
		Weibo weibo = new Weibo();
		User user = new User();
		user.setPicUrl(msg.getMiddle_pic());
		user.setUserName(msg.getUname());
		user.setUid(msg.getUid());
		weibo.setText(msg.getContent());
		weibo.setId(msg.getMessage_id());
		weibo.setUser(user);
		return weibo;
	}

	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		((LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav))
				.setVisibility(View.GONE);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stores the value 1 under "mem_msg_label" in getMemMap() before going back.
				getMemMap().put("mem_msg_label", 1);
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(msg.getUname());
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Built as a field while the activity is being constructed, so it is bound to the main looper
	 * and handleMessage runs on the UI thread.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CONTENT_SEND_SUCCESS:
				Mesage mesage = (Mesage) msg.obj;
				msgs.add(mesage);
				// A new adapter with a copy of the list makes it show the appended message.
				msgAdapter = new MsgChatAdapter(mContext, msgs, MsgListActivity.this.msg.getUname());
				mResultLv.setAdapter(msgAdapter);
				// Scrolls to the last row, where the appended reply sits.
				mResultLv.setSelection(msgs.size() - 1);
				mContentEt.setText("");
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.send_msg_success,
						Toast.LENGTH_SHORT).show();
				break;
			case CONTENT_SUCCESS:
				// The rows shown change only here, on the UI thread, from a copy of the parsed list.
				msgAdapter = new MsgChatAdapter(mContext, msgs, MsgListActivity.this.msg.getUname());
				mResultLv.setAdapter(msgAdapter);
				mLoadingDialog.dismiss();
				break;
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		// Runs on every start, so returning to the screen reloads the thread.
		getMsgList();
		super.onStart();
	}

	/**
	 * Shows a cancelable progress dialog, then issues the list request off the UI thread; the
	 * result reaches the UI only through msgHandler.
	 */
	private void getMsgList() {
		String dailogTitle = mContext.getResources().getString(
				R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true,
				true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// The worker thread gets its own looper before the request is issued. The request
				// has answered by the time it returns, so the looper quits once its queue is empty
				// and the thread ends.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getMsgDetailList(
							new IDataCenter.IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									if (parserMsgResult(jsonStr)) {
										msgHandler.sendEmptyMessage(CONTENT_SUCCESS);
									} else {
										msgHandler
												.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String errorMsg) {
									msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							},
							HttpManager.HttpMethod.POST,
							UserChangeListener.getUser().getAccessToken(),
							msg.getMessage_id());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// quitSafely lets messages that are already due be delivered, and loop() then
				// returns so the thread can end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 解析私信列表
	 */
	private boolean parserMsgResult(String jsonStr) {
		JSONObject result;
		try {
			result = new JSONObject(jsonStr);
			// Success needs code 200 and a "result" array; any other code, a missing array or
			// malformed JSON returns false, and the caller reports a connection error.
			if (200 == result.getInt("code")) {
				if (result.has("result")) {
					JSONArray jsonRes = result.getJSONArray("result");
					// Each start loads the whole conversation again, so it replaces the old one.
					msgs.clear();
					for (int i = 0; i < jsonRes.length(); i++) {
						Mesage msg = new Mesage();
						JSONObject jsonMsg = (JSONObject) jsonRes.get(i);
						// Missing fields do not fail parsing: optInt gives 0 and optString gives
						// "".
						msg.setUid(jsonMsg.optInt("uid"));
						msg.setUname(jsonMsg.optString("uname"));
						msg.setMiddle_pic(jsonMsg.optString("uface"));
						msg.setTitle(jsonMsg.optString("title"));
						msg.setContent(jsonMsg.optString("content"));
						msg.setCtime(jsonMsg.optString("ctime"));
						msgs.add(msg);
					}
					// Sorted with CompareMsgs(true) before the UI is told, so every rebuilt
					// adapter sees the list in the same order.
					Collections.sort(this.msgs, new CompareMsgs(true));
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Called on the UI thread from the send button. On success the locally built curMsg, not the
	 * server's copy, is handed to msgHandler and appended.
	 */
	private void sendMsg(final Mesage curMsg) {
		String dailogTitle = mContext.getResources().getString(
				R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true,
				true);
		mLoadingDialog.show();
		try {
			HttpManager.getDataCenter().replyMsg(new IDataCenter.IDataCenterEvent() {
				@Override
				public void onDataRequestSucc(String jsonStr) {
					if (parserSendResult(jsonStr)) {
						Message msg = msgHandler.obtainMessage();
						msg.obj = curMsg;
						msg.what = CONTENT_SEND_SUCCESS;
						msgHandler.sendMessage(msg);
					} else {
						msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					}
				}

				@Override
				public void onDataRequestFail(int errorCode, String errorMsg) {
					msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			}, HttpManager.HttpMethod.POST, UserChangeListener.getUser()
					.getAccessToken(), msg.getUid(), msg.getMessage_id(),
					CommonUtils.getMsgTitle(curMsg.getContent()),
					curMsg.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reply counts as sent only when code is 200 and "result" is an object holding "id". If
	 * "result" is not an object, getJSONObject throws, and the catch returns false.
	 */
	private boolean parserSendResult(String jsonStr) {
		boolean result = false;
		try {
			JSONObject jResult = new JSONObject(jsonStr);
			if (jResult.getInt("code") == 200) {
				if (jResult.has("result")) {
					if (jResult.getJSONObject("result").has("id")) {
						result = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
