/*
 * Shows one post passed in through the intent, refreshes it from the server, and lists its reposts
 * or comments below it, a page at a time, with actions to favorite or unfavorite it, reply,
 * repost, delete it (own posts) or message its author. Every network call runs on a new worker
 * thread and reports back only through the single handler, by message code; the handler then
 * updates the views and the shared weibos list that backs the adapter. onCreate wires views and
 * the adapter, and onStart draws the header and requests the detail. The first success then
 * selects the repost tab, which loads its first page. The save button's tag records the favorite
 * state, and pageIndex and position are shared between the "more" row and the two list loaders.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.activity.SendWeiboActivity.SendType;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.WeiboContentAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.MyLogger;
import com.lt.econimics.utils.ResolutionUtil;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博详情Activity
 */
public class WeiboDetailActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = WeiboDetailActivity.class.getName();

	/**
	 * Written only from the catch blocks of the network calls.
	 */
	private static MyLogger logger = MyLogger.getLogger(TAG);

	/**
	 * Message codes sent from the worker threads to handler; each case in handleMessage matches
	 * one code, and the same code may be sent by several requests.
	 */
	private static final int WHAT_SAVE_WEIBO_SUCCESS = 0;

	private static final int WHAT_CANCEL_WEIBO_SUCCESS = 1;

	/**
	 * Failure of favorite or unfavorite; msg.obj carries the string shown in the toast.
	 */
	private static final int WHAT_WEIBO_FAIL = 2;

	/**
	 * Carries a List of parsed posts in msg.obj, appended to weibos; used by the non-first detail
	 * load and by both list loaders.
	 */
	private static final int WHAT_WEIBO_DETAIL_SUCCESS = 3;

	private static final int WHAT_WEIBO_DETAIL_FAIL = 4;

	/**
	 * Sent only by the first detail load, after weibo has been replaced by the server copy.
	 */
	private static final int WHAT_FIRST_WEIBO_SUCCESS = 5;

	private static final int WHAT_WEIBO_DEL_SUCCESS = 6;

	// 保存
	private Button mSaveBtn;

	/**
	 * Tag put on mSaveBtn while the post is not a favorite; "" means it is one. getPopWindow reads
	 * the tag to pick favorite or cancel, and the handler flips it after a successful request.
	 */
	private String saveTag = "save";

	// 转发
	private Button mTransmitBtn;

	// 评论
	private Button mReplyBtn;

	// 微博内容
	private TextView mContentTv;

	// 微博图片
	private ImageView mContentIv;

	// 微博作者
	private TextView mUserName;

	// 头像
	private ImageView mUserPortraitIv;

	/**
	 * Built anew on each save-button click; set to null when a touch on the activity dismisses it.
	 */
	private PopupWindow popupWindow;

	/**
	 * Holds the most recently shown dialog; every handler case that ends a request dismisses
	 * whatever it references.
	 */
	private ProgressDialog mLoadingDialog;

	private Context mContext;

	/**
	 * The post on screen. It starts as the intent's copy and is replaced by the server copy after
	 * the first detail load; the list loaders also update its comment and repost counts, which
	 * initBtnText shows.
	 */
	private Weibo weibo;

	private PullToRefreshListView mWeiboDetailLv;

	/**
	 * Backing list of the adapter; cleared by the tab actions and the fresh loads, and appended to
	 * only in the handler on the UI thread.
	 */
	private List<Weibo> weibos = new ArrayList<Weibo>();

	private WeiboContentAdapter adapter;

	/**
	 * List index selected after a page is added; reset to 0 on a fresh load and set just before
	 * the tapped "more" row on a paged one.
	 */
	private int position = 0;

	/**
	 * Stays null until a tab button is clicked; the "more" row and the header refresh button treat
	 * null as the repost tab.
	 */
	private Button curContentBtn;

	private Button mTranContentBtn;// 转发
	
	private Button mCmtContentBtn;// 评论

	/**
	 * The popup buttons are looked up again in each getPopWindow call, so they always belong to
	 * the latest popup.
	 */
	private Button mPopUpSaveBtn;

	private Button mPopUpExitBtn;

	private Button mPopUpCommonBtn;

	/**
	 * 1-based page number sent with a page size of 16; fresh loads reset it to 1, and each tap on
	 * the "more" row adds 1.
	 */
	private int pageIndex = 1;

	private int transperNum;

	/**
	 * The views must be found before the adapter and listeners are set up, because the callbacks
	 * below read them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_weibo_detail);

		mContentTv = (TextView) findViewById(R.id.tv_weibo_detail_content);
		mContentIv = (ImageView) findViewById(R.id.iv_weibo_detail_content);
		mUserName = (TextView) findViewById(R.id.tv_weibo_detail_username);
		mUserPortraitIv = (ImageView) findViewById(R.id.iv_weibo_detail_portrait);
		mSaveBtn = (Button) findViewById(R.id.btn_weibo_detail_save);
		mReplyBtn = (Button) findViewById(R.id.btn_weibo_detail_reply);
		mTransmitBtn = (Button) findViewById(R.id.btn_weibo_detail_zhuanfa);
		mTranContentBtn = (Button) findViewById(R.id.btn_weibo_detail_transmit);
		mCmtContentBtn = (Button) findViewById(R.id.btn_weibo_detail_comment);
		mWeiboDetailLv = (PullToRefreshListView) findViewById(R.id.lv_weibo_detail);
		// Every later method reads weibo, so the starting intent must carry a Weibo under the
		// "weibo" key.
		weibo = (Weibo) getIntent().getSerializableExtra("weibo");
		mContext = this;

		// The adapter is handed the weibos list itself, so items the handler adds show up when the
		// adapter is set on the list again.
		adapter = new WeiboContentAdapter(mContext, weibos, new AdapterCallBack() {

			@Override
			public void setMoreView(final int lastPosition, View convertView) {

				// Called by the adapter with the index of the last item and that row's view; it
				// reveals the row's "more" block and binds the paging click.
				LinearLayout mWeiboMoreLt = (LinearLayout) convertView.findViewById(R.id.lt_home_weibo_more);

				mWeiboMoreLt.setVisibility(View.VISIBLE);

				mWeiboMoreLt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 加载更多
						position = lastPosition - 1;
						// Incremented before the loader runs with isUpdate true, so the loader
						// keeps the current items and requests the next page, e.g. page 1 becomes
						// 2.
						pageIndex += 1;
						// When no tab has been clicked yet, curContentBtn is null and the repost
						// loader is used, matching the tab selected after the first load.
						if (mCmtContentBtn.equals(curContentBtn)) {
							getCommentWeibo(true);
						} else {
							getTransferWeibo(true);
						}
					}
				});
			}
		});
		mWeiboDetailLv.setAdapter(adapter);

		mReplyBtn.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mTransmitBtn.setOnClickListener(this);
		mTranContentBtn.setOnClickListener(this);
		mCmtContentBtn.setOnClickListener(this);
		mUserPortraitIv.setOnClickListener(this);
		// Counts come from the intent's copy here; the handler relabels after each load.
		initBtnText();
	}

	private void initBtnText() {
		mTranContentBtn.setText("转发" + "(" + weibo.getTranspond() + ")");
		mCmtContentBtn.setText("评论" + "(" + weibo.getComment() + ")");
	};

	/**
	 * Runs on every start, including a return from the reply or repost screen, so the detail and
	 * the repost list are fetched again each time.
	 */
	protected void onStart() {
		initDetailHead();

		// The tag becomes "save" only when the screen was not opened from favorites and the
		// intent's post has is_favorite 0. Otherwise it is "", so the popup offers to cancel.
		if (!getIntent().getBooleanExtra("favorite", false)
				&& weibo.getIs_favorite() == 0) {
			if (weibo.getIs_favorite() == 0) {
				mSaveBtn.setTag(saveTag);
			}
		}else{
			mSaveBtn.setTag("");
		}
		// isFirst true opens no dialog, and a success is routed through WHAT_FIRST_WEIBO_SUCCESS.
		getWeiboDetail(weibo.getId(), true);
		super.onStart();
	}

	/**
	 * Builds a new popup from the current state. The save button's text and action follow the save
	 * tag, and the common button deletes for the author or messages the author otherwise. The
	 * caller shows the result.
	 */
	protected PopupWindow getPopWindow() {
		LinearLayout popupWindow_view = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.dg_weibo_detail_more, null, false);
		mPopUpExitBtn = (Button) popupWindow_view
				.findViewById(R.id.btn_weibo_detail_exit);
		mPopUpSaveBtn = (Button) popupWindow_view
				.findViewById(R.id.btn_weibo_detail_save);
		mPopUpCommonBtn = (Button) popupWindow_view
				.findViewById(R.id.btn_weibo_detail_common);
		// click event
		mPopUpExitBtn.setOnClickListener(this);
		mPopUpCommonBtn.setOnClickListener(this);

		// An empty tag means the post is a favorite, so this button cancels it; the tag "save"
		// makes it favorite the post.
		if ("".equals(mSaveBtn.getTag())) {
			mPopUpSaveBtn.setText(R.string.weibo_detail_store_cancel);
			mPopUpSaveBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelSave();
				}
			});
		} else if (saveTag.equals(mSaveBtn.getTag())) {
			mPopUpSaveBtn.setText(R.string.weibo_detail_store);
			mPopUpSaveBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					doSave();
				}
			});
		}

		// Only the author sees the delete label; onClick makes the same uid comparison to pick
		// delete or message.
		if (getLoginUser().getUid() == weibo.getUser().getUid()) {
			mPopUpCommonBtn.setText(R.string.weibo_detail_del);
		}
		mPopUpCommonBtn.setOnClickListener(this);

		// Full screen width and half its height; the true argument makes the popup focusable.
		PopupWindow window = new PopupWindow(popupWindow_view,
				ResolutionUtil.getWPx(), ResolutionUtil.getHPx() / 2, true);
		window.setAnimationStyle(R.style.popupAnimation);
		window.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_tcbox));
		window.setOutsideTouchable(true);
		return window;
	}

	/**
	 * Fills the header from weibo: avatar scaled to 70, name, and text (the cached span if
	 * present, otherwise converted from the plain text).
	 */
	private void initDetailHead() {
		// user icon
		mUserPortraitIv.setImageBitmap(ImageUtil.getUrlScaleImage(weibo
				.getUser().getPicUrl(), 70));
		mUserName.setText(weibo.getUser().getUserName());
		if (weibo.getmContentSpn() == null) {
			mContentTv.setText(SpannableTool.txtToImg(weibo.getText(), mContext));
		} else {
			mContentTv.setText(weibo.getmContentSpn());
		}

		// The picture is shown only when both the thumbnail and middle URLs are non-empty. The
		// middle image is fetched now and handed to the tap listener.
		if (!TextUtils.isEmpty(weibo.getThumburl())
				&& !TextUtils.isEmpty(weibo.getThumbmiddleurl())) {
			Bitmap img = ImageUtil.getUrlBitMap(weibo.getThumburl());
			mContentIv.setVisibility(View.VISIBLE);
			mContentIv.setImageBitmap(img);
			mContentIv.setOnClickListener(CommonUtils.getImageDigListener(
					ImageUtil.getUrlBitMap(weibo.getThumbmiddleurl()),
					mContext));
		}

		// A repost also shows the quoted original as HTML, with the original author's "@name:"
		// drawn in the color "#1E5F96".
		if (weibo.getTran() != null) {
			Transfer transfer = weibo.getTran();
			LinearLayout mTranLrt = (LinearLayout) findViewById(R.id.lt_weibo_transfer_content);
			mTranLrt.setVisibility(View.VISIBLE);
			TextView mContentTransfer = (TextView) findViewById(R.id.tv_home_weibo_transfer_content);
			mContentTransfer.setText(Html.fromHtml(CommonUtils.getFontStr(
					"#1E5F96", "@" + transfer.getUname() + ":")
					+ transfer.getText()));
		}
	}

	/**
	 * Sets up the shared frame header: a back button that calls FrameActivity.back, the title, and
	 * a refresh button that reloads the current tab.
	 */
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mHeadMsgLt = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
		mHeadMsgLt.setVisibility(View.GONE);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(R.string.message_detail_title);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 更新
				if (curContentBtn == null || mTranContentBtn.equals(curContentBtn)) {
					tranContentBtnAction();
				} else {
					cmtContentBtnAction();
				}
			}
		});
	}

	/**
	 * Dispatches on which view was clicked; popup buttons arrive here too, because getPopWindow
	 * registers this activity as their listener.
	 */
	public void onClick(View v) {
		if (v.equals(mSaveBtn)) {
			popupWindow = getPopWindow();
			// The popup is anchored to the bottom of the root layout ll_root.
			popupWindow.showAtLocation((View) findViewById(R.id.ll_root), Gravity.BOTTOM, 0, 0);
		} else if (v.equals(mReplyBtn)) {
			// 评论
			Intent intent = new Intent(mContext, SendWeiboActivity.class);
			// The reply screen gets the reply type id, the post id and the author name; the repost
			// branch sends only the type and id.
			intent.putExtra("type", SendType.REPLY.id);
			intent.putExtra("weibo_id", weibo.getId());
			intent.putExtra("username", weibo.getUser().getUserName());
			startActivity(intent);
		} else if (v.equals(mTransmitBtn)) {
			// 转发
			Intent intent = new Intent(mContext, SendWeiboActivity.class);
			intent.putExtra("type", SendType.TRANSMIT.id);
			intent.putExtra("weibo_id", weibo.getId());
			startActivity(intent);
		} else if (v.equals(mTranContentBtn)) {
			// 转发按钮
			curContentBtn = mTranContentBtn;
			tranContentBtnAction();
		} else if (v.equals(mCmtContentBtn)) {
			// 评论按钮
			curContentBtn = mCmtContentBtn;
			cmtContentBtnAction();
		} else if (v.equals(mUserPortraitIv)) {
			Intent intent = new Intent(mContext,UserDetailInfoActivity.class);
			intent.putExtra("user_id", weibo.getUser().getUid());
			intent.putExtra("user_name", weibo.getUser().getUserName());
			// Opens the author's profile inside the frame, by uid and name.
			FrameActivity.startActInFrame(intent,
					"UserDetailInfoActivity");
		} else if (v.equals(mPopUpExitBtn)) {
			popupWindow.dismiss();
		} else if (v.equals(mPopUpCommonBtn)) {
			// Same author test as in getPopWindow: delete the post, otherwise close the popup and
			// open a message to the author.
			if (getLoginUser().getUid() == weibo.getUser().getUid()) {
				delWeiboById(weibo.getId());
			} else {
				popupWindow.dismiss();
				Intent intent = new Intent(mContext, SendMsgActivity.class);
				intent.putExtra("user", weibo.getUser());
				FrameActivity.startActInFrame(intent, "SendMsgActivity");
			}
		}
	}

	/**
	 * Touches that reach the activity close an open popup; the reference is dropped so the next
	 * save click builds a fresh one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Highlights the comment tab and empties the list. With a count of 0 no request is made, and
	 * setting the adapter again just shows the empty list.
	 */
	private void cmtContentBtnAction() {
		// 评论
		setBtnStyle(mCmtContentBtn, mTranContentBtn);
		weibos.clear();
		if (weibo.getComment() != 0) {
			getCommentWeibo(false);
		} else {
			mWeiboDetailLv.setAdapter(adapter);
		}
	}

	/**
	 * Same as the comment action, but for reposts and their count.
	 */
	private void tranContentBtnAction() {
		// 转发
		setBtnStyle(mTranContentBtn, mCmtContentBtn);
		weibos.clear();
		if (weibo.getTranspond() != 0) {
			getTransferWeibo(false);
		} else {
			mWeiboDetailLv.setAdapter(adapter);
		}
	}
	
	/**
	 * The first button gets the selected colors (light blue with white text), the second the
	 * unselected ones.
	 */
	private void setBtnStyle(Button orderBtn,Button unSelectedBtn){
		orderBtn.setBackgroundColor(getResources().getColor(R.color.lblue));
		orderBtn.setTextColor(getResources().getColor(R.color.mwhite));
		unSelectedBtn.setBackgroundColor(getResources().getColor(R.color.mwhite));
		unSelectedBtn.setTextColor(getResources().getColor(R.color.zblue));
	}

	/**
	 * Unfavorites the post on a worker thread with the same looper pattern as getWeiboDetail. Only
	 * a code of 200 with result.success "ok" sends WHAT_CANCEL_WEIBO_SUCCESS; any other reply
	 * sends no message, and the cancelable dialog stays up until the user cancels it.
	 */
	private void cancelSave() {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().calcelSaveWeibo(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// Expected reply shape: a "code" int and a "result"
										// object; a missing "code" throws and becomes the failure
										// toast.
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject jsonWeibo = result
													.getJSONObject("result");
											String retCheck = jsonWeibo
													.optString("success");
											if ("ok".equals(retCheck)) {
												handler.sendEmptyMessage(WHAT_CANCEL_WEIBO_SUCCESS);
											}
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_FAIL,
														getString(R.string.weibo_detail_store_del_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(
											WHAT_WEIBO_FAIL,
											getString(R.string.weibo_send_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weibo.getId());
				} catch (Exception e) {
					// An exception thrown while making the call is reported the same way as a
					// failed request.
					Message msg = handler.obtainMessage(WHAT_WEIBO_FAIL,
							getString(R.string.weibo_send_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Favorites the post; it mirrors cancelSave, except that success is read from result.favorite
	 * and it sends WHAT_SAVE_WEIBO_SUCCESS, which sets the tag to "" so the next popup offers to
	 * cancel.
	 */
	private void doSave() {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().saveWeibo(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject jsonWeibo = result
													.getJSONObject("result");
											String retCheck = jsonWeibo
													.optString("favorite");
											if ("ok".equals(retCheck)) {
												handler.sendEmptyMessage(WHAT_SAVE_WEIBO_SUCCESS);
											}
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_FAIL,
														getString(R.string.weibo_detail_store_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(
											WHAT_WEIBO_FAIL,
											getString(R.string.weibo_send_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weibo.getId());
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_WEIBO_FAIL,
							getString(R.string.weibo_send_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled on
	 * the UI looper. It is the only place where worker results touch views or weibos.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SAVE_WEIBO_SUCCESS:
				mLoadingDialog.dismiss();
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// An empty tag marks the post as a favorite for the next getPopWindow call.
				mSaveBtn.setTag("");
				break;
			case WHAT_CANCEL_WEIBO_SUCCESS:
				mLoadingDialog.dismiss();
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				mSaveBtn.setTag(saveTag);
				break;
			case WHAT_WEIBO_DEL_SUCCESS:
				mLoadingDialog.dismiss();
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// After a delete, the frame returns to the previous screen.
				FrameActivity.back();
				break;
			case WHAT_WEIBO_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			// Re-sets the adapter, relabels the tabs from the refreshed weibo and loads the repost
			// tab. curContentBtn stays null, which the paging and refresh code treat as the repost
			// tab.
			case WHAT_FIRST_WEIBO_SUCCESS:
				mWeiboDetailLv.setAdapter(adapter);
				initBtnText();
				tranContentBtnAction();
				break;
			// Shared by the detail, comment and repost loads: msg.obj is the page they parsed, added
			// here on the UI thread. position is restored so that after "load more" the list stays
			// near the item that was tapped, and the list height is recomputed from its children.
			case WHAT_WEIBO_DETAIL_SUCCESS:
				mLoadingDialog.dismiss();
				weibos.addAll((List<Weibo>) msg.obj);
				mWeiboDetailLv.setAdapter(adapter);
				mWeiboDetailLv.setSelection(position);
				CommonUtils.setListViewHeightBasedOnChildren(mWeiboDetailLv);
				initBtnText();
				break;
			case WHAT_WEIBO_DETAIL_FAIL:
				// the first load, from onStart, opens no dialog
				if (mLoadingDialog != null) mLoadingDialog.dismiss();
				mWeiboDetailLv.setAdapter(adapter);
				CommonUtils.setListViewHeightBasedOnChildren(mWeiboDetailLv);
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Fetches the post by id. With isFirst true it replaces weibo and triggers the first-load
	 * flow; otherwise it appends the post to the list as a one-item page. A reply other than code
	 * 200 with a result sends no message.
	 */
	private void getWeiboDetail(final int weiboId, final boolean isFirst) {
		Resources resources = mContext.getResources();
		if (!isFirst) {
			mLoadingDialog = ProgressDialog.show(mContext, null,
					resources.getString(R.string.connect_update), true, true);
			mLoadingDialog.show();
		}

		// Each request runs on its own thread with Looper.prepare() so the data center callbacks
		// have a looper on that thread; the request has answered by the time Looper.loop() runs,
		// and quitSafely lets it deliver what is queued and return, so the thread ends.
		// Results reach the UI only through handler messages, never by touching views here.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getWeiboDetail(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject jsonWeibo = (JSONObject) result
													.get("result");
											Weibo detailWeibo = new Weibo();
											detailWeibo.setCreateTime(jsonWeibo
													.optString("created_at"));
											detailWeibo.setId(jsonWeibo
													.optInt("weibo_id"));
											detailWeibo.setText(jsonWeibo
													.optString("text"));
											detailWeibo.setThumburl(jsonWeibo
													.optString("thumburl"));
											detailWeibo.setThumbmiddleurl(jsonWeibo
													.optString("thumbmiddleurl"));

											detailWeibo.setFrom(jsonWeibo
													.optInt("weibo_from"));
											detailWeibo.setComment(jsonWeibo
													.optInt("comment"));
											detailWeibo.setTranspond(jsonWeibo
													.optInt("transpond"));
											// A missing is_favorite counts as 0.
											detailWeibo.setIs_favorite(jsonWeibo
													.optInt("is_favorite", 0));
											detailWeibo.setTranspond_id(jsonWeibo
													.optInt("transpond_id"));
											User user = new User();
											JSONObject jsonUser = jsonWeibo
													.getJSONObject("user");
											user.setUid(jsonUser
													.optInt("uid"));
											user.setUserName(jsonUser
													.optString("uname"));
											user.setPicUrl(jsonUser.optString(
													"middle_pic"));
											detailWeibo.setUser(user);

											if (isFirst) {
												// weibo is assigned on the worker thread before the
												// message is sent, so the handler's initBtnText and
												// tab action read the new copy.
												weibo = detailWeibo;
												handler.sendEmptyMessage(WHAT_FIRST_WEIBO_SUCCESS);
											} else {
												List<Weibo> page = new ArrayList<Weibo>();
												page.add(detailWeibo);
												handler.obtainMessage(WHAT_WEIBO_DETAIL_SUCCESS, page).sendToTarget();
											}
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_DETAIL_FAIL,
														getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(
											WHAT_WEIBO_DETAIL_FAIL,
											getString(R.string.connect_update_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weiboId);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
							getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Loads one page of comments. isUpdate false starts over at page 1, position 0 and an empty
	 * list; true keeps the items and uses the pageIndex already advanced by the "more" row.
	 */
	private void getCommentWeibo(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();

		if (!isUpdate) {
			pageIndex = 1;
			position = 0;
			weibos.clear();
		}

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getCommentsByWeiboId(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject jsonResult = result
													.getJSONObject("result");
											List<Weibo> page = new ArrayList<Weibo>();
											// Every key of result maps to an object: the "weibo"
											// key carries the post's current comment count, and
											// each other key is one comment.
											Iterator<String> iterator = jsonResult.keys();
											while (iterator.hasNext()) {
												String key = iterator.next();
												JSONObject jsonWeibo = (JSONObject) jsonResult.get(key);
												if("weibo".equalsIgnoreCase(key)){
													// The count is updated here on the worker thread;
													// the handler's initBtnText then shows it on the
													// tab.
													weibo.setComment(jsonWeibo.getInt("comment"));
												}else{
													Weibo commentWeibo = new Weibo();
													// ctime is reformatted by DateUtils before being
													// stored as the create time.
													commentWeibo.setCreateTime(DateUtils.getFormateData(jsonWeibo.optString("ctime")));
													commentWeibo.setId(jsonWeibo.optInt("comment_id"));
													commentWeibo.setText(jsonWeibo.optString("content"));
													// A comment without a "user" object is still kept,
													// just without an author.
													if(jsonWeibo.has("user")){
														JSONObject jsonUser = jsonWeibo.getJSONObject("user");
														User user = new User();
														user.setUid(jsonUser.optInt("uid"));
														user.setUserName(jsonUser.optString("uname"));
														user.setPicUrl(jsonUser.optString("middle_pic"));
														commentWeibo.setUser(user);
													}
													
													page.add(commentWeibo);
												}
												 
											}
											
											
											handler.obtainMessage(WHAT_WEIBO_DETAIL_SUCCESS, page).sendToTarget();
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_DETAIL_FAIL,
														getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
											getString(R.string.connect_update_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weibo.getId(),pageIndex,16);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
							getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Loads one page of reposts, with the same reset rules, page size and result message as
	 * getCommentWeibo.
	 */
	private void getTransferWeibo(final boolean isUpdate) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();

		if (!isUpdate) {
			pageIndex = 1;
			position = 0;
			weibos.clear();
		}
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getTransferByWeiboId(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject jsonResult = result
													.getJSONObject("result");
											List<Weibo> page = new ArrayList<Weibo>();
											Iterator<String> iterator = jsonResult
													.keys();
											while (iterator.hasNext()) {
												String key = iterator.next();
												// The "transpond_num" key holds the repost count as
												// an int; every other key must map to a repost
												// object that has a "user", or the cast or
												// getJSONObject ends in WHAT_WEIBO_DETAIL_FAIL.
												if ("transpond_num"
														.equalsIgnoreCase(key)) {
													 weibo.setTranspond(jsonResult.getInt("transpond_num"));
												} else {
													JSONObject jsonWeibo = (JSONObject) jsonResult
															.get(key);
													Weibo transferWeibo = new Weibo();
													transferWeibo.setCreateTime(jsonWeibo.optString("created_at"));
													transferWeibo.setId(jsonWeibo.optInt("weibo_id"));
													transferWeibo.setText(jsonWeibo.optString("text"));
													JSONObject jsonUser = jsonWeibo.getJSONObject("user");
													User user = new User();
													user.setUid(jsonUser.optInt("uid"));
													user.setUserName(jsonUser.optString("uname"));
													user.setPicUrl(jsonUser.optString("middle_pic"));
													transferWeibo.setUser(user);
													page.add(transferWeibo);
												}

											}
											
											handler.obtainMessage(WHAT_WEIBO_DETAIL_SUCCESS, page).sendToTarget();
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_DETAIL_FAIL,
														getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
											getString(R.string.connect_update_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weibo.getId(),pageIndex,16);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
							getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Deletes the post by id. A result.success of "ok", compared ignoring case, sends
	 * WHAT_WEIBO_DEL_SUCCESS, which leaves the screen. Failures use the detail-failure code, so
	 * the handler also re-sets the adapter and shows a toast.
	 */
	private void delWeiboById(final int weiboId) {
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().delWeiboById(
							new IDataCenterEvent() {
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (200 == result.getInt("code")
												&& result.has("result")) {
											JSONObject res = result
													.getJSONObject("result");
											if ("ok".equalsIgnoreCase(res.optString("success"))) {
												handler.sendEmptyMessage(WHAT_WEIBO_DEL_SUCCESS);
											}
										}
									} catch (JSONException e) {
										Message msg = handler
												.obtainMessage(
														WHAT_WEIBO_DETAIL_FAIL,
														getString(R.string.connect_update_fail));
										handler.sendMessage(msg);
										e.printStackTrace();
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
											getString(R.string.connect_update_fail));
									handler.sendMessage(msg);
								}
							}, HttpMethod.POST, UserChangeListener.getUser()
									.getAccessToken(), weiboId);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(WHAT_WEIBO_DETAIL_FAIL,
							getString(R.string.connect_update_fail));
					handler.sendMessage(msg);
					logger.i("doSaveFailed :" + e.getMessage());
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
}
