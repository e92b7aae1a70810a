/*
 * Shows a paged list of posts fetched from the data center, with a search field that opens a
 * search screen and row taps that open a detail screen. getWeibo shows a progress dialog and
 * requests one page on a worker thread. parserResult fills the shared static list, then a message
 * to weiboHandler installs a new adapter over a copy of that list and dismisses the dialog. A
 * fresh load from onStart or the header refresh replaces the list from page 1. The "more" row
 * under the last item raises the page number and appends to the list.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener {
	/**
	 * The three message codes tell weiboHandler which outcome the request reached; their values
	 * only need to differ from one another.
	 */
	private static final int HOME_WEIBO_UPDATE_SUCCESS = 2;
	private static final int HOME_WEIBO_SUCCESS = 3;
	private static final int MSG_CONNECT_ERROR = 4;
	/**
	 * This is the row the list scrolls to after an appended page arrives. The "more" row sets it
	 * to the row above itself: tapping "more" on row 15 stores 14.
	 */
	private static int weiboPosition = 0;
	/**
	 * This is the page number sent with every request. Only the "more" row increments it; a fresh
	 * load sets it back to 1.
	 */
	private static int pageIndex = 1;
	/**
	 * A static list outlives this activity and is shared by every instance. The parser fills it on
	 * the worker thread; the handler then gives the list view a new adapter holding a copy of it.
	 */
	private static final List<Weibo> weibos = new ArrayList<Weibo>();

	private Context mContext;
	private PullToRefreshListView mSquareWeiboLv;
	private EditText mSearchEt;
	private ProgressDialog mLoadingDialog;
	private SquareWeiboAdapter weiboAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category);
		mContext = this;

		mSquareWeiboLv = (PullToRefreshListView) findViewById(R.id.lv_search_subitem_weibo);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		// With focus turned off, a tap reaches onClick instead of opening the keyboard, so typing
		// happens in SearchGroupActivity.
		mSearchEt.setFocusable(false);
		mSearchEt.setOnClickListener(this);

		// The first adapter wraps whatever the shared list still holds from an earlier instance,
		// so old rows can show until the onStart load answers.
		weiboAdapter = new SquareWeiboAdapter(mContext, weibos);
		mSquareWeiboLv.setAdapter(weiboAdapter);
		mSquareWeiboLv.setOnItemClickListener(this);

	}

	protected void onStart() {
		// This runs on every start, not just the first, so coming back to this screen reloads the
		// list from the first page.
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
	 * 获取微博
	 */
	private void getWeibo(final boolean isUpdate) {
		// With isUpdate false, pageIndex goes back to 1 and the parser replaces the list. With
		// true, pageIndex keeps the value the "more" row gave it and the parser appends. Either
		// way the dialog stays up until weiboHandler handles a message.
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources
					.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
			pageIndex = 1;
		}

		// The last argument makes the dialog cancelable, so the user can dismiss it with back;
		// nothing shown here stops the request when that happens.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true,
				true);
		mLoadingDialog.show();
		new Thread() {
			public void run() {
				// This gives the worker thread its own Looper. The request has answered by the time
				// loop() runs; quitSafely lets it deliver what is queued and return.
				Looper.prepare();
				try {
					// The callbacks only parse and post messages, so all view work happens in
					// weiboHandler whatever thread they run on. The 16 passed below is also the
					// row count at which the adapter starts to show the "more" row.
					HttpManager.getDataCenter().getSquareWeibos(
							new IDataCenter.IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									// parserResult also returns true for a non-200 code or an
									// empty result array. In that case the handler reinstalls the
									// list unchanged.
									if (parserResult(jsonStr, isUpdate)) {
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
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									weiboHandler
											.sendEmptyMessage(MSG_CONNECT_ERROR);
								}

							}, HttpManager.HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), 16, pageIndex);
				} catch (Exception e) {
					// An exception that escapes the request call sends no message, so the dialog
					// stays until the user cancels it.
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * The handler is created while the activity is being built on the main thread, so it binds to
	 * the main looper and handleMessage may touch views.
	 */
	Handler weiboHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOME_WEIBO_SUCCESS:
				// A new adapter with a copy of the shared list the parser just changed makes the
				// list rebuild.
				weiboAdapter = new SquareWeiboAdapter(mContext, weibos);
				mSquareWeiboLv.setAdapter(weiboAdapter);
				mLoadingDialog.dismiss();
				break;
			case HOME_WEIBO_UPDATE_SUCCESS:
				weiboAdapter = new SquareWeiboAdapter(mContext, weibos);
				mSquareWeiboLv.setAdapter(weiboAdapter);
				// Scrolling to weiboPosition keeps the user near the row where "more" was tapped;
				// without it, the new adapter would show the top of the list.
				mSquareWeiboLv.setSelection(weiboPosition);
				mLoadingDialog.dismiss();
				break;
			// On failure the list keeps its current adapter; only the dialog is closed and a toast
			// is shown.
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Returns false only when a JSONException is thrown. A well-formed reply whose code is not
	 * 200, or whose "result" is missing or empty, falls through to true without changing the list.
	 */
	private boolean parserResult(String jsonStr, boolean isUpdate) {
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (200 == result.getInt("code")) {
				if (result.has("result")) {
					JSONArray jsonWeibos = result.getJSONArray("result");
					if (null != jsonWeibos && jsonWeibos.length() > 0) {

						// The list is cleared only after a non-empty array is confirmed, so a
						// fresh load that returns no rows keeps the old ones on screen.
						if (!isUpdate) {
							weibos.clear();
						}

						for (int i = 0; i < jsonWeibos.length(); i++) {
							JSONObject jsonWeibo = (JSONObject) jsonWeibos
									.get(i);
							Weibo weibo = new Weibo();
							// optString and optInt return "" or 0 for missing keys, so absent post
							// fields never throw; getJSONObject for "tr_weibo" and "user" does.
							weibo.setCreateTime(jsonWeibo
									.optString("created_at"));
							weibo.setId(jsonWeibo.optInt("weibo_id"));
							weibo.setText(jsonWeibo.optString("text"));
							weibo.setThumburl(jsonWeibo.optString("thumburl"));
							weibo.setThumbmiddleurl(jsonWeibo
									.optString("thumbmiddleurl"));
							weibo.setFrom(jsonWeibo.optInt("weibo_from"));
							// 转播微博
							if (jsonWeibo.has("tr_weibo")) {
								JSONObject tranObj = jsonWeibo
										.getJSONObject("tr_weibo");
								Transfer tran = new Transfer();
								tran.setText(tranObj.optString("text"));
								tran.setTime(tranObj.optString("created_at"));
								tran.setUname(tranObj.optString("uname"));
								tran.setUid(tranObj.optInt("uid"));
								weibo.setTran(tran);
							}

							User user = new User();
							// A post without a "user" object throws here. Posts added earlier in
							// this loop stay in the shared list while the method returns false.
							JSONObject jsonUser = jsonWeibo
									.getJSONObject("user");
							user.setUid(jsonUser.optInt("uid"));
							user.setUserName(jsonUser.optString("uname"));
							user.setPicUrl(jsonUser.optString("middle_pic"));
							weibo.setUser(user);
							weibos.add(weibo);
						}

					}
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each adapter serves a snapshot of the shared list taken when it was built, so its count and
	 * items stay fixed for as long as it is installed.
	 */
	private class SquareWeiboAdapter extends BaseAdapter {
		private Context mContext;
		private List<Weibo> weibos;
		private AsyncImageLoader asyncImageLoader;
		private Paint mPaint;

		public SquareWeiboAdapter(Context context, List<Weibo> _weibos) {
			asyncImageLoader = AsyncImageLoader.getImageLoader();
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextAlign(Paint.Align.LEFT);
			mContext = context;
			// a copy: the loading thread's changes to the shared list don't touch the rows shown
			weibos = new ArrayList<Weibo>(_weibos);
		}

		public int getCount() {
			return weibos.size();
		}

		public Object getItem(int position) {
			return weibos.get(position);
		}

		/**
		 * The id is just the row position; no post id is used here.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored. Each row therefore
			// starts from the layout's own state, and visibility set for an earlier post never has
			// to be undone.
			LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(
					mContext).inflate(R.layout.home_weibo_item, null);
			final Weibo weibo = weibos.get(position);

			TextView mUserNameTv = (TextView) mWeiboLt
					.findViewById(R.id.tv_home_weibo_username);
			mUserNameTv.setText(weibo.getUser().getUserName());

			TextView mContentTv = (TextView) mWeiboLt
					.findViewById(R.id.tv_home_weibo_content);
			mContentTv
					.setText(SpannableTool.txtToImg(weibo.getText(), mContext));

			TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
			mFromTv.setText(weibo.getFrom());

			final ImageView mContentIv = (ImageView) mWeiboLt
					.findViewById(R.id.iv_weibo_detail_content);
			ImageView mPortraitIv = (ImageView) mWeiboLt
					.findViewById(R.id.iv_home_weibo_portrait);
			// One try block covers the portrait, content image and time. A throw there leaves the
			// later fields in the block unset, but the row is still returned.
			try {
				asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser()
						.getPicUrl());
				// Both thumbnail URLs must be non-empty. Missing keys parse as "", so posts
				// without those URLs skip the image load.
				if (!TextUtils.isEmpty(weibo.getThumburl())
						&& !TextUtils.isEmpty(weibo.getThumbmiddleurl())) {
					asyncImageLoader.loadContentImage(position,
							weibo.getThumburl(), weibo.getThumbmiddleurl(),
							mContentIv);
				}

				TextView mTimeTv = (TextView) mWeiboLt
						.findViewById(R.id.tv_home_weibo_time);
				mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 设置转播微博的内容和构图
			if (weibo.getTran() != null) {
				Transfer transfer = weibo.getTran();
				LinearLayout ltTransfer = (LinearLayout) mWeiboLt
						.findViewById(R.id.lt_weibo_transfer_content);
				ltTransfer.setVisibility(View.VISIBLE);
				TextView mContentTransfer = (TextView) mWeiboLt
						.findViewById(R.id.tv_home_weibo_transfer_content);
				// The "@uname:" prefix is wrapped by CommonUtils.getFontStr with the color
				// #1E5F96, the post text is appended, and Html.fromHtml renders the whole string.
				mContentTransfer.setText(Html.fromHtml(CommonUtils.getFontStr(
						"#1E5F96", "@" + transfer.getUname() + ":")
						+ transfer.getText()));
			}

			// With 16 rows, row 15 gets the "more" row; after a second page of 16 is appended, row
			// 31 does. A first load with fewer than 16 rows never shows it.
			if (position == getCount() - 1 && getCount() >= 16) {
				setMoreView(position, mWeiboLt);
			}

			return mWeiboLt;
		}

		private void setMoreView(final int position, LinearLayout mWeiboLt) {
			LinearLayout mWeiboMoreLt = (LinearLayout) mWeiboLt
					.findViewById(R.id.lt_home_weibo_more);
			mWeiboMoreLt.setVisibility(View.VISIBLE);
			mWeiboMoreLt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					weiboPosition = position - 1;
					// pageIndex is raised before getWeibo(true) reads it, so the request asks for
					// the next page; getWeibo leaves it unchanged in update mode.
					++pageIndex;
					getWeibo(true);
				}
			});
		}
	}

	@Override
	void initFrameHead() {
		// initFrameHead fills the shared frame header: back returns through FrameActivity, and the
		// right button reloads this list.
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt
				.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt
				.findViewById(R.id.btn_head_right);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				FrameActivity.back();
			}
		});

		mHeadTitleTv.setText(R.string.search_square_title);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Refresh reloads the first page in replace mode.
				getWeibo(false);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mContext, WeiboDetailActivity.class);
		// The post comes from the installed adapter's snapshot, the same list the rows were drawn
		// from. putExtra accepts a Weibo only because Weibo is Serializable or Parcelable.
		intent.putExtra("weibo", (Weibo) weiboAdapter.getItem(position));
		FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
	}

}
