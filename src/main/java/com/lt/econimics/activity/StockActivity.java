/*
 * Shows a feed of stock-category weibo posts, 16 per page, and lets the user refresh it, load
 * further pages, open a post, search groups or write a new post. Each load runs the data-center
 * request on a worker thread. Its callback parses the JSON into the shared static list and sends a
 * message code to weiboHandler. On the main thread the handler builds a new adapter from a copy of
 * that list, dismisses the loading dialog and, after a refresh, toasts how many entries are new.
 * pageIndex and weiboPosition are static, so they carry over between the loader, the "more" row
 * and later instances.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lt.econimics.model.enums.WeiboType;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.CompareWeibo;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StockActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	/**
	 * Message codes the loader thread sends to weiboHandler; each one selects how the list is
	 * shown again.
	 */
	private static final int HOME_WEIBO_UPDATE_SUCCESS = 2;
	private static final int HOME_WEIBO_FRESH_SUCCESS = 5;
	private static final int HOME_WEIBO_SUCCESS = 3;
	private static final int MSG_CONNECT_ERROR = 4;
	/**
	 * Row to scroll back to after a page is appended; the "more" row sets it to the row just
	 * before itself.
	 */
	private static int weiboPosition = 0;
	/**
	 * 1-based page number sent with the next request; every non-append load resets it to 1 and the
	 * "more" row increments it.
	 */
	private static int pageIndex = 1;
	private Context mContext;
	private PullToRefreshListView mHomeWeiboLv;
	private EditText mSearchEt;
	private HomeWeiboAdapter weiboAdapter;
	/**
	 * Static: parserResult changes this list on a worker thread, and the handler then gives the
	 * list view a new adapter holding a copy of it on the main thread.
	 */
	private static final List<Weibo> weibos = new ArrayList<Weibo>();
	private ProgressDialog mLoadingDialog;
	/**
	 * Count of new entries found by a refresh; parserResult writes it on the worker thread and the
	 * handler reads it.
	 */
	private int mFreshNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock);

		mContext = this;

		mHomeWeiboLv = (PullToRefreshListView) findViewById(R.id.lv_stock_weibo);
		mSearchEt = (EditText)findViewById(R.id.et_search);
		// Not focusable, so a tap reaches onClick and opens search instead of raising the
		// keyboard.
		mSearchEt.setFocusable(false);
		mSearchEt.setOnClickListener(this);
		// At first this shows whatever the static list still holds from an earlier instance, until
		// the load in onStart finishes.
		weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
		mHomeWeiboLv.setAdapter(weiboAdapter);
		mHomeWeiboLv.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		// Runs every time the screen becomes visible, reloading page 1 and dropping any appended
		// pages.
		getWeibo(false, false);
		super.onStart();
	}

	/**
	 * isUpdate appends the next page to the list; isFresh reloads page 1 and counts new entries;
	 * both false is a plain reload of page 1. isUpdate is checked first, so it wins if both are
	 * set.
	 */
	private void getWeibo(final boolean isUpdate, final boolean isFresh){
		Resources resources = mContext.getResources();
		String dailogTitle;

		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
			pageIndex = 1;
		}

		// Indeterminate and cancelable; every case in weiboHandler dismisses it.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		new Thread() {
			public void run() {
				// The worker thread gets its own looper before the request. It is quit once the
				// request has answered, so Looper.loop() below runs what is queued and returns.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getFriendsWeibo(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							// parserResult returns false only on a JSON error; a reply whose code
							// isn't 200 still returns true, so the list is shown again unchanged.
							if (parserResult(jsonStr, isUpdate, isFresh)) {
								if (isUpdate) {
									weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
								} else if (isFresh){
									weiboHandler.sendEmptyMessage(HOME_WEIBO_FRESH_SUCCESS);
								} else {
									weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
								}
							} else {
								weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}

						@Override
						public void onDataRequestFail(int status, String msg) {
							weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), WeiboType.STOCK.getType(),
							-1, -1, 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Fills the shared list from the reply's "result" object, sorts it with CompareWeibo and, on a
	 * refresh, sets mFreshNum. Any JSONException aborts the parse and returns false.
	 */
	private boolean parserResult(String responseStr, final boolean isUpdate, boolean isFresh) {
		try {
			int lastWeiboId = 0;
			JSONObject result = new JSONObject(responseStr);
			if (result.getInt("code") == 200 && result.has("result")) {
				if (isFresh){
					// The id of the current first entry is taken before the list is cleared, so it
					// can be found again after the new data is sorted.
					if (weibos.size() > 0){
						lastWeiboId = weibos.get(0).getId();
					}
				}
				// Append mode keeps the earlier pages; every other mode replaces them.
				if(!isUpdate){
					weibos.clear();
				}
				JSONObject jsonRes = result.getJSONObject("result");
				// Entries are the values of the result object's keys, not array items, so their
				// display order comes only from the sort below.
				Iterator<String> iterator = jsonRes.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// these keys carry metadata, not weibo entries
					if (key.equals("statistics_num") || key.equals("android_pic")) {
						continue;
					}
					JSONObject jsonWeibo = (JSONObject) jsonRes.get(key);
					Weibo weibo = new Weibo();
					weibo.setCreateTime(jsonWeibo.optString("created_at"));
					weibo.setId(jsonWeibo.optInt("weibo_id"));
					weibo.setText(jsonWeibo.optString("text"));
					weibo.setThumburl(jsonWeibo.optString("thumburl"));
					weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
					weibo.setFrom(jsonWeibo.optInt("weibo_from"));
					weibo.setComment(jsonWeibo.optInt("comment"));
					weibo.setTranspond(jsonWeibo.optInt("transpond"));
					weibo.setIs_favorite(jsonWeibo.optInt("is_favorite", 0));
					weibo.setTranspond_id(jsonWeibo.optInt("transpond_id"));
					User user = new User();
					// getJSONObject throws when "user" is missing, which fails the whole parse
					// rather than skipping that entry.
					JSONObject jsonUser = jsonWeibo.getJSONObject("user");
					user.setUid(jsonUser.optInt("uid"));
					user.setUserName(jsonUser.optString("uname"));
					user.setPicUrl(jsonUser.optString("middle_pic"));
					weibo.setUser(user);

					if (jsonWeibo.has("tr_weibo")) {
						JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
						Transfer tran = new Transfer();
						tran.setText(tranObj.optString("text"));
						tran.setTime(tranObj.optString("created_at"));
						tran.setUname(tranObj.optString("uname"));
						tran.setUid(tranObj.optInt("uid"));
						weibo.setTran(tran);
					}

					weibos.add(weibo);
				}
				// Sorting after the append merges a new page into one ordering with the pages
				// already loaded.
				Collections.sort(weibos, new CompareWeibo());
				// count entries newer than the previous first weibo
				if (isFresh) {
					// Example: if the old first id sits at index 3 after the sort, mFreshNum is 3;
					// if it is absent from 10 entries, mFreshNum is 10. If the list is empty,
					// mFreshNum keeps its previous value.
					if (weibos.size() > 0) {
						for (int i = 0; i < weibos.size(); i++) {
							if (weibos.get(i).getId() == lastWeiboId){
								mFreshNum = i;
								break;
							} else {
								if (i == weibos.size() - 1){
									mFreshNum = weibos.size();
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout navLayout = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
		navLayout.setVisibility(View.GONE);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadLeftBtn.setText("");
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh reloads page 1 and reports how many entries are new.
				getWeibo(false, true);
			}
		});

		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(R.string.stock_title);

		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_edit);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SendWeiboActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there. Each success case gives the list
	 * view a new adapter built from the current list.
	 */
	Handler weiboHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOME_WEIBO_UPDATE_SUCCESS:
				weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
				mHomeWeiboLv.setAdapter(weiboAdapter);
				// After an append, scrolls to the row before the old "more" row, so the view stays
				// near where the user tapped.
				mHomeWeiboLv.setSelection(weiboPosition);
				mLoadingDialog.dismiss();
				break;
			case HOME_WEIBO_SUCCESS:
				weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
				mHomeWeiboLv.setAdapter(weiboAdapter);
				mLoadingDialog.dismiss();
				break;
			case HOME_WEIBO_FRESH_SUCCESS:
				weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
				mHomeWeiboLv.setAdapter(weiboAdapter);
				mLoadingDialog.dismiss();
				// 0 means the previous first entry is still first.
				if (mFreshNum == 0) {
					showToast(getString(R.string.update_none));
				} else {
					showToast(getString(R.string.update_new, mFreshNum));
				}
				break;
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Binds rows to its own snapshot of the list, taken when the adapter is created.
	 */
	private class HomeWeiboAdapter extends BaseAdapter {
		private Context mContext;
		private List<Weibo> weibos;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public HomeWeiboAdapter(Context context, List<Weibo> _weibos) {
			mPaint.setTextAlign(Paint.Align.LEFT);
			mContext = context;
			// a copy: the loading thread's changes to the shared list don't touch the rows shown
			weibos = new ArrayList<Weibo>(_weibos);
		}

		@Override
		public int getCount() {
			return weibos.size();
		}

		@Override
		public Object getItem(int position) {
			return weibos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the "more" row
			// and the forwarded block always start hidden and only the code below can show them.
			LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item, null);
			Weibo weibo = weibos.get(position);

			TextView mUserNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
			mUserNameTv.setText(weibo.getUser().getUserName());

			TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
			mContentTv.setText(SpannableTool.txtToImg(weibo.getText(), mContext));

			TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
			mFromTv.setText(weibo.getFrom());

			ImageView mContentIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content);
			ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);
			// Failures while loading images or formatting the time are only printed; the row is
			// still returned.
			try {
				asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
				// The content image is loaded only when both thumbnail URLs are non-empty.
				if (!TextUtils.isEmpty(weibo.getThumburl()) && !TextUtils.isEmpty(weibo.getThumbmiddleurl())) {
					asyncImageLoader.loadContentImage(position, weibo.getThumburl(), weibo.getThumbmiddleurl(), mContentIv);
				}
				TextView mWeiboTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
				mWeiboTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (weibo.getTran() != null) {
				Transfer transfer = weibo.getTran();
				LinearLayout mTransferLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_weibo_transfer_content);
				mTransferLt.setVisibility(View.VISIBLE);
				TextView mContentTransfer = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_transfer_content);

				// The forwarded author is shown as "@name:" in a coloured font, followed by the
				// forwarded text, both rendered as HTML.
				String tranUNameStr = CommonUtils.getFontStr("#1E5F96", "@" + transfer.getUname() + ":");
				mContentTransfer.setText(Html.fromHtml(tranUNameStr + transfer.getText()));
			}
			// the last item of a full page offers loading the next page
			if (position == getCount() - 1 && getCount() >= 16) {
				setMoreView(position, mWeiboLt);
			}

			return mWeiboLt;
		}

		/**
		 * Tapping the "more" row records where to scroll back to, advances the page and appends
		 * that page.
		 */
		private void setMoreView(final int position, LinearLayout mWeiboLt) {
			LinearLayout mWeiboMoreLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_home_weibo_more);
			mWeiboMoreLt.setVisibility(View.VISIBLE);
			mWeiboMoreLt.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Example: with 16 rows, the "more" row is at position 15, so position 14 is
					// restored after the append.
					weiboPosition = position - 1;
					pageIndex++;
					getWeibo(true, false);
				}

			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mContext, WeiboDetailActivity.class);
		// The Weibo comes from the adapter's snapshot, so it matches the row the user tapped.
		intent.putExtra("weibo", (Weibo) weiboAdapter.getItem(position));
		FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mSearchEt)) {
			Intent intent = new Intent(mContext, SearchGroupActivity.class);
			FrameActivity.startActInFrame(intent, "SearchGroupActivity");
		}
	}

}
