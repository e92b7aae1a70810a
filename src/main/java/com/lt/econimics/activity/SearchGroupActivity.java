/*
 * Search screen that sends the typed text to the server as a weibo, stock, user or tag search and
 * shows the results in one pull-to-refresh list. A search click resets paging and builds the
 * adapter for the chosen type, then starts a background request with page size 16. On success the
 * reply is parsed on the UI thread into the shared lists, and searchHandler attaches the adapter
 * and closes the loading dialog. A "more" row on a full last page asks for the next page and
 * appends to the lists. Follow buttons in the user, stock and tag rows send follow or unfollow
 * requests, update the row's model and restyle the button through the same handler.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.WeiboAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Stock;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索分组界面
 */
public class SearchGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private RadioGroup mSearchTypeRg;
	private Button mSearchBtn;
	private EditText mSearchEt;
	private PullToRefreshListView mResultLv;
	private Context mContext;
	private ProgressDialog mLoadingDialog;
	/**
	 * Used to hide the soft keyboard after a search succeeds or fails; the back button in the
	 * frame head looks up its own instance.
	 */
	InputMethodManager mInputMethodManager;

	/**
	 * Message codes for searchHandler. The first three end a search request, and the last three
	 * end a follow or unfollow request, whose Message.obj carries the button or the failure text.
	 */
	private final static int CONTENT_UPDATE_SUCCESS = 2;
	private final static int CONTENT_SUCCESS = 3;
	private final static int MSG_CONNECT_ERROR = 4;
	private final static int WHAT_FOLLOW_SUCCESS = 5;
	private final static int WHAT_UNFOLLOW_SUCCESS = 6;
	private final static int WHAT_FOLLOW_FAIL = 7;

	/**
	 * Result lists filled by the parsers and read by the adapters, which hold these same list
	 * objects. clearMem empties all three at once. The user and tag searches both fill users.
	 */
	private List<Weibo> weibos = new ArrayList<Weibo>();
	private List<User> users = new ArrayList<User>();
	private List<Stock> stocks = new ArrayList<Stock>();
	/**
	 * Adapter for the current search type, rebuilt on every new search and attached to the list
	 * view by searchHandler once data arrives.
	 */
	private BaseAdapter adapter;
	/**
	 * One-based page number sent with each search. A new search resets it to 1 and each "more"
	 * click adds 1 before the request.
	 */
	private int pageIndex = 1;
	private SearchType searchType = SearchType.WEIBO;
	/**
	 * Row to scroll to after a next page is appended, set from the "more" click.
	 */
	private int position;

	/**
	 * The four kinds of search the radio group chooses between; searchType starts as WEIBO.
	 */
	enum SearchType {
		STOCK, WEIBO, USER, TAG
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the search button, the type radio group and the list item clicks to this activity,
		// which handles all three.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_group);

		mSearchTypeRg = (RadioGroup) findViewById(R.id.rg_search_type);
		mSearchBtn = (Button) findViewById(R.id.btn_search);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		mResultLv = (PullToRefreshListView) findViewById(R.id.lv_search_result);

		mSearchBtn.setOnClickListener(this);
		mSearchTypeRg.setOnCheckedChangeListener(this);
		mResultLv.setOnItemClickListener(this);
		mContext = this;
		mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Sets up the shared frame head for this screen: a back button that first hides the keyboard
	 * and then calls FrameActivity.back(), the search title, and a hidden right button.
	 */
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				mInputMethodManager.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
				FrameActivity.back();
			}
		});

		mHeadTitleTv.setText(R.string.search_title);
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {

		getSearchContent(false);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only weibo rows open a detail screen, passing the tapped Weibo under the "weibo" extra.
		// User, stock and tag rows react through their own portrait and follow buttons.
		if (searchType == SearchType.WEIBO) {
			Intent intent = new Intent(mContext, WeiboDetailActivity.class);
			intent.putExtra("weibo", (Weibo) adapter.getItem(position));
			FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
		}

	}

	/**
	 * 根据类型获取数据
	 */
	private void getSearchContent(final boolean isUpdate) {
		// Starts a fresh search. For every type the page is reset to 1, a new adapter is built
		// over that type's shared list, and the fetch runs with isUpdate false, so its parser
		// clears all lists before adding results.
		switch (searchType) {
			case WEIBO:
				pageIndex = 1;
				// The callback supplies the "more" row for weibo results. A click scrolls back one
				// row from the last, moves to the next page and fetches with isUpdate true, so the
				// results are appended.
				adapter = new WeiboAdapter(mContext, weibos, new AdapterCallBack() {
					
					@Override
					public void setMoreView(final int lastPosition, View convertView) {
						LinearLayout mWeiboMoreLt = (LinearLayout) convertView.findViewById(R.id.lt_home_weibo_more);
						mWeiboMoreLt.setVisibility(View.VISIBLE);
						mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Example: a first page of 16 weibos fills rows 0 to 15. Clicking
								// "more" on row 15 sets position to 14 and pageIndex to 2.
								SearchGroupActivity.this.position = lastPosition-1;
								pageIndex += 1;
								getWeibo(true);
								
							}
						});
						
					}
				});
				getWeibo(false);
				break;
			case USER:
				pageIndex = 1;
				adapter = new UserAdapter(mContext, users);
				getUser(false);
				break;
			case STOCK:
				pageIndex = 1;
				adapter = new StockAdapter(mContext, stocks);
				getStock(false);
				break;
			case TAG:
				pageIndex = 1;
				// Tag results are stored as User objects in the same users list that the user
				// search fills.
				adapter = new TagAdapter(mContext, users);
				getTag(false);
				break;
			default:
				break;
		}
	}

	/**
	 * 获取微博列表数据
	 */
	private void getWeibo(final boolean isUpdate) {
		// The dialog text differs between a first page and a next page. The dialog is stored in
		// mLoadingDialog, where searchHandler later dismisses it.
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		// Arguments: no title, indeterminate, and cancelable, so the user can close it before the
		// reply arrives.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				// The request runs on its own thread. That thread gets a Looper; the reply has come
				// by the time loop() runs, so the looper quits and the thread ends.
				Looper.prepare();
				try {
					// Sends the logged-in user's access token, the current search text, a page
					// size of 16 and the current pageIndex. These values are read when the thread
					// runs, not when the click happened.
					HttpManager.getDataCenter().searchWeibo(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							searchHandler.post(new Runnable() {
								public void run() {
									if (parserWeiboResult(jsonStr, isUpdate)) {
										if (isUpdate) {
											searchHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
										} else {
											// 获取微博成功
											searchHandler.sendEmptyMessage(CONTENT_SUCCESS);
										}
									} else {
										searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// A failed request gets the same generic connection-error toast as a
							// parse failure; errorCode and the body are not used.
							searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),
							mSearchEt.getText().toString(), 16, pageIndex);
				} catch (Exception e) {
					// Any exception while building or sending the request, such as no logged-in
					// user, ends the dialog through the error message.
					e.printStackTrace();
					searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * 解析微博请求
	 */
	private boolean parserWeiboResult(String jsonStr, boolean isUpdate) {
		// Reads {"code":..., "result":{...}}. It returns false only on a JSONException. A code
		// other than 200, or a missing "result", returns true and leaves the lists unchanged, so
		// the adapter is still attached.
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					JSONObject jsonRes = result.getJSONObject("result");
					// A first page replaces all previous results. A next page keeps them and
					// appends.
					if (!isUpdate) {
						clearMem();
					}
					// Each key in "result" holds one weibo object except the count entry, so the
					// display order follows the key order of the parsed object.
					for (Iterator<String> iterator = jsonRes.keys(); iterator.hasNext();) {
						String key = iterator.next();
						if (key.equals("seach_weibo_num")) {
							continue;
						}
						// Each weibo's numeric fields default to 0 and its text fields to empty
						// strings when they are absent, because only opt getters are used.
						JSONObject jsonWeibo = (JSONObject) jsonRes.get(key);
						Weibo weibo = new Weibo();
						weibo.setCreateTime(jsonWeibo.optString("created_at"));
						weibo.setId(jsonWeibo.optInt("weibo_id"));
						weibo.setText(jsonWeibo.optString("text"));
						weibo.setThumburl(jsonWeibo.optString("thumburl"));
						weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
						weibo.setFrom(jsonWeibo.optInt("weibo_from"));
						// A repost carries the original post under "tr_weibo", which is stored as
						// a Transfer with its own text, time and author.
						if (jsonWeibo.has("tr_weibo")) {
							JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
							Transfer tran = new Transfer();
							tran.setText(tranObj.optString("text"));
							tran.setTime(tranObj.optString("created_at"));
							tran.setUname(tranObj.optString("uname"));
							tran.setUid(tranObj.optInt("uid"));
							weibo.setTran(tran);
						}

						User user = new User();
						// Unlike the other fields, "user" is required. If it is missing, a
						// JSONException makes the whole parse return false, and weibos added
						// before it stay in the list.
						JSONObject jsonUser = jsonWeibo.getJSONObject("user");
						user.setUid(jsonUser.optInt("uid"));
						user.setUserName(jsonUser.optString("uname"));
						user.setPicUrl(jsonUser.optString("middle_pic"));
						weibo.setUser(user);
						weibos.add(weibo);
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
	 * 获取股票数据列表
	 */
	private void getStock(final boolean isUpdate) {
		// Same request flow as getWeibo, but it calls searchStock and parses with
		// parserStockResult.
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().searchStock(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							searchHandler.post(new Runnable() {
								public void run() {
									if (parserStockResult(jsonStr, isUpdate)) {
										if (isUpdate) {
											searchHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
										} else {
											searchHandler.sendEmptyMessage(CONTENT_SUCCESS);
										}
									} else {
										searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),
							mSearchEt.getText().toString(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * 解析股票字符串
	 */
	private boolean parserStockResult(String jsonStr, boolean isUpdate) {
		try {
			JSONObject result = new JSONObject(jsonStr);
			// Same envelope rules as parserWeiboResult: a non-200 code or a missing "result"
			// returns true with no change.
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					JSONObject jsonRes = result.getJSONObject("result");
					if (!isUpdate) {
						clearMem();
					}
					for (Iterator<String> iterator = jsonRes.keys(); iterator.hasNext();) {
						String key = iterator.next();
						// Skips the count entry. Every other key is read as one stock object, with
						// numeric fields defaulting to 0.
						if (key.equals("seach_stock_num")) {
							continue;
						}
						JSONObject jsonStock = (JSONObject) jsonRes.get(key);
						Stock stock = new Stock();
						stock.setUname(jsonStock.optString("uname"));
						stock.setDomain(jsonStock.optString("domain"));
						stock.setWeibo_num(jsonStock.optInt("weibo_num"));
						stock.setFollowing(jsonStock.optInt("following"));
						stock.setMiddle_pic(jsonStock.optString("middle_pic"));
						stock.setUid(jsonStock.optInt("uid"));
						stock.setIs_following(jsonStock.optInt("is_following"));

						stocks.add(stock);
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
	 * 获取用户列表数据
	 */
	private void getUser(final boolean isUpdate) {
		// Same request flow as getWeibo, but it calls searchUser and parses with parserUserResult.
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().searchUser(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							searchHandler.post(new Runnable() {
								public void run() {
									if (parserUserResult(jsonStr, isUpdate)) {
										if (isUpdate) {
											searchHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
										} else {
											searchHandler.sendEmptyMessage(CONTENT_SUCCESS);
										}
									} else {
										searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),
							mSearchEt.getText().toString(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * 解析用户字符串
	 */
	private boolean parserUserResult(String jsonStr, boolean isUpdate) {
		// Builds User rows for the user search, following the same envelope and clearing rules as
		// the other parsers.
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					JSONObject jsonRes = result.getJSONObject("result");
					if (!isUpdate) {
						clearMem();
					}
					for (Iterator<String> iterator = jsonRes.keys(); iterator.hasNext();) {
						String key = iterator.next();
						if (key.equals("seach_user_num")) {
							continue;
						}
						JSONObject jsonUser = (JSONObject) jsonRes.get(key);
						User user = new User();
						user.setUserName(jsonUser.optString("uname"));
						// Province and city ids default to 0 when absent and are turned into area
						// objects with CommonUtils.getAreaById. The adapters later read getTitle()
						// from them.
						user.setProvince(CommonUtils.getAreaById(mContext,
								jsonUser.optInt("province", 0)));
						user.setCity(CommonUtils.getAreaById(mContext,
								jsonUser.optInt("city", 0)));
						user.setFollowing(jsonUser.optInt("following"));
						user.setFollower(jsonUser.optInt("follower"));
						user.setIs_following(jsonUser.optInt("is_following"));
						user.setPicUrl(jsonUser.optString("middle_pic"));
						user.setUid(jsonUser.optInt("uid"));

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
	 * 获取标签数据列表
	 */
	private void getTag(final boolean isUpdate) {
		// Same request flow as getWeibo, but it calls searchTag and parses with parserTagResult.
		Resources resources = mContext.getResources();
		String dailogTitle;
		if (isUpdate) {
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		} else {
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().searchTag(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(final String jsonStr) {
							// parsed on the UI thread, where the list view reads the lists
							searchHandler.post(new Runnable() {
								public void run() {
									if (parserTagResult(jsonStr, isUpdate)) {
										if (isUpdate) {
											searchHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
										} else {
											searchHandler.sendEmptyMessage(CONTENT_SUCCESS);
										}
									} else {
										searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}
							});
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),
							mSearchEt.getText().toString(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * 解析标签字符串
	 */
	private boolean parserTagResult(String jsonStr, boolean isUpdate) {
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					JSONObject jsonRes = result.getJSONObject("result");
					if (!isUpdate) {
						clearMem();
					}
					for (Iterator<String> iterator = jsonRes.keys(); iterator.hasNext();) {
						String key = iterator.next();
						// Tag replies can carry both a tag count and a user count entry; neither
						// is a row, so both are skipped.
						if (key.equals("seach_tag_num")||key.equals("seach_user_num")){
							continue;
						}
						JSONObject jsonUser = (JSONObject) jsonRes.get(key);
						User user = new User();
						user.setUserName(jsonUser.optString("uname"));
						user.setProvince(CommonUtils.getAreaById(mContext,
								jsonUser.optInt("province", 0)));
						user.setCity(CommonUtils.getAreaById(mContext,
								jsonUser.optInt("city", 0)));
						user.setFollowing(jsonUser.optInt("following"));
						user.setFollower(jsonUser.optInt("follower"));
						user.setIs_following(jsonUser.optInt("is_following"));
						user.setPicUrl(jsonUser.optString("middle_pic"));
						user.setUid(jsonUser.optInt("uid"));
						// Same fields as a user row plus the user's tags string, which TagAdapter
						// shows.
						user.setTags(jsonUser.optString("user_tags"));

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
	 * Built while the activity is constructed, so its messages and posted runnables run on the UI
	 * thread. The request threads report through it and never touch views directly.
	 */
	Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case CONTENT_UPDATE_SUCCESS:
					// Attaching the adapter again redraws the appended rows. setSelection then
					// scrolls to the row saved by the "more" click, one above the old last row.
					mResultLv.setAdapter(adapter);
					mResultLv.setSelection(position);
					mLoadingDialog.dismiss();
					break;
				case CONTENT_SUCCESS:
					// A first page is shown from the top, and the keyboard is hidden so the
					// results are visible.
					mResultLv.setAdapter(adapter);
					mLoadingDialog.dismiss();

					mInputMethodManager.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
					break;
				case MSG_CONNECT_ERROR:
					// Used for request failures, parse failures and exceptions alike, so the user
					// sees one generic connection-error toast.
					mLoadingDialog.dismiss();
					mInputMethodManager.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
					Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
					break;
				// After a follow, the button shows the cancel label and style. doFollowAct later
				// reads that label to send an unfollow on the next click.
				case WHAT_FOLLOW_SUCCESS:
					mLoadingDialog.dismiss();
					Button mFollowBtn1 = (Button) msg.obj;
					mFollowBtn1.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
					mFollowBtn1.setText(R.string.btn_not_following);
					break;
				case WHAT_UNFOLLOW_SUCCESS:
					mLoadingDialog.dismiss();
					Button mFollowBtn = (Button) msg.obj;
					mFollowBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
					mFollowBtn.setText(R.string.btn_following);
					break;
				// msg.obj here is the localized failure text chosen by following or notFollowing.
				case WHAT_FOLLOW_FAIL:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Switching type empties all result lists and re-attaches the current adapter, so the list
	 * clears at once. The new type takes effect on the next search click.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.rg_search_type_weibo:
				searchType = SearchType.WEIBO;
				clearMem();
				mResultLv.setAdapter(adapter);
				break;
			case R.id.rg_search_type_stock:
				clearMem();
				mResultLv.setAdapter(adapter);
				searchType = SearchType.STOCK;
				break;
			case R.id.rg_search_type_tag:
				clearMem();
				mResultLv.setAdapter(adapter);
				searchType = SearchType.TAG;
				break;
			case R.id.rg_search_type_user:
				clearMem();
				mResultLv.setAdapter(adapter);
				searchType = SearchType.USER;
				break;

			default:
				break;
		}

	}

	/**
	 * 显示更多按钮
	 */
	private void setMoreView(final int lastPosition, LinearLayout itemLt) {
		// Shows the "more" layout inside a row view that the user, stock and tag adapters pass in,
		// and gives it a click handler. The click saves the scroll target, moves to the next page
		// and calls the fetch for the current type with isUpdate true, so the results are
		// appended.
		LinearLayout mWeiboMoreLt = (LinearLayout) itemLt.findViewById(R.id.lt_home_weibo_more);
		mWeiboMoreLt.setVisibility(View.VISIBLE);
		mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: after two pages of 16 users, the last row is 31, so position becomes 30
				// and pageIndex becomes 3.
				SearchGroupActivity.this.position = lastPosition-1;
				pageIndex += 1;
				switch (searchType) {
					case WEIBO:
						break;
					case USER:
						getUser(true);
						break;
					case STOCK:
						getStock(true);
						break;
					case TAG:
						getTag(true);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Row adapter for user search results. It reads the activity's users list directly, so it sees
	 * parser changes once searchHandler re-attaches it.
	 */
	private class UserAdapter extends BaseAdapter {

		private Context mContext;
		private List<User> users;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

		public UserAdapter(Context context, List<User> _users) {
			mContext = context;
			users = _users;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, so the more-row visibility and the listeners set
			// below apply only to this row.
			LinearLayout mUserLt = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.search_user_item, null);
			final User user = users.get(position);
			TextView mUserNameTv = (TextView) mUserLt.findViewById(R.id.tv_user_name);
			TextView mProvinceTv = (TextView) mUserLt.findViewById(R.id.tv_user_province);
			TextView mCityTv = (TextView) mUserLt.findViewById(R.id.tv_user_city);
			TextView mFollowerTv = (TextView) mUserLt.findViewById(R.id.tv_foller_num);
			TextView mFollowingNumTv = (TextView) mUserLt.findViewById(R.id.tv_following_num);
			ImageView mPortraitIv = (ImageView) mUserLt.findViewById(R.id.iv_user_portrait);
			Button mIsAttentionBtn = (Button) mUserLt.findViewById(R.id.btn_is_attention);

			mUserNameTv.setText(user.getUserName());
			// Depends on the parser having set both area objects; getTitle() is called on them
			// directly.
			mProvinceTv.setText(user.getProvince().getTitle());
			mCityTv.setText(user.getCity().getTitle());
			mFollowerTv.setText(getString(R.string.search__follow, user.getFollower()));
			mFollowingNumTv.setText(getString(R.string.search__following, user.getFollowing()));

			asyncImageLoader.loadPortrait(mPortraitIv, user.getPicUrl());
			mPortraitIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
					intent.putExtra("user_id", user.getUid());
					intent.putExtra("user_name", user.getUserName());
					FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
				}
			});

			// An is_following value of 1 means the logged-in user already follows this user, so
			// the button offers cancel. Any other value offers follow.
			if (user.getIs_following() == 1) {
				mIsAttentionBtn.setText(R.string.btn_not_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
			} else {
				mIsAttentionBtn.setText(R.string.btn_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
			}

			// The tag holds the row index, which setAttentionState uses to write the changed model
			// back into the list.
			mIsAttentionBtn.setTag(position);
			mIsAttentionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Following yourself is refused with a toast before any request is sent.
					if (getLoginUser().getUid() == user.getUid()) {
						Toast.makeText(mContext, getString(R.string.toast_tip_attention),
								Toast.LENGTH_SHORT).show();
					} else {
						Button mFollowBtn = (Button) v;
						doFollowAct(mFollowBtn, user, user.getUid());
					}
				}
			});

			// The "more" row appears only on the last row when at least one full page of 16 is
			// loaded. Example: 21 rows after a short second page still show it on row 20, while a
			// first page of 10 never does.
			if(position == getCount()-1&&getCount()>=16){
				setMoreView(position, mUserLt);
			}
			
			return mUserLt;
		}
	}

	/**
	 * 执行关注或取消关注
	 */
	private void doFollowAct(Button mFollowBtn, Object followObj, int id) {
		// The current action is chosen from the button's label. If it shows the cancel text, the
		// target is followed now and gets unfollowed; otherwise it gets followed. The label is
		// therefore the state that drives the next request.
		String isFollowing = getString(R.string.btn_not_following);
		if (isFollowing.equals(mFollowBtn.getText())) {
			notFollowing(followObj, mFollowBtn, id);
		} else {
			following(followObj, mFollowBtn, id);
		}
	}

	/**
	 * 取消关注操作
	 */
	private void notFollowing(final Object followObj, final Button follerBtn, final int id) {
		// Shows a cancelable progress dialog and sends the unfollow on its own looper thread, the
		// same way the search requests do. Results go to searchHandler as WHAT_UNFOLLOW_SUCCESS
		// with the button, or WHAT_FOLLOW_FAIL with the text.
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {

				Looper.prepare();
				try {
					HttpManager.getDataCenter().unFollowUser(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.getInt("code") == 200) {
									if (result.has("result")) {
										JSONObject jsonRes = result.getJSONObject("result");
										String retCheck = jsonRes.optString("unfollow");
										// The local state and the button change only when the
										// server answers "ok"; any other answer is a failure.
										if ("ok".equals(retCheck)) {
											// Sets the row model to not-followed before the button
											// is restyled, so a row rebuilt later shows the same
											// state.
											setAttentionState(follerBtn, followObj, true);
											searchHandler.sendMessage(searchHandler.obtainMessage(
													WHAT_UNFOLLOW_SUCCESS, follerBtn));
											return;
										}
									}
								}
								// Reached when the code is not 200, "result" is missing, or the
								// answer is not "ok".
								searchHandler.sendMessage(searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
										getString(R.string.unfollowing_fail)));
							} catch (JSONException e) {

								Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
										getString(R.string.unfollowing_fail));
								searchHandler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
									getString(R.string.unfollowing_fail));
							searchHandler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), id);
				} catch (Exception e) {
					Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
							getString(R.string.unfollowing_fail));
					searchHandler.sendMessage(msg);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 关注某人操作
	 */
	private void following(final Object followObj, final Button follerBtn, final int id) {
		// Mirror of notFollowing: it calls followUser, expects "ok" under "follow", and reports
		// WHAT_FOLLOW_SUCCESS or the following-failure text.
		Resources resources = mContext.getResources();
		mLoadingDialog = ProgressDialog.show(mContext, null,
				resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().followUser(new IDataCenter.IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.getInt("code") == 200) {
									if (result.has("result")) {
										JSONObject jsonRes = result.getJSONObject("result");
										String retCheck = jsonRes.optString("follow");
										if ("ok".equals(retCheck)) {
											// false means the target is now followed, so the
											// model's is_following becomes 1.
											setAttentionState(follerBtn, followObj, false);
											searchHandler.sendMessage(searchHandler.obtainMessage(
													WHAT_FOLLOW_SUCCESS, follerBtn));
											return;
										}
									}
								}
								Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
										getString(R.string.following_fail));
								searchHandler.sendMessage(msg);
							} catch (JSONException e) {
								Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
										getString(R.string.following_fail));
								searchHandler.sendMessage(msg);
								e.printStackTrace();
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
									getString(R.string.following_fail));
							searchHandler.sendMessage(msg);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), id);
				} catch (Exception e) {
					Message msg = searchHandler.obtainMessage(WHAT_FOLLOW_FAIL,
							getString(R.string.following_fail));
					searchHandler.sendMessage(msg);
					e.printStackTrace();
				}

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Writes the follow flag into the row model and stores it back at the index in the button's
	 * tag. isAttention true means an unfollow just succeeded, so the flag becomes 0; false means a
	 * follow succeeded, so it becomes 1.
	 */
	private void setAttentionState(Button follerBtn, Object followObj, boolean isAttention) {
		switch (searchType) {
			case STOCK:
				Stock stock = (Stock) followObj;
				if (isAttention) {
					stock.setIs_following(0);
				} else {
					stock.setIs_following(1);
				}
				// Example: a follow click on row 3 of stock results sets that stock's flag to 1
				// and calls stocks.set(3, stock).
				stocks.set((Integer) follerBtn.getTag(), stock);
				break;

			default:
				// Every type other than STOCK, including USER and TAG, treats the object as a User
				// and updates the shared users list.
				User user = (User) followObj;
				if (isAttention) {
					user.setIs_following(0);
				} else {
					user.setIs_following(1);
				}
				users.set((Integer) follerBtn.getTag(), user);
				break;
		}
	}

	/**
	 * Row adapter for stock results, reading the activity's stocks list. A stock row follows the
	 * same portrait, follow-button and "more" rules as a user row, using the stock's uid.
	 */
	private class StockAdapter extends BaseAdapter {

		private Context mContext;
		private List<Stock> stocks;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

		public StockAdapter(Context context, List<Stock> _stocks) {
			mContext = context;
			stocks = _stocks;
		}

		@Override
		public int getCount() {
			return stocks.size();
		}

		@Override
		public Object getItem(int position) {
			return stocks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout mStockLt = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.search_stock_item, null);
			final Stock stock = stocks.get(position);
			TextView mStockNameTv = (TextView) mStockLt.findViewById(R.id.tv_stock_name);
			TextView mStockDomainTv = (TextView) mStockLt.findViewById(R.id.tv_stock_domain);
			TextView mStockFollerTv = (TextView) mStockLt.findViewById(R.id.tv_foller_num);
			TextView mStockWeiboTv = (TextView) mStockLt.findViewById(R.id.tv_weibo_num);
			ImageView mPortraitIv = (ImageView) mStockLt.findViewById(R.id.iv_stock_portrait);
			Button mIsAttentionBtn = (Button) mStockLt.findViewById(R.id.btn_is_attention);

			mStockNameTv.setText(stock.getUname());
			mStockDomainTv.setText(getString(R.string.search_stock_domain, stock.getDomain()));
			// The follower line is filled from the stock's "following" count.
			mStockFollerTv.setText(getString(R.string.search__follow, stock.getFollowing()));
			mStockWeiboTv.setText(getString(R.string.search_stock_weibo, stock.getWeibo_num()));
			asyncImageLoader.loadPortrait(mPortraitIv, stock.getMiddle_pic());
			mPortraitIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
					intent.putExtra("user_id", stock.getUid());
					intent.putExtra("user_name", stock.getUname());
					FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
				}
			});

			if (stock.getIs_following() == 1) {
				mIsAttentionBtn.setText(R.string.btn_not_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
			} else {
				mIsAttentionBtn.setText(R.string.btn_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
			}

			mIsAttentionBtn.setTag(position);
			mIsAttentionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Follow clicks on a stock go through the same doFollowAct path as users,
					// passing the Stock object so setAttentionState updates the stocks list.
					if (getLoginUser().getUid() == stock.getUid()) {
						Toast.makeText(mContext, getString(R.string.toast_tip_attention),
								Toast.LENGTH_SHORT).show();
					} else {
						Button mFollowBtn = (Button) v;
						doFollowAct(mFollowBtn, stock, stock.getUid());
					}
				}
			});

			// Same more-row rule as UserAdapter: last row, and at least 16 rows loaded.
			if(position == getCount()-1&&getCount()>=16){
				setMoreView(position, mStockLt);
			}
			return mStockLt;
		}
	}

	/**
	 * Row adapter for tag results. It reads the same users list as UserAdapter but inflates the
	 * tag layout and adds the user's tags line.
	 */
	private class TagAdapter extends BaseAdapter {

		private Context mContext;
		private List<User> users;
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

		public TagAdapter(Context context, List<User> _users) {
			mContext = context;
			users = _users;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout mTagLt = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.search_tag_item, null);
			final User user = users.get(position);
			TextView mUserNameTv = (TextView) mTagLt.findViewById(R.id.tv_user_name);
			TextView mProvinceTv = (TextView) mTagLt.findViewById(R.id.tv_user_province);
			TextView mCityTv = (TextView) mTagLt.findViewById(R.id.tv_user_city);
			TextView mFollowerTv = (TextView) mTagLt.findViewById(R.id.tv_foller_num);
			TextView mFollowingNumTv = (TextView) mTagLt.findViewById(R.id.tv_following_num);
			TextView mTagTv = (TextView) mTagLt.findViewById(R.id.tv_tag_name);
			ImageView mPortraitIv = (ImageView) mTagLt.findViewById(R.id.iv_user_portrait);
			Button mIsAttentionBtn = (Button) mTagLt.findViewById(R.id.btn_is_attention);

			mUserNameTv.setText(user.getUserName());
			mProvinceTv.setText(user.getProvince().getTitle());
			mCityTv.setText(user.getCity().getTitle());
			mFollowerTv.setText(getString(R.string.search__follow, user.getFollower()));
			mFollowingNumTv.setText(getString(R.string.search__following, user.getFollowing()));
			// Shows the tags string exactly as parserTagResult stored it from "user_tags".
			mTagTv.setText(user.getTags());

			asyncImageLoader.loadPortrait(mPortraitIv, user.getPicUrl());
			mPortraitIv.setOnClickListener(new View.OnClickListener() {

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
				mIsAttentionBtn.setText(R.string.btn_following);
				mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
			}

			mIsAttentionBtn.setTag(position);
			mIsAttentionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getLoginUser().getUid() == user.getUid()) {
						Toast.makeText(mContext, getString(R.string.toast_tip_attention),
								Toast.LENGTH_SHORT).show();
					} else {
						Button mFollowBtn = (Button) v;
						doFollowAct(mFollowBtn, user, user.getUid());
					}
				}
			});

			if(position == getCount()-1&&getCount()>=16){
				setMoreView(position, mTagLt);
			}
			
			return mTagLt;
		}
	}

	/**
	 * Empties all three result lists. Because the adapters hold these same list objects, any
	 * attached adapter shows no rows after the next redraw.
	 */
	private void clearMem() {
		weibos.clear();
		users.clear();
		stocks.clear();
	}

}
