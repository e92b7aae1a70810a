/*
 * Shows a paged list of expert users inside the shared frame and lets the user follow or unfollow
 * each one. getWeibo starts a worker thread that asks HttpManager for one page of 16 experts.
 * parserResult fills the static users list, and weiboHandler, on the main thread, rebuilds the
 * adapter from a copy of that list. Tapping the more area on the last row raises pageIndex and
 * appends the next page. Follow buttons start a similar worker thread whose result reaches
 * handler, which restyles the button or shows a toast; one mLoadingDialog field serves every
 * request.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext;
	private PullToRefreshListView mExpertLv;
	private EditText mSearchEt;
	private ProgressDialog mLoadingDialog;
	/**
	 * Static, so the loaded experts survive across instances of this activity and are shared by
	 * all of them. Filled on the worker thread; the list view shows an adapter holding a copy.
	 */
	private static final List<User> users = new ArrayList<User>();
	/**
	 * Replaced on each successful load, so the list always shows a fresh copy of users.
	 */
	private ExpertAdapter expertAdapter;

	/**
	 * Row to scroll to after a page is appended: one before the row that held the more control.
	 */
	private int weiboPosition = 0;
	/**
	 * Page number sent with the experts request; reset to 1 on a fresh load and raised by one
	 * before each append.
	 */
	private int pageIndex = 1;
	/**
	 * The what codes: 2 and 3 reach weiboHandler after a load and 4 after a failed load; 5 to 7
	 * reach handler after a follow or unfollow request.
	 */
	private final static int HOME_WEIBO_SUCCESS = 3;
	private final static int HOME_WEIBO_UPDATE_SUCCESS = 2;
	private final static int MSG_CONNECT_ERROR = 4;
	private static final int WHAT_FOLLOW_SUCCESS = 5;
	private static final int WHAT_UNFOLLOW_SUCCESS = 6;
	private static final int WHAT_FOLLOW_FAIL = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category);
		mContext = this;
		mExpertLv = (PullToRefreshListView) findViewById(R.id.lv_search_subitem_weibo);
		// The adapter holds a copy of the static list; the handler makes a new one after each load.
		expertAdapter = new ExpertAdapter(mContext, users);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		// Not focusable, so a tap opens SearchGroupActivity through onClick instead of showing a
		// keyboard here.
		mSearchEt.setFocusable(false);
		mSearchEt.setOnClickListener(this);
		mExpertLv.setAdapter(expertAdapter);

	}

	@Override
	protected void onStart() {
		// Runs each time the activity becomes visible, so coming back reloads page 1 and drops any
		// appended pages.
		getWeibo(false);
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mSearchEt)) {
			FrameActivity.startActInFrame(new Intent(mContext,
					SearchGroupActivity.class), "SearchGroupActivity");
		}
	}

	/**
	 * Created on the main thread, so it may touch views; the worker thread only sends it empty
	 * messages. Both success codes swap in a new adapter built from users, and the update case
	 * also scrolls to weiboPosition.
	 */
	Handler weiboHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOME_WEIBO_UPDATE_SUCCESS:
				expertAdapter = new ExpertAdapter(mContext, users);
				mExpertLv.setAdapter(expertAdapter);
				mExpertLv.setSelection(weiboPosition);
				mLoadingDialog.dismiss();
				break;
			case HOME_WEIBO_SUCCESS:
				expertAdapter = new ExpertAdapter(mContext, users);
				mExpertLv.setAdapter(expertAdapter);
				mLoadingDialog.dismiss();
				break;
			case MSG_CONNECT_ERROR:
				// A failed load leaves the current adapter and its rows as they were.
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A fresh load (isUpdate false) starts again at page 1 and replaces the list; an update keeps
	 * the pageIndex the caller set and appends. The dialog is cancelable, so the user can dismiss
	 * it while the request runs.
	 */
	private void getWeibo(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources
					.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
			pageIndex = 1;
		}
		mLoadingDialog = ProgressDialog.show(mContext, null,
				dailogTitle, true, true);
		mLoadingDialog.show();
		//在新线程里面进行网络通信
		new Thread() {
			public void run() {
				// The callback may need a Looper on this worker thread. The reply has come by the
				// time loop() runs, so the looper quits and the thread ends.
				Looper.prepare();
				try {
					// Asks for 16 experts on page pageIndex with the current access token; the
					// same 16 sets when getView shows the more control.
					HttpManager
							.getDataCenter()
							.getExperts(
									new IDataCenter.IDataCenterEvent() {

										@Override
										public void onDataRequestSucc(
												String josnStr) {
											// Any true result counts as success, even when the
											// reply added no rows; only a JSON error turns into a
											// connection error here.
											if (parserResult(josnStr, isUpdate)) {
												if (isUpdate) {
													weiboHandler
															.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
												} else {
													weiboHandler
															.sendEmptyMessage(HOME_WEIBO_SUCCESS);
												}
											} else {
												weiboHandler
														.sendEmptyMessage(MSG_CONNECT_ERROR);
											}
										}

										@Override
										public void onDataRequestFail(
												int code, String josnStr) {
											// Every failed request shows the same connection
											// error, whatever its code.
											weiboHandler
													.sendEmptyMessage(MSG_CONNECT_ERROR);
										}
									}, HttpManager.HttpMethod.POST, UserChangeListener
											.getUser().getAccessToken(),
											16,
											pageIndex);
				} catch (Exception e) {
					// An exception from the request is only logged, and no message reaches
					// weiboHandler.
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();// 进入消息循环
			}
		}.start();

	}

	/**
	 * 解析json中的专家用户数据
	 */
	private boolean parserResult(String jsonStr, boolean isUpdate) {
		try {
			JSONObject result = new JSONObject(jsonStr);
			
			// A reply whose code is not 200, or that has no result, falls through and returns true
			// with users unchanged.
			if (result.getInt("code") == 200 && result.has("result")) {
				JSONArray jsonWeibos = result.getJSONArray("result");
				// An empty page changes nothing, even on a fresh load, so the old rows stay on
				// screen.
				if (jsonWeibos != null && jsonWeibos.length() > 0) {
					//如果是加载更新，就不清空users
					if(!isUpdate){
						// Only a fresh load clears; for example, page 2 with 16 entries after page
						// 1 gives 32 rows.
						users.clear();
					}
					for (int i = 0; i < jsonWeibos.length(); i++) {
						// The opt getters return 0 or an empty string for a missing field instead
						// of throwing.
						JSONObject jsonUser = (JSONObject) jsonWeibos.get(i);
						User user = new User();
						user.setUid(jsonUser.optInt("uid"));
						user.setUserName(jsonUser.optString("uname"));
						user.setFollower(jsonUser.optInt("follower"));
						user.setIs_following(jsonUser.optInt("is_following"));
						user.setPicUrl(jsonUser.optString("middle_pic"));
						users.add(user);
					}
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
			return true;
	}

	/**
	 * Builds one row per expert from its own copy of the list; a follow change is written into
	 * that copy and into the User objects it shares with the static list.
	 */
	private class ExpertAdapter extends BaseAdapter {
		private Context mContext;
		private List<User> users;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader
				.getImageLoader();

		public ExpertAdapter(Context context, List<User> _users) {
			mContext = context;
			// a copy: the loading thread's changes to the static list don't touch the rows shown
			users = new ArrayList<User>(_users);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row's
			// buttons and listeners belong to that row alone.
			LinearLayout mUserLt = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.search_expert_item, null);
			final User user = users.get(position);
			TextView mUserNameTv = (TextView) mUserLt.findViewById(R.id.tv_user_name);
			TextView mFollowerTv = (TextView) mUserLt.findViewById(R.id.tv_foller_num);
			Button mIsAttentionBtn = (Button) mUserLt.findViewById(R.id.btn_is_attention);
			ImageView mPortraitIv = (ImageView) mUserLt.findViewById(R.id.iv_user_portrait);
			mUserNameTv.setText(user.getUserName());
			// Count followed by the tip text, for example 120 and then the follower suffix.
			mFollowerTv.setText(user.getFollower() + getString(R.string.follower_tip));
			asyncImageLoader.loadPortrait(mPortraitIv, user.getPicUrl());
			mPortraitIv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
					intent.putExtra("user_id", user.getUid());
					intent.putExtra("user_name", user.getUserName());
					FrameActivity.startActInFrame(intent,"UserDetailInfoActivity");
				}
			});
			// A value of 1 shows the cancel button; any other value, including 0 from a missing
			// field, shows the follow button.
			if(user.getIs_following() == 1){
				mIsAttentionBtn.setText(R.string.btn_not_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
			}else{
				mIsAttentionBtn.setText(R.string.btn_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
			}
			// The tag holds the row index, so the request thread can write the changed user back
			// to that slot.
			mIsAttentionBtn.setTag(position);
			mIsAttentionBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Button mFollowBtn = (Button) v;
					doFollowAct(mFollowBtn, user);
				}
			});
			// 添加加载更多按钮
			if (position == getCount() - 1
					&& getCount() >= 16) {
				setMoreView(position, mUserLt);
			}
			return mUserLt;
		}

		/**
		 * 设置加载更多按钮
		 */
		private void setMoreView(final int position,
				LinearLayout convertView) {
			// The more area is part of every row's layout and is only made visible here.
			LinearLayout mWeiboMoreLt = (LinearLayout) convertView
					.findViewById(R.id.lt_home_weibo_more);
			mWeiboMoreLt.setVisibility(View.VISIBLE);

			mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 加载下一页
					weiboPosition = position - 1;
					pageIndex++;
					getWeibo(true);
				}
			});
		}
		
		private void doFollowAct(Button mFollowBtn, User user) {
			// Decides by the button's current label: the not-following label marks a user already
			// followed, so the tap unfollows, and any other label follows.
			if(getString(R.string.btn_not_following).equals(mFollowBtn.getText())){
				notFollowing(user, mFollowBtn);
			}else{
				following(user, mFollowBtn);
			}
		}
		
		/**
		 * Sends an unfollow request on a worker thread; an ok reply marks the user as not followed
		 * and posts the button to handler, and any other outcome posts the failure text.
		 */
		private void notFollowing(final User user, final Button follerBtn){
			Resources resources = mContext.getResources();
			mLoadingDialog = ProgressDialog.show(mContext, null,
					resources.getString(R.string.connect_update), true, true);
			mLoadingDialog.show();
			//在新线程里面进行网络通信
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpManager
								.getDataCenter()
								.unFollowUser(
										new IDataCenter.IDataCenterEvent() {

											@Override
											public void onDataRequestSucc(
													String josnStr) {
												try {
													JSONObject result = new JSONObject(josnStr);
													// Success needs code 200, a result object and an
													// unfollow field equal to ok; a missing field reads
													// as empty and fails.
													if (result.getInt("code") == 200 && result.has("result")) {
														JSONObject jsonFollowInfo = result.getJSONObject("result");
														String retCheck = jsonFollowInfo.optString("unfollow");
														if("ok".equals(retCheck)){
															// The same User object sits in the static list, so
															// an adapter rebuilt from it without reloading shows
															// the new state.
															user.setIs_following(0);
															// Here users is the adapter's copy, not the static
															// list.
															users.set((Integer)follerBtn.getTag(), user);
															handler.sendMessage(handler.obtainMessage(WHAT_UNFOLLOW_SUCCESS, follerBtn));
															// Returning skips the failure message below.
															return;
														}
													}
													// any other reply is a failure
													handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail)));
												} catch (JSONException e) {
													Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
													handler.sendMessage(msg);
													e.printStackTrace();
												}
											}

											@Override
											public void onDataRequestFail(
													int code, String josnStr) {
												Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
												handler.sendMessage(msg);
											}
										}, HttpManager.HttpMethod.POST, UserChangeListener
												.getUser().getAccessToken(),
										user.getUid());
					} catch (Exception e) {
						// An exception from the request also ends in the failure toast, which
						// dismisses the dialog.
						Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
						handler.sendMessage(msg);
						e.printStackTrace();
					}
					Looper.myLooper().quitSafely();
					Looper.loop();// 进入消息循环
				}
				
			}.start();
			
		}

		/**
		 * Mirrors notFollowing: sends a follow request and, on an ok follow field, sets
		 * is_following to 1 before restyling the button.
		 */
		private void following(final User user, final Button follerBtn) {
			Resources resources = mContext.getResources();
			mLoadingDialog = ProgressDialog.show(mContext, null,
					resources.getString(R.string.connect_update), true, true);
			mLoadingDialog.show();
			//在新线程里面进行网络通信
			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpManager
								.getDataCenter()
								.followUser(
										new IDataCenter.IDataCenterEvent() {

											@Override
											public void onDataRequestSucc(
													String josnStr) {
												try {
													JSONObject result = new JSONObject(josnStr);
													if (result.getInt("code") == 200 && result.has("result")) {
														JSONObject jsonFollowInfo = result.getJSONObject("result");
														String retCheck = jsonFollowInfo.optString("follow");
														if("ok".equals(retCheck)){
															// The User object is shared with the static list, as
															// in notFollowing.
															user.setIs_following(1);
															users.set((Integer)follerBtn.getTag(), user);
															handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_SUCCESS, follerBtn));
															return;
														}
													}
													// any other reply is a failure
													handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail)));
												} catch (JSONException e) {
													Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
													handler.sendMessage(msg);
													e.printStackTrace();
												}
											}

											@Override
											public void onDataRequestFail(
													int code, String josnStr) {
												Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
												handler.sendMessage(msg);
											}
										}, HttpManager.HttpMethod.POST, UserChangeListener
												.getUser().getAccessToken(),
										user.getUid());
					} catch (Exception e) {
						// An exception here also ends in the failure toast.
						Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
						handler.sendMessage(msg);
						e.printStackTrace();
					}
					Looper.myLooper().quitSafely();
					Looper.loop();// 进入消息循环
				}
				
			}.start();
			
		}
	}

	/**
	 * Main-thread receiver for follow results. msg.obj is the row's Button on success and the
	 * failure text for code 7. The success cases change only the button, because the row's data
	 * was already updated on the worker thread.
	 */
	Handler handler = new Handler() {
		Button mFollowBtn;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_FOLLOW_SUCCESS:
				mLoadingDialog.dismiss();
				mFollowBtn = (Button) msg.obj;
				mFollowBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
				mFollowBtn.setText(R.string.btn_not_following);
				break;
			case WHAT_UNFOLLOW_SUCCESS:
				mLoadingDialog.dismiss();
				mFollowBtn = (Button) msg.obj;
				mFollowBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
				mFollowBtn.setText(R.string.btn_following);
				break;
			case WHAT_FOLLOW_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Runs before onCreate sets mContext, but the listeners read it only when tapped. Back returns
	 * to the previous frame activity, and the right button reloads page 1.
	 */
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(RelativeLayout.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setText(R.string.search_expert_title);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(RelativeLayout.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getWeibo(false);
			}
		});
	}
}
