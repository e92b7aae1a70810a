/*
 * Lists users for the message screen. On start it loads the users the logged-in user follows, and
 * the search button replaces them with search results for the typed text. Both loads run on worker
 * threads that fill the shared users list and post codes to userHandler, which rebuilds the
 * adapter and scrolls to position. The adapter's more row raises pageIndex and repeats whichever
 * load matches the search box, appending a page; a fresh load first resets pageIndex, position and
 * the list. Picking a row opens SendMsgActivity for that user.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.UserAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户列表
 */
public class UserListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 消息说明：
	private static final int CONTENT_SUCCESS = 3;
	/**
	 * Codes posted to userHandler; both success codes redraw the list in the same way.
	 */
	private static final int CONTENT_UPDATE_SUCCESS = 4;
	private static final int MSG_CONNECT_ERROR = 6;

	private Context mContext;
	// 结果列表
	private PullToRefreshListView mResultLv;
	// 适配
	private UserAdapter mUserAdapter;
	/**
	 * Passed to every new UserAdapter, so the more row keeps paging after each rebuild.
	 */
	private AdapterCallBack moreCallBack;
	// 用户列表
	private List<User> users = new ArrayList<User>();
	// 当前页码
	private int pageIndex = 1;
	// 刷新的页面位置
	private int position;
	// 加载框
	private ProgressDialog mLoadingDialog;
	// 输入框
	private EditText mSearchEt;
	// 搜索按钮
	private Button mSearchBtn;

	// onCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_user);
		mContext = this;

		// 初始化组件
		mResultLv = (PullToRefreshListView) findViewById(R.id.lv_msg_user);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		mSearchBtn = (Button) findViewById(R.id.btn_search);

		moreCallBack = new AdapterCallBack() {
			@Override
			public void setMoreView(final int lastPosition, View convertView) {
				LinearLayout mWeiboMoreLt = (LinearLayout) convertView.findViewById(R.id.lt_home_weibo_more);
				mWeiboMoreLt.setVisibility(View.VISIBLE);

				mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For a lastPosition of 16, the click stores position 15 and moves
						// pageIndex from 1 to 2, so the next redraw scrolls back to that row.
						position = lastPosition - 1;
						pageIndex++;
						
						// An empty search box means the list came from getUserFollowing, so the
						// next page is requested from the same source.
						if(TextUtils.isEmpty(mSearchEt.getText().toString())){
							getUserFollowing(true);
						}else{
							getUserList(true);
						}
						
					}
				});
			}
		};
		// The adapter is built over the users field that both loads fill.
		mUserAdapter = new UserAdapter(mContext, users, moreCallBack);

		mResultLv.setAdapter(mUserAdapter);

		// 设置监听器
		mResultLv.setOnItemClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mResultLv.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mSearchBtn)){
			// Hides the keyboard, then starts a fresh search (isUpdate false), which resets paging
			// and clears the list.
			CommonUtils.hiddenSoftInput(mContext);
			getUserList(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 去消息发送页面
		Intent intent = new Intent(mContext, SendMsgActivity.class);
		// The adapter item at the clicked position is passed as the user extra, and
		// SendMsgActivity opens inside the frame under that tag.
		intent.putExtra("user", (User) mUserAdapter.getItem(position));
		FrameActivity.startActInFrame(intent, "SendMsgActivity");
	};

	/**
	 * 填充头部布局
	 */
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();

		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mMsgHeadLt = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);

		mMsgHeadLt.setVisibility(View.GONE);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores 1 under mem_msg_label in the shared memory map before returning to the
				// previous screen.
				getMemMap().put("mem_msg_label", 1);
				FrameActivity.back();
			}
		});

		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(getString(R.string.message_head_user_title));

		// INVISIBLE rather than GONE keeps the hidden right button's space in the header.
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		// Runs on every start, reloading page 1 of the followed users; with no logged-in user,
		// nothing loads.
		if(getLoginUser()!=null){
			//获得订阅用户列表
			getUserFollowing(false);
		}
		super.onStart();
	}

	/**
	 * 获得用户列表
	 */
	private void getUserList(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		String dailogTitle = "";

		// A page load keeps the list and adapter. A fresh load empties the list and sets an empty
		// adapter at once, so old rows vanish while the request runs.
		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			pageIndex = 1;
			position = 0;
			users.clear();
			mUserAdapter = new UserAdapter(mContext, users, moreCallBack);
			mResultLv.setAdapter(mUserAdapter);
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}

		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// 调用接口
					HttpManager.getDataCenter().searchUser(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							// A parse failure is reported as a connection error; a parsed reply
							// sends the success code that matches isUpdate.
							if (parserUserResult(jsonStr, isUpdate)) {
								if (isUpdate) {
									userHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
								} else {
									userHandler.sendEmptyMessage(CONTENT_SUCCESS);
								}
							} else {
								userHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							userHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), mSearchEt.getText().toString(),
							16, pageIndex);

				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param jsonStr
	 * @return
	 */
	private boolean parserUserResult(String jsonStr, boolean isUpdate) {
		try {
			JSONObject result = new JSONObject(jsonStr);
			// Returns true whenever the text is valid JSON. A code other than 200, or no result,
			// leaves the list as it is and still counts as success.
			if (result.getInt("code") == 200 && result.has("result")) {
				JSONObject jsonRes = result.getJSONObject("result");

				// For a fresh search, the list is cleared here too, just before the new users are
				// added.
				if (!isUpdate) {
					pageIndex = 1;
					position = 0;
					users.clear();
				}

				Iterator<String> iterator = jsonRes.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Every key of result other than seach_user_num is read as one user object.
					if (key.equals("seach_user_num")) {
						continue;
					}
					JSONObject jsonUser = (JSONObject) jsonRes.get(key);
					User user = new User();
					user.setUserName(jsonUser.optString("uname"));
					// Province and city ids default to 0 when absent, and CommonUtils.getAreaById
					// turns them into Area objects.
					user.setProvince(CommonUtils.getAreaById(mContext, jsonUser.optInt("province", 0)));
					user.setCity(CommonUtils.getAreaById(mContext, jsonUser.optInt("city", 0)));
					user.setFollowing(jsonUser.optInt("following"));
					user.setFollower(jsonUser.optInt("follower"));
					user.setIs_following(jsonUser.optInt("is_following"));
					user.setPicUrl(jsonUser.optString("middle_pic"));
					user.setUid(jsonUser.optInt("uid"));
					// The shared list is filled from the worker thread; the rows shown change
					// only when the handler makes a new adapter from it.
					users.add(user);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * 获得用户的订阅列表
	 */
	private void getUserFollowing(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		
		// Page loads append, while a fresh load clears the list and starts again at page 1.
		if(!isUpdate){
			pageIndex = 1;
			position = 0;
			users.clear();
		}
		
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// 调用接口
					HttpManager.getDataCenter().getUserFollowing(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								// Followed users arrive as an array under result and fill fewer
								// fields than search results: no province, city or follow counts.
								JSONObject result = new JSONObject(jsonStr);
								if (result.getInt("code") == 200 && result.has("result")) {
									JSONArray jsonResult = result.getJSONArray("result");
									
									for(int i=0; i< jsonResult.length(); i++){
										JSONObject jsonUser = (JSONObject) jsonResult.get(i);
										User user = new User();
										user.setUserName(jsonUser.optString("uname"));
										user.setIs_following(jsonUser.optInt("is_following"));
										user.setPicUrl(jsonUser.optString("middle_pic"));
										user.setUid(jsonUser.optInt("uid"));
										users.add(user);
									}
								}
								// CONTENT_SUCCESS is sent after any parsed reply, including a
								// non-200 code that adds no rows.
								userHandler.sendEmptyMessage(CONTENT_SUCCESS);
							} catch (JSONException e) {
								// JSON and request failures post MSG_CONNECT_ERROR with a message
								// string in obj; the handler does not read obj and shows
								// connect_error instead.
								Message msg = userHandler.obtainMessage(MSG_CONNECT_ERROR,
										getString(R.string.connect_update_fail));
								userHandler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = userHandler.obtainMessage(MSG_CONNECT_ERROR,
									getString(R.string.connect_update_fail));
							userHandler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), getLoginUser().getUid(), 16,
							pageIndex);
				} catch (Exception e) {
					// An exception thrown while starting the request also ends in
					// MSG_CONNECT_ERROR, so the dialog is still dismissed.
					Message msg = userHandler.obtainMessage(MSG_CONNECT_ERROR, getString(R.string.connect_update_fail));
					userHandler.sendMessage(msg);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// UI Handler
	Handler userHandler = new Handler() {
		// Created on the thread that constructs the activity, so these cases run there and can
		// touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONTENT_SUCCESS:
				// A new adapter with a copy of the rows added on the worker thread, and
				// setSelection restores the saved scroll position.
				mUserAdapter = new UserAdapter(mContext, users, moreCallBack);
				mResultLv.setAdapter(mUserAdapter);
				mResultLv.setSelection(position);
				mLoadingDialog.dismiss();
				break;
			case CONTENT_UPDATE_SUCCESS:
				mUserAdapter = new UserAdapter(mContext, users, moreCallBack);
				mResultLv.setAdapter(mUserAdapter);
				// These are the same steps as CONTENT_SUCCESS. Only getUserList sends this code,
				// for page loads of search results; followed-user pages arrive as CONTENT_SUCCESS.
				mResultLv.setSelection(position);
				mLoadingDialog.dismiss();
				break;
			case MSG_CONNECT_ERROR:
				// On error, the rows already in the list stay; the dialog is only dismissed and a
				// toast shown.
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
}
