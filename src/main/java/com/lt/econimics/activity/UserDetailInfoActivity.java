/*
 * Shows one user's profile and, under it, a tabbed area with that user's posts (weibos),
 * followers, following users or certification text. Each time the activity starts, it loads the
 * profile on a worker thread. parserCurUser fills curUser, and the handler then fills the header
 * views and opens the tab chosen by the "tag" extra. Every tab switch builds a new adapter over
 * the shared weibos or users list, resets paging and starts a loader. The loader posts parsing
 * back to the UI thread, then rebinds the adapter. Follow and unfollow read the button's text to
 * decide the action, then update the User model and the button's style.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.UserWeiboAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息详情界面
 * 
 */
public class UserDetailInfoActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private Context mContext;
	private ProgressDialog mLoadingDialog;

	private ImageView mUserPortrait;
	private TextView mUserNameTv;
	private TextView mUserLocationTv;
	private TextView mUserSexTv;
	private Button mUserDetailAttBtn;
	private TextView mWeiboNumTv;
	private TextView mFollowerTv;
	private TextView mFollowingTv;
	private LinearLayout mUserDelWeibo;
	private LinearLayout mUserDelFollowing;
	private LinearLayout mUserDelFollower;
	private LinearLayout mCertfLt;
	private Button mCertfBtn;
	private TextView mCertfTv;

	/**
	 * The tab layout last selected for the list: the weibo, following or follower layout.
	 * onItemClick and setMoreView branch on it; the certification tab leaves it unchanged.
	 */
	private LinearLayout curTypeLt;
	private PullToRefreshListView mUserInfoLv;
	/**
	 * Replaced on every tab switch in performClickAct. The list only receives it when a load
	 * reports back through the handler.
	 */
	private BaseAdapter adapter;

	/**
	 * From the "tag" extra. 1 opens the follower tab, 2 opens the following tab, and any other
	 * value, including the default 0, opens the weibo tab.
	 */
	private int intentType;
	/**
	 * The list row to scroll to after a page loads. A "more" click sets it to one above the
	 * clicked row, and initMem resets it to 0.
	 */
	private int position;
	/**
	 * The adapters hold these same list objects, so the loaders append into what is on screen.
	 * Both user tabs share users, and initMem empties both lists on every fresh load.
	 */
	private List<Weibo> weibos = new ArrayList<Weibo>();
	private List<User> users = new ArrayList<User>();
	/**
	 * The 1-based page number sent with each list request. "More" clicks raise it and initMem sets
	 * it back to 1.
	 */
	private int curPageIndex = 1;
	/**
	 * From the "user_id" extra. It is 0 when the extra is missing, and then onStart loads nothing.
	 */
	private int curUserId;
	/**
	 * Built by parserCurUser on a worker thread and read by the handler after
	 * WHAT_USERDETAIL_SUCCESS. It is null until the first reply parses.
	 */
	private User curUser;

	/**
	 * Message codes for the handler. The follower and following loaders also report through
	 * WHAT_WEIBOS_SUCCESS and WHAT_WEIBOS_FAIL.
	 */
	private static final int WHAT_USERDETAIL_SUCCESS = 1;
	private static final int WHAT_WEIBOS_SUCCESS = 3;
	private static final int WHAT_WEIBOS_FAIL = 4;
	private static final int WHAT_FOLLOW_SUCCESS = 5;
	private static final int WHAT_UNFOLLOW_SUCCESS = 6;
	private static final int WHAT_FOLLOW_FAIL = 7;
	private static final int WHAT_CERT_SUCCESS = 8;
	private static final int WHAT_CERT_FAIL = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);
		mContext = this;
		curUserId = this.getIntent().getIntExtra("user_id", 0);

		mUserPortrait = (ImageView) this.findViewById(R.id.iv_user_detail_portrait);
		mUserNameTv = (TextView) this.findViewById(R.id.tv_user_detail_username);
		mUserLocationTv = (TextView) this.findViewById(R.id.tv_user_location);
		mUserSexTv = (TextView) this.findViewById(R.id.tv_user_sex);
		mUserDetailAttBtn = (Button) this.findViewById(R.id.btn_user_detail_attention);
		mWeiboNumTv = (TextView) this.findViewById(R.id.tv_more_weibonum);
		mFollowerTv = (TextView) this.findViewById(R.id.tv_more_follower);
		mFollowingTv = (TextView) this.findViewById(R.id.tv_more_following);
		mUserDelWeibo = (LinearLayout) this.findViewById(R.id.lt_user_detail_weibo);
		mUserDelFollowing = (LinearLayout) this.findViewById(R.id.lt_user_detail_following);
		mUserDelFollower = (LinearLayout) this.findViewById(R.id.lt_user_detail_follower);
		mUserInfoLv = (PullToRefreshListView) this.findViewById(R.id.lv_user_infos);
		mCertfBtn = (Button) this.findViewById(R.id.btn_certification);
		mCertfLt = (LinearLayout) this.findViewById(R.id.lt_certification);
		mCertfTv = (TextView) this.findViewById(R.id.tv_certification);

		MainApplication application = (MainApplication) this.getApplication();
		User user = (User) application.memData.get("user");

		// When the shown profile's id matches the User kept under "user" in the application's
		// memData, the follow button is hidden and never gets a listener.
		if (user != null && curUserId == user.getUid()) {
			mUserDetailAttBtn.setVisibility(View.GONE);
		} else {
			mUserDetailAttBtn.setOnClickListener(this);
		}
		// Read here, but it only takes effect once the profile has loaded and initTagData runs.
		intentType = this.getIntent().getIntExtra("tag", 0);
		mUserDelWeibo.setOnClickListener(this);
		mUserDelFollowing.setOnClickListener(this);
		mUserDelFollower.setOnClickListener(this);
		mCertfBtn.setOnClickListener(this);
		mUserInfoLv.setAdapter(adapter);
		mUserInfoLv.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		// onStart runs every time the activity becomes visible. So returning to it reloads the
		// profile, and through initTagData the list reloads from page 1.
		if (curUserId != 0) {
			getUserInfo(curUserId);
		}
		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 微博部分
		if (mUserDelWeibo.equals(curTypeLt)) {
			Intent intent = new Intent(mContext, WeiboDetailActivity.class);
			// The position goes straight to the adapter. Only the weibo tab opens a detail screen;
			// follower rows navigate through their portrait instead.
			intent.putExtra("weibo", (Weibo) adapter.getItem(position));
			FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(mUserDetailAttBtn)) {
			// curUser is null until the profile has loaded, so a tap before that, or after a
			// failed load, does nothing.
			if (curUser != null)
				doFollowAct(mUserDetailAttBtn, curUser, curUser.getUid());
		} else {
			// Every other registered view is a tab and goes to tab switching.
			performClickAct(v);
		}
	}

	/**
	 * Created as a field on the UI thread, so handleMessage runs on the UI thread. The worker
	 * threads below post their results here, and the list replies too, which are parsed on this
	 * thread; all view updates go through this handler.
	 */
	Handler handler = new Handler() {
		// Holds the button carried by a follow or unfollow message while it is restyled.
		Button mFollowBtn;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_USERDETAIL_SUCCESS:
				// curUser was fully built on the worker thread before this message was sent, so it
				// can be read here without further checks.
				mLoadingDialog.dismiss();
				mUserPortrait.setImageBitmap(curUser.getBitPic());
				mUserNameTv.setText(curUser.getUserName());
				mUserLocationTv.setText(Html.fromHtml(CommonUtils.getFontStr("#1E5F96", "地区:") + curUser.getProvince().getTitle() + " "
						+ curUser.getCity().getTitle()));
				mUserSexTv.setText(Html.fromHtml(CommonUtils.getFontStr("#1E5F96", "性别:") + curUser.getSexStr()));
				// The button text set here doubles as the follow state: doFollowAct compares it
				// with btn_not_following to choose between following and unfollowing.
				if (curUser.getIs_following() == 1) {
					mUserDetailAttBtn.setText(R.string.btn_not_following);
					mUserDetailAttBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
				} else {
					mUserDetailAttBtn.setText(R.string.btn_following_ta);
					mUserDetailAttBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
				}
				mWeiboNumTv.setText(curUser.getWeiboNum() + "");
				mFollowerTv.setText(curUser.getFollower() + "");
				mFollowingTv.setText(curUser.getFollowing() + "");
				// Runs last, so every profile load also selects a tab and starts a fresh list
				// load.
				initTagData();
				break;
			case WHAT_WEIBOS_SUCCESS:
				// The adapter is bound again rather than notified. setSelection then returns to
				// the saved row. For example, with 16 weibos, a "more" click on row 15 stores 14;
				// after page 2 is appended, the list scrolls to row 14.
				mUserInfoLv.setAdapter(adapter);
				mUserInfoLv.setSelection(position);
				mLoadingDialog.dismiss();
				break;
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
				mFollowBtn.setText(R.string.btn_following_ta);
				break;
			case WHAT_WEIBOS_FAIL:
				mLoadingDialog.dismiss();
				// The adapter is still bound on failure, so the list shows whatever the lists
				// hold. After a reset, that is nothing.
				mUserInfoLv.setAdapter(adapter);
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case WHAT_FOLLOW_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case WHAT_CERT_SUCCESS:
				mLoadingDialog.dismiss();
				// Empty when the server's info was the string "null".
				mCertfTv.setText((String) msg.obj);
				break;
			case WHAT_CERT_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		// Maps intentType to the initial tab: 1 opens followers, 2 opens following, and anything
		// else opens weibos.
		private void initTagData() {
			switch (intentType) {
			case 1:
				performClickAct(mUserDelFollower);
				break;
			case 2:
				performClickAct(mUserDelFollowing);
				break;
			default:
				performClickAct(mUserDelWeibo);
				break;
			}
		}
	};

	/**
	 * Each tab branch highlights its own tab and dims the others, then toggles between the list
	 * and the certification panel. It then starts a first-page load; the list branches first build
	 * a new adapter.
	 */
	private void performClickAct(View v) {
		if (v.equals(mUserDelWeibo)) {
			curTypeLt = mUserDelWeibo;
			mUserDelWeibo.setBackgroundResource(R.drawable.btn_useinfo_weibo_on);
			mUserDelFollower.setBackgroundResource(R.drawable.btn_userinfo_fans);
			mUserDelFollowing.setBackgroundResource(R.drawable.btn_userinfo_guanzhu);
			mCertfBtn.setBackgroundResource(R.drawable.btn_userinfo_renzheng);
			mCertfBtn.setTextColor(Color.BLACK);
			setCurTextColor(mUserDelWeibo, true);
			setCurTextColor(mUserDelFollower, false);
			setCurTextColor(mUserDelFollowing, false);
			mUserInfoLv.setVisibility(View.VISIBLE);
			mCertfLt.setVisibility(View.GONE);
			// The callback draws the "more" row. Clicking that row saves the scroll target, moves
			// to the next page and appends through getUserWeibos(true).
			adapter = new UserWeiboAdapter(mContext, weibos, new AdapterCallBack() {

				@Override
				public void setMoreView(final int lastPosition, View convertView) {
					LinearLayout mWeiboMoreLt = (LinearLayout) convertView.findViewById(R.id.lt_home_weibo_more);
					mWeiboMoreLt.setVisibility(View.VISIBLE);
					mWeiboMoreLt.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							position = lastPosition - 1;
							curPageIndex++;
							getUserWeibos(true);
						}
					});
				}
			});
			getUserWeibos(false);
		} else if (v.equals(mUserDelFollowing)) {
			curTypeLt = mUserDelFollowing;
			mUserDelWeibo.setBackgroundResource(R.drawable.btn_userinfo_weibo);
			mUserDelFollower.setBackgroundResource(R.drawable.btn_userinfo_fans);
			mUserDelFollowing.setBackgroundResource(R.drawable.btn_userinfo_guanzhu_on);
			mCertfBtn.setBackgroundResource(R.drawable.btn_userinfo_renzheng);
			mCertfBtn.setTextColor(Color.BLACK);
			setCurTextColor(mUserDelWeibo, false);
			setCurTextColor(mUserDelFollower, false);
			setCurTextColor(mUserDelFollowing, true);
			mUserInfoLv.setVisibility(View.VISIBLE);
			mCertfLt.setVisibility(View.GONE);
			// The following and follower tabs both wrap the same users list. The loader's initMem
			// clears it, so rows never mix between the two.
			adapter = new FollowerAdapter(mContext, users);
			getUserFollowing(false);
		} else if (v.equals(mUserDelFollower)) {
			curTypeLt = mUserDelFollower;
			mUserDelWeibo.setBackgroundResource(R.drawable.btn_userinfo_weibo);
			mUserDelFollower.setBackgroundResource(R.drawable.btn_userinfo_fans_on);
			mUserDelFollowing.setBackgroundResource(R.drawable.btn_userinfo_guanzhu);
			mCertfBtn.setBackgroundResource(R.drawable.btn_userinfo_renzheng);
			mCertfBtn.setTextColor(Color.BLACK);
			setCurTextColor(mUserDelWeibo, false);
			setCurTextColor(mUserDelFollower, true);
			setCurTextColor(mUserDelFollowing, false);
			mUserInfoLv.setVisibility(View.VISIBLE);
			mCertfLt.setVisibility(View.GONE);
			adapter = new FollowerAdapter(mContext, users);
			getUserFollower(false);
		} else if (v.equals(mCertfBtn)) {
			mCertfBtn.setBackgroundResource(R.drawable.btn_userinfo_renzheng_on);
			mUserDelWeibo.setBackgroundResource(R.drawable.btn_userinfo_weibo);
			mUserDelFollower.setBackgroundResource(R.drawable.btn_userinfo_fans);
			mUserDelFollowing.setBackgroundResource(R.drawable.btn_userinfo_guanzhu);
			mCertfBtn.setTextColor(Color.WHITE);
			setCurTextColor(mUserDelWeibo, false);
			setCurTextColor(mUserDelFollower, false);
			setCurTextColor(mUserDelFollowing, false);
			mUserInfoLv.setVisibility(View.GONE);
			mCertfLt.setVisibility(View.VISIBLE);
			getCert(curUserId);
		}
	}

	/**
	 * Assumes the layout's first two children are TextViews. The selected tab gets white text; the
	 * others get blue for the first child and gray for the second. A null layout is ignored.
	 */
	private void setCurTextColor(LinearLayout contentLt, boolean isCur) {
		if (contentLt != null) {
			TextView tvChildFir = (TextView) contentLt.getChildAt(0);
			TextView tvChildSec = (TextView) contentLt.getChildAt(1);
			if (isCur) {
				tvChildFir.setTextColor(Color.WHITE);
				tvChildSec.setTextColor(Color.WHITE);
			} else {
				tvChildFir.setTextColor(getResources().getColor(R.color.blue));
				tvChildSec.setTextColor(getResources().getColor(R.color.hgray));
			}
		}
	}

	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mHeadMsgNavLt = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);

		mHeadMsgNavLt.setVisibility(View.GONE);
		mHeadMsgNavLt.setVisibility(View.GONE);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setText(this.getIntent().getStringExtra("user_name"));
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}

	private void getCert(final int userId) {
		Resources resources = mContext.getResources();
		// The dialog is indeterminate and cancelable. Each loader stores its own dialog in the
		// same field, so the handler dismisses whichever was opened last.
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// The callback may be delivered through this thread's Looper, so the thread
				// prepares one. The reply has come by the time loop() runs, so the looper quits
				// and the thread ends. The same pattern is used by every loader below.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getUserCert(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							JSONObject certJson;
							try {
								certJson = new JSONObject(jsonStr);

								// Only code 200 together with a "result" posts the text; other
								// replies post no message.
								if (certJson.getInt("code") == 200 && certJson.has("result")) {
									String info = certJson.getJSONObject("result").getString("info");

									// A literal "null" string from the server, in any letter case,
									// is shown as empty text.
									info = "null".equalsIgnoreCase(info) ? "" : info;
									Message msg = handler.obtainMessage(WHAT_CERT_SUCCESS, info);
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								Message msg = handler.obtainMessage(WHAT_CERT_FAIL, getString(R.string.connect_update_fail));
								handler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_CERT_FAIL, getString(R.string.connect_update_fail));
							handler.sendMessage(msg);
						}

					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), userId);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(WHAT_CERT_FAIL, getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}

		}.start();
	}

	private void getUserInfo(final int userId) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getUserInfo(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							// Only a reply that parses as success posts a message. A request
							// failure or an exception posts nothing, and curUser keeps its earlier
							// value.
							if (parserCurUser(jsonStr))
								handler.sendEmptyMessage(WHAT_USERDETAIL_SUCCESS);
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
						}

					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), userId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Returns true only when the reply has code 200 and a "result" object. The uid is taken from
	 * curUserId, not from the reply. Missing keys fall back to optString's empty string and
	 * optInt's 0, and the province and city ids default to 0.
	 */
	private boolean parserCurUser(String jsonStr) {
		boolean parsed = false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200 && result.has("result")) {
				JSONObject jsonUser = result.getJSONObject("result");
				// curUser is replaced before its fields are set, so it is only complete once this
				// method returns true.
				curUser = new User();
				curUser.setUid(curUserId);
				curUser.setUserName(jsonUser.optString("uname"));
				curUser.setIs_following(jsonUser.optInt("is_following"));
				curUser.setPicUrl(jsonUser.optString("middle_pic"));
				// The portrait bitmap is obtained here on the worker thread, before the success
				// message, so the handler can set it directly.
				curUser.setBitPic(ImageUtil.getUrlScaleImage(curUser.getPicUrl(), 70));
				curUser.setSex(jsonUser.optInt("sex"));
				curUser.setWeiboNum(jsonUser.optInt("weibo_num"));
				curUser.setFollowing(jsonUser.optInt("following"));
				curUser.setFollower(jsonUser.optInt("follower"));
				curUser.setProvince(CommonUtils.getAreaById(mContext, jsonUser.optInt("province", 0)));
				curUser.setCity(CommonUtils.getAreaById(mContext, jsonUser.optInt("city", 0)));
				parsed = true;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parsed;
	}

	// 根据用户id获取某一用户微博信息
	private void getUserWeibos(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		// 如果是更新 则不需要初始化
		if (!isUpdate)
			initMem();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getUserWeibo(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							handler.post(new Runnable() {
								public void run() {
									try {
										JSONObject result = new JSONObject(jsonStr);
										if (result.getInt("code") == 200 && result.has("result")) {
											JSONArray jsonResult = result.getJSONArray("result");

											for (int i = 0; i < jsonResult.length(); i++) {
												JSONObject jsonWeibo = (JSONObject) jsonResult.get(i);
												Weibo weibo = new Weibo();
												weibo.setIs_favorite(jsonWeibo.optInt("is_favorite", 0));
												weibo.setCreateTime(jsonWeibo
														.optString("created_at"));
												weibo.setId(jsonWeibo.optInt("weibo_id"));
												weibo.setText(jsonWeibo.optString("text"));
												weibo.setFrom(jsonWeibo.optInt("weibo_from"));

												// 取出用户信息
												JSONObject jsonUser = jsonWeibo.getJSONObject("user");
												User user = new User();
												user.setUid(jsonUser.optInt("uid"));
												user.setUserName(jsonUser.optString("uname"));
												user.setPicUrl(jsonUser.optString("middle_pic"));
												weibo.setUser(user);

												weibos.add(weibo);
											}
										}
										// Sent even when the code is not 200. In that case the
										// unchanged list is simply bound again.
										handler.sendEmptyMessage(WHAT_WEIBOS_SUCCESS);
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(WHAT_WEIBOS_FAIL,
														getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode,
								String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL,
									getString(R.string.connect_update_fail));
							handler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), curUserId, 16, curPageIndex);
				} catch (Exception e1) {
					Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL,
							getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// 跟随自己的用户
	private void getUserFollower(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		// As in the weibo loader, the reset happens before the request, so a failed first load
		// leaves an empty list.
		if (!isUpdate)
			initMem();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getUserFollower(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							handler.post(new Runnable() {
								public void run() {
									try {
										JSONObject result = new JSONObject(jsonStr);
										if (result.getInt("code") == 200 && result.has("result")) {
											JSONArray jsonResult = result.getJSONArray("result");
											// Each entry becomes a User carrying only the name,
											// follow flag, portrait URL and uid, appended to the
											// shared users list.
											for (int i = 0; i < jsonResult.length(); i++) {
												JSONObject jsonUser = (JSONObject) jsonResult.get(i);
												User user = new User();
												user.setUserName(jsonUser.optString("uname"));
												user.setIs_following(jsonUser.optInt("is_following"));
												user.setPicUrl(jsonUser.optString("middle_pic"));
												user.setUid(jsonUser.optInt("uid"));
												users.add(user);
											}
										}
										// Reuses the weibo message, since the handler only rebinds
										// and scrolls, whichever list was loaded.
										handler.sendEmptyMessage(WHAT_WEIBOS_SUCCESS);
									} catch (JSONException e) {
										Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
							handler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), curUserId, 16, curPageIndex);
				} catch (Exception e1) {
					Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// 用户关注的
	private void getUserFollowing(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		// Same reset rule as the other loaders: only a fresh load clears the lists and the paging.
		if (!isUpdate) {
			initMem();
		}
		new Thread() {
			public void run() {
				Looper.prepare();

				try {
					HttpManager.getDataCenter().getUserFollowing(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							handler.post(new Runnable() {
								public void run() {
									try {
										JSONObject result = new JSONObject(jsonStr);
										if (result.getInt("code") == 200 && result.has("result")) {
											JSONArray jsonResult = result.getJSONArray("result");
											// Fills the same users list as the follower loader.
											// Switching tabs always resets it first, so the two
											// never mix.
											for (int i = 0; i < jsonResult.length(); i++) {
												JSONObject jsonUser = (JSONObject) jsonResult.get(i);
												User user = new User();
												user.setUserName(jsonUser.optString("uname"));
												user.setIs_following(jsonUser.optInt("is_following"));
												user.setPicUrl(jsonUser.optString("middle_pic"));
												user.setUid(jsonUser.optInt("uid"));
												users.add(user);
											}
										}

										handler.sendEmptyMessage(WHAT_WEIBOS_SUCCESS);
									} catch (JSONException e) {
										Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
							handler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), curUserId, 16, curPageIndex);
				} catch (Exception e1) {
					Message msg = handler.obtainMessage(WHAT_WEIBOS_FAIL, getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Shared by all three loaders. It clears both lists whatever the tab, so a tab switch always
	 * starts from an empty list, page 1 and row 0.
	 */
	private void initMem() {
		weibos.clear();
		users.clear();
		curPageIndex = 1;
		position = 0;
	}

	/**
	 * The "more" row for the follower and following tabs; the weibo tab uses the adapter callback
	 * instead. For example, with 16 users, clicking on row 15 stores 14, requests page 2 and
	 * appends it to the current tab's list.
	 */
	private void setMoreView(final int lastPosition, LinearLayout mUserLt) {
		LinearLayout mWeiboMoreLt = (LinearLayout) mUserLt.findViewById(R.id.lt_home_weibo_more);
		mWeiboMoreLt.setVisibility(View.VISIBLE);
		mWeiboMoreLt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				position = lastPosition - 1;
				curPageIndex++;
				if (mUserDelFollowing.equals(curTypeLt)) {
					getUserFollowing(true);
				} else if (mUserDelFollower.equals(curTypeLt)) {
					getUserFollower(true);
				}
			}
		});
	}

	/**
	 * Shows one user per row. It keeps the activity's own users list, so appended pages appear
	 * once the handler rebinds it.
	 */
	private class FollowerAdapter extends BaseAdapter {
		private Context mContext;
		private List<User> users;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

		public FollowerAdapter(Context context, List<User> _users) {
			this.mContext = context;
			this.users = _users;
		}

		public int getCount() {
			return users.size();
		}

		public Object getItem(int position) {
			return users.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is ignored. Each row's
			// listeners are therefore bound only to the user at this position.
			LinearLayout mUserLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.user_follower_item, null);
			final User user = users.get(position);

			TextView mUserNameTv = (TextView) mUserLt.findViewById(R.id.tv_user_name);
			Button mIsAttentionBtn = (Button) mUserLt.findViewById(R.id.btn_is_attention);
			mUserNameTv.setText(user.getUserName());
			ImageView mPortraitIv = (ImageView) mUserLt.findViewById(R.id.iv_user_portrait);
			// loaded off the UI thread; the row's placeholder shows until it arrives
			asyncImageLoader.loadPortrait(mPortraitIv, user.getPicUrl());
			// Tapping a portrait opens another instance of this screen for that user, passing the
			// id and name extras it reads in onCreate and initFrameHead.
			mPortraitIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
					intent.putExtra("user_id", user.getUid());
					intent.putExtra("user_name", user.getUserName());
					FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
				}
			});
			if (user.getIs_following() == 1) {
				mIsAttentionBtn.setText(R.string.btn_not_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
			} else {
				mIsAttentionBtn.setText(R.string.btn_following_ta);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
			}
			mIsAttentionBtn.setTag(position);
			mIsAttentionBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Button mFollowBtn = (Button) v;
					// The row's User is passed along, so a successful change updates its
					// is_following, and rows drawn later show the new state.
					doFollowAct(mFollowBtn, user, user.getUid());
				}
			});
			// The "more" row only appears on the last row, and only once at least 16 users are
			// loaded. For example, after pages of 16 and 4, the count is 20, so row 19 still
			// offers more.
			if (position == getCount() - 1 && getCount() >= 16) {
				setMoreView(position, mUserLt);
			}

			return mUserLt;
		}
	}

	//进行关注与取消关注的
	private void doFollowAct(Button mFollowBtn, Object followObj, int id) {
		// The button's current text is the follow state. If it reads btn_not_following the user is
		// unfollowed; otherwise the user is followed. id is the uid sent to the server.
		String unAtStr = this.getString(R.string.btn_not_following);
		if (unAtStr.equals(mFollowBtn.getText())) { // 取消关注
			notFollowing(followObj, mFollowBtn, id);
		} else {
			following(followObj, mFollowBtn, id);
		}
	}

	// 取消关注
	private void notFollowing(final Object followObj, final Button follerBtn, final int id) {
		// Success needs code 200, a "result" object and result.unfollow equal to "ok". Only then
		// is the model updated on this worker thread and the button posted for restyling.
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().unFollowUser(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.getInt("code") == 200 && result.has("result")) {
									String retCheck = result.getJSONObject("result").optString("unfollow");
									// Any reply but "ok" is posted as a failure.
									if ("ok".equals(retCheck)) {
										// true marks the user as previously followed, so
										// is_following becomes 0.
										setAttentionState(follerBtn, followObj, true);
										handler.sendMessage(handler.obtainMessage(WHAT_UNFOLLOW_SUCCESS, follerBtn));
										return;
									}
								}
								handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail)));
							} catch (JSONException e) {
								Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
								handler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
							handler.sendMessage(msg);
						}

					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), id);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.unfollowing_fail));
					handler.sendMessage(msg);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// 关注
	private void following(final Object followObj, final Button follerBtn, final int id) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// Mirrors notFollowing but checks the "follow" key, and on "ok" sets
					// is_following to 1.
					HttpManager.getDataCenter().followUser(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.getInt("code") == 200 && result.has("result")) {
									String retCheck = result.getJSONObject("result").optString("follow");
									if ("ok".equals(retCheck)) {
										setAttentionState(follerBtn, followObj, false);
										handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_SUCCESS, follerBtn));
										return;
									}
								}
								// Reached when the code or the "follow" value does not match. The
								// reply parsed, but the follow is still reported as failed.
								Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
								handler.sendMessage(msg);
							} catch (JSONException e) {
								Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
								handler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
							handler.sendMessage(msg);
						}

					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), id);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL, getString(R.string.following_fail));
					handler.sendMessage(msg);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * followObj must be a User. isAttention true sets is_following to 0, and false sets it to 1.
	 * The button argument is not read here; the handler restyles it afterwards.
	 */
	private void setAttentionState(Button follerBtn, Object followObj, boolean isAttention) {
		User user = (User) followObj;
		if (isAttention) {
			user.setIs_following(0);
		} else {
			user.setIs_following(1);
		}
	}
}
