/*
 * Shows the current user's message screen in three header tabs: weibos that mention the user,
 * comments (with received and sent sub-tabs) and a message list. Each tab action restyles the
 * shared frame header, sets curTypeBtn and starts a load. The at and comment loads run on a worker
 * thread, parse the JSON into weibos or comments, and post a code to msgHandler. On the UI thread,
 * msgHandler binds the list to an adapter over a copy of that data and dismisses the loading
 * dialog. Adapter footers drive paging by bumping pageIndex and saving position, and the
 * "mem_msg_label" entry in getMemMap records the comment or message tab before a detail screen
 * opens so that onStart can reopen it.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.CommentAdapter;
import com.lt.econimics.adapter.MessageAdapter;
import com.lt.econimics.adapter.WeiboAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.Comment;
import com.lt.econimics.model.Mesage;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.CompareComment;
import com.lt.econimics.utils.CompareMsgs;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item clicks and the comment sub-tab buttons are handled by the activity itself; the three header
 * tabs get their own listeners in initFrameHead.
 */
public class MessageActivity extends BaseActivity implements OnClickListener, OnItemClickListener{
	
	/**
	 * Codes posted to msgHandler: an appended page, a fresh load, or a failed request or parse.
	 */
	private static final int CONTENT_UPDATE_SUCCESS = 2, CONTENT_SUCCESS = 3, MSG_CONNECT_ERROR = 6;
	private Context mContext;
	private LinearLayout mCommentLt;
	/**
	 * Replaced by each load; the handler dismisses whichever dialog was shown last.
	 */
	private ProgressDialog mLoadingDialog;

	/**
	 * Wraps shownWeibos, not weibos, for its whole life; the handler only refills that list and
	 * reattaches this same instance.
	 */
	private WeiboAdapter adapter;
	private PullToRefreshListView mResultLv;
	/**
	 * curCommentType is the comment sub-tab in use and curTypeBtn the header tab in use; both hold
	 * button references that the rest of the class compares against.
	 */
	private Button mCommentRecBtn, mCommentSendBtn, curCommentType, 
				   mAtBtn, mCommentBtn, mEmailBtn, curTypeBtn;
	private CommentAdapter commentAdapter; 
	private MessageAdapter msgAdapter;

	/**
	 * Filled by parserWeiboResult on a worker thread and never handed to an adapter directly.
	 */
	private List<Weibo> weibos = new ArrayList<Weibo>();
	// the @ rows shown: the handler copies weibos here on the UI thread once a load has parsed
	private List<Weibo> shownWeibos = new ArrayList<Weibo>();
	/**
	 * Shared by both comment sub-tabs and written on the worker thread; adapters only get copies
	 * of it.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Written by parserMsgResult; the handler gives each new adapter its own copy.
	 */
	private List<Mesage> msgs = new ArrayList<Mesage>();
	/**
	 * pageIndex is the 1-based page sent with the at and comment requests; position is the row the
	 * handler scrolls to after an appended page.
	 */
	private int pageIndex = 1, position;
	
	Button mHeadLeftBtn, mHeadRightBtn;
	
	/**
	 * The handler is created with the activity on the main thread, so its messages run there; the
	 * worker threads reach the views only through it.
	 */
	Handler msgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CONTENT_UPDATE_SUCCESS:
				// Appended pages come only from the at and comment loaders, so anything other than
				// comments is treated as the at tab here.
				if(mCommentBtn.equals(curTypeBtn)){
					commentAdapter = getCommentAdapter();
					mResultLv.setAdapter(commentAdapter);
				}else{
					shownWeibos.clear();
					shownWeibos.addAll(weibos);
					mResultLv.setAdapter(adapter);
				}
				// Setting a new adapter resets the scroll, so this moves to the row saved by the
				// footer click; after a footer at lastPosition 16, position is 15.
				mResultLv.setSelection(position);
				mLoadingDialog.dismiss();
				break;
			case CONTENT_SUCCESS:
				if(mCommentBtn.equals(curTypeBtn)){
					commentAdapter = getCommentAdapter();
					mResultLv.setAdapter(commentAdapter);
				}else if(mEmailBtn.equals(curTypeBtn)){
					// A fresh copy keeps later changes to msgs out of the rows being shown.
					msgAdapter = new MessageAdapter(mContext, new ArrayList<Mesage>(msgs));
					mResultLv.setAdapter(msgAdapter);
				}else{
					shownWeibos.clear();
					shownWeibos.addAll(weibos);
					mResultLv.setAdapter(adapter);
				}
				mLoadingDialog.dismiss();
				break;
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				// The same toast covers request failures and responses that failed to parse.
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		mContext = this;
		mResultLv = (PullToRefreshListView)findViewById(R.id.lv_msg_weibo);
		mCommentLt = (LinearLayout) findViewById(R.id.lt_weibo_detail_comment);
		mCommentRecBtn = (Button) findViewById(R.id.btn_weibo_detail_receive);
		mCommentSendBtn = (Button) findViewById(R.id.btn_weibo_detail_send);
		// This footer loads the next at page only while the at tab, or no tab, is current.
		adapter = new WeiboAdapter(mContext, shownWeibos, new AdapterCallBack() {
			
			@Override
			public void setMoreView(final int lastPosition, View convertView) {
				LinearLayout mWeiboMoreLt = 
						(LinearLayout)convertView.findViewById(R.id.lt_home_weibo_more);
				mWeiboMoreLt.setVisibility(View.VISIBLE);
				mWeiboMoreLt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Saved so the handler can scroll back to the row above the old footer
						// once the next page is appended.
						position = lastPosition - 1;
						pageIndex += 1;
						if(null == curTypeBtn  || curTypeBtn.equals(mAtBtn)){
							getAtWeibo(true);
						}
					}
				});
			}
		});
		// Both initial adapters wrap whatever the lists hold now; the first completed load binds
		// its own adapter in their place.
		commentAdapter = getCommentAdapter();
		msgAdapter = new MessageAdapter(mContext, msgs);
		// The list starts on the at adapter, matching the tab onStart opens when nothing else is
		// recorded.
		mResultLv.setAdapter(adapter);
		mResultLv.setOnItemClickListener(this);
		mCommentRecBtn.setOnClickListener(this);
		mCommentSendBtn.setOnClickListener(this);
	}
	
	/**
	 * A fresh adapter is built on each comment sub-tab switch and each comment load. It holds a
	 * copy of the comments list, and its footer pages whichever sub-tab curCommentType names; null
	 * counts as received.
	 */
	private CommentAdapter getCommentAdapter(){
		return new CommentAdapter(mContext, new ArrayList<Comment>(comments), new AdapterCallBack() {
			
			@Override
			public void setMoreView(final int lastPosition, View convertView) {
				LinearLayout mWeiboMoreLt = 
						(LinearLayout)convertView.findViewById(R.id.lt_home_weibo_more);
				mWeiboMoreLt.setVisibility(View.VISIBLE);
				mWeiboMoreLt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						position = lastPosition - 1;
						pageIndex += 1;
						if(null == curCommentType || curCommentType.equals(mCommentRecBtn)){
							getCommentWeibo(true);
						}else{
							getCommentSendWeibo(true);
						}
					}
				});
			}
		});
	}
	
    @Override
    protected void onStart() {
		// Runs on every start, so returning to the screen reloads the current tab from its first
		// page. Tabs are compared by reference; with no tab yet, a missing label opens the at tab,
		// 2 opens comments and 1 opens messages.
		if((curTypeBtn == mAtBtn) || 
				(null == curTypeBtn && getMemMap().get("mem_msg_label") == null)){
			atBtnAction();
		}else if((curTypeBtn == mCommentBtn) || 
				Integer.valueOf(2).equals(getMemMap().get("mem_msg_label"))){
			// commentBtnAction resets the sub-tab to received even when the detail screen was
			// opened from the sent sub-tab.
			commentBtnAction();
		}else if((curTypeBtn == mEmailBtn) || 
				Integer.valueOf(1).equals(getMemMap().get("mem_msg_label"))){
			emailBtnAction();
		}
		// The label is consumed here so a later start falls back to curTypeBtn; the actions above
		// may have just stored it again, and this still removes it.
		if(getMemMap().containsKey("mem_msg_label")){
			getMemMap().remove("mem_msg_label");
		}
		super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onClick(View v) {
		// Both sub-tabs share comments and restart paging; the adapter built here shows the old
		// rows until the handler swaps in one built from the new load.
		if(v.equals(mCommentRecBtn)){
			curCommentType = mCommentRecBtn;
			setBtnStyle(mCommentRecBtn, mCommentSendBtn);
			commentAdapter = getCommentAdapter();
			getCommentWeibo(false);
		}else if(v.equals(mCommentSendBtn)){
			curCommentType = mCommentSendBtn;
			setBtnStyle(mCommentSendBtn, mCommentRecBtn);
			commentAdapter = getCommentAdapter();
			getCommentSendWeibo(false);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position parameter shadows the field of the same name; each branch reads its item
		// from the adapter field for the current tab.
		if(mAtBtn.equals(curTypeBtn)){
			Intent intent = new Intent(mContext, WeiboDetailActivity.class);
			intent.putExtra("weibo", (Weibo)adapter.getItem(position));
			FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
		}else if(mCommentBtn.equals(curTypeBtn)){
			// Recording the tab lets onStart reopen comments when the detail screen returns; the
			// at tab needs no label because curTypeBtn still names it.
			getMemMap().put("mem_msg_label", 2);
			Intent intent = new Intent(mContext, WeiboDetailActivity.class);
			intent.putExtra("weibo", 
					commToWeibo((Comment)commentAdapter.getItem(position)));
			FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
		}else if(mEmailBtn.equals(curTypeBtn)){
			getMemMap().put("mem_msg_label", 1);
			Intent intent = new Intent(mContext, MsgListActivity.class);
			intent.putExtra("message", 
					(Mesage)msgAdapter.getItem(position));
			FrameActivity.startActInFrame(intent, "MsgListActivity");
		}
	}
	
	/**
	 * Highlights the chosen comment sub-tab and gives the other one the plain colours.
	 */
	private void setBtnStyle(Button orderBtn, Button unSelectedBtn){
		orderBtn.setBackgroundColor(getResources().getColor(R.color.lblue));
		orderBtn.setTextColor(getResources().getColor(R.color.mwhite));
		unSelectedBtn.setBackgroundColor(getResources().getColor(R.color.mwhite));
		unSelectedBtn.setTextColor(getResources().getColor(R.color.zblue));
	}
	
	/**
	 * Builds only what WeiboDetailActivity gets from here: the commenter's id and picture, the
	 * weibo id, and one span joining the comment, a coloured @ mention and the replied text.
	 */
	private Weibo commToWeibo(Comment cmt){
		Weibo weibo = new Weibo();
		User user = new User();
		user.setPicUrl(cmt.getPicUrl());
		user.setUid(cmt.getCommentUserId());
		//获取、发出的回复所属类别：自己的微博，或者他人的微博
		if(mCommentSendBtn.equals(curCommentType)){
			user.setUserName(cmt.getUname());
		}else{
			user.setUserName(cmt.getCommentUname());
		}
		String atStr = " @" + cmt.getUname() + " ";
		// Span offsets come from the raw string lengths: content "Nice" (4) and uname "Li" give
		// atStr " @Li " (5), so the colour covers characters 4 to 9.
		int conLength = cmt.getContent().length();
		SpannableString replySp = 
				SpannableTool.txtToImg(cmt.getContent() + atStr + 
									   cmt.getReplyContent(), mContext);
		replySp.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.zblue)), 
						conLength, conLength + atStr.length(), 
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		weibo.setmContentSpn(replySp);
		weibo.setId(cmt.getWeiboId());
		weibo.setUser(user);
		return weibo;
	}
	
	/**
	 * The header views come from FrameActivity, so this wires them for this screen: the left
	 * button and title are hidden, the three tabs shown, and the right button made the refresh
	 * action.
	 */
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		mHeadLeftBtn = (Button)mHeadRt.findViewById(R.id.btn_head_left);
		mHeadRightBtn = (Button)mHeadRt.findViewById(R.id.btn_head_right);
		TextView mHeadTitleTv = (TextView)mHeadRt.findViewById(R.id.tv_head_title);
		LinearLayout mHeadMsgNavLt = (LinearLayout)mHeadRt.findViewById(R.id.lt_head_msg_nav);
		mAtBtn = (Button)mHeadRt.findViewById(R.id.btn_head_msg_at);
		mCommentBtn = (Button)mHeadRt.findViewById(R.id.btn_head_msg_comment);
		mEmailBtn = (Button)mHeadRt.findViewById(R.id.btn_head_msg_email);
		mAtBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				atBtnAction();
			}
		});
		mCommentBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentBtnAction();
			}
		});
		mEmailBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailBtnAction();
			}
		});
		mHeadLeftBtn.setVisibility(View.INVISIBLE);
		mHeadTitleTv.setVisibility(View.INVISIBLE);
		mHeadMsgNavLt.setVisibility(View.VISIBLE);
		setFreshAct(mHeadRightBtn);
	}
	/**
	 * Turns a header button into the refresh action for the current tab.
	 */
	private void setFreshAct(Button actBtn){
		actBtn.setVisibility(View.VISIBLE);
		actBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		actBtn.setText("");
		actBtn.setText("");
		actBtn.setOnClickListener(getFreshListener());
	}
	/**
	 * Turns a header button into the action that opens UserListActivity.
	 */
	private void setEditAct(Button actBtn){
		actBtn.setVisibility(View.VISIBLE);
		actBtn.setBackgroundResource(R.drawable.btn_send_msg);
		actBtn.setText("");
		actBtn.setOnClickListener(getEditorListener());
	}
	/**
	 * Refreshing restarts the current tab from its first page. For comments it reloads the
	 * sub-tab shown, received or sent.
	 */
	private OnClickListener getFreshListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEmailBtn.equals(curTypeBtn)){
					getMsgList();
				}else if(mCommentBtn.equals(curTypeBtn)){
					if(mCommentSendBtn.equals(curCommentType)){
						getCommentSendWeibo(false);
					}else{
						getCommentWeibo(false);
					}
				}else{
					getAtWeibo(false);
				}
			}
		};
	}
	private OnClickListener getEditorListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FrameActivity.startActInFrame(new Intent(mContext, UserListActivity.class), 
						"UserListActivity");
			}
		};
	}
	/**
	 * Hides the left button and makes the right one refresh again, undoing the header layout
	 * emailBtnAction sets.
	 */
	private void atBtnAction(){
		mCommentLt.setVisibility(View.GONE);
		mHeadLeftBtn.setVisibility(View.INVISIBLE);
		setFreshAct(mHeadRightBtn);
		setHeadForceBtnStyle(mAtBtn);
		resetHeadBtnStyle(mCommentBtn, mEmailBtn);
		// The at tab always starts at the top of page one.
		position = 0;
		pageIndex = 1;
		getAtWeibo(false);
	}
	
	private void commentBtnAction(){
		//默认收到的评论
		curCommentType = mCommentRecBtn;
		mHeadLeftBtn.setVisibility(View.INVISIBLE);
		setFreshAct(mHeadRightBtn);
		mCommentLt.setVisibility(View.VISIBLE);
		setBtnStyle(mCommentRecBtn, mCommentSendBtn);
		setHeadForceBtnStyle(mCommentBtn);
		resetHeadBtnStyle(mAtBtn, mEmailBtn);
		// Stored here as well as on item click; onStart removes it on its next run.
		getMemMap().put("mem_msg_label", 2);
		position = 0;
		pageIndex = 1;
		getCommentWeibo(false);
	}
	
	/**
	 * Messages are not paged, so pageIndex and position are left alone; the left button becomes
	 * refresh and the right one opens UserListActivity.
	 */
	private void emailBtnAction(){
		mCommentLt.setVisibility(View.GONE);
		setFreshAct(mHeadLeftBtn);
		setEditAct(mHeadRightBtn);
		setHeadForceBtnStyle(mEmailBtn);
		resetHeadBtnStyle(mCommentBtn, mAtBtn);		
		getMemMap().put("mem_msg_label", 1);
		getMsgList();
	}
	
	private void setHeadForceBtnStyle(Button headBtn){
		// curTypeBtn is set only here, so each tab action calls this before starting its load for
		// the handler to pick the right branch.
		curTypeBtn = headBtn;
		headBtn.setBackgroundResource(R.drawable.btn_head_msg_act);
		headBtn.setTextColor(getResources().getColor(R.color.blue));
	}
	
	private void resetHeadBtnStyle(Button...headBtns){
		for(Button mBtn : headBtns){
			// Resource 0 removes the background.
			mBtn.setBackgroundResource(0);
			mBtn.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Loads one page of at weibos; isUpdate appends the next page, otherwise the list restarts at
	 * page one.
	 */
	private void getAtWeibo(final boolean isUpdate){
		Resources resources = mContext.getResources();
		String dailogTitle;
		//更新加载与首次加载使用不同的提示文字
		if(isUpdate){
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		}else{
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
			pageIndex = 1;
		}
		// The dialog is cancelable, so the user can dismiss it even if no handler message arrives.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		new Thread(){
			public void run() {
				// The callback may need a Looper on this worker thread. The request has answered
				// by the time it returns, so Looper.loop runs what is queued, then the thread ends.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getAtWeibo(new IDataCenterEvent() {
						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							// Parsing runs here on the worker thread, and only a message code
							// crosses to the UI thread.
							if(parserWeiboResult(jsonStr, isUpdate)){
								if(isUpdate){
									msgHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
								}else{
									msgHandler.sendEmptyMessage(CONTENT_SUCCESS);
								}
							}else{
								msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}
						
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Returns true whenever the JSON parses without a JSONException, even for a code other than
	 * 200 or an empty result, which leave weibos as it was. A missing user object throws and
	 * returns false, possibly after some rows were added.
	 */
	private boolean parserWeiboResult(String jsonStr, boolean isUpdate){
		boolean success = false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if(result.getInt("code") == 200){
				if(result.has("result")){
					JSONArray jsonWeibos = result.getJSONArray("result");
					// Clearing happens only inside this check, so a fresh load with no entries
					// keeps the previous rows.
					if(jsonWeibos != null && jsonWeibos.length() > 0){
						//切换是清空微博列表
						if(!isUpdate){
							weibos.clear();
						}
						for(int i = 0; i < jsonWeibos.length(); i++){
							JSONObject jsonWeibo = (JSONObject)jsonWeibos.get(i);
							Weibo weibo = new Weibo();
							weibo.setCreateTime(jsonWeibo.optString("created_at"));
							weibo.setId(jsonWeibo.optInt("weibo_id"));
							weibo.setText(jsonWeibo.optString("text"));
							weibo.setThumburl(jsonWeibo.optString("thumburl"));
							weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
							weibo.setFrom(jsonWeibo.optInt("weibo_from"));
							//转发微博
							if(jsonWeibo.has("tr_weibo")){
								JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
								Transfer tran = new Transfer();
								tran.setText(tranObj.optString("text"));
								tran.setTime(tranObj.optString("created_at"));
								tran.setUname(tranObj.optString("uname"));
								tran.setUid(tranObj.optInt("uid"));
								weibo.setTran(tran);
							}
							User user = new User();
							// getJSONObject throws when user is absent, unlike the opt calls,
							// which fall back to an empty string or zero.
							JSONObject jsonUser = jsonWeibo.getJSONObject("user");
							user.setUid(jsonUser.optInt("uid"));
							user.setUserName(jsonUser.optString("uname"));
							user.setPicUrl(jsonUser.optString("middle_pic"));
							weibo.setUser(user);
							weibos.add(weibo);
						}
					}
				}
			}
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	} 
	
	/**
	 * Same flow as getAtWeibo but for received comments; a fresh load clears comments and resets
	 * paging here on the UI thread before the worker starts.
	 */
	private void getCommentWeibo(final boolean isUpdate){
		Resources resources = mContext.getResources();
		String dailogTitle;
		//更新加载与首次加载使用不同的提示文字
		if(isUpdate){
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		}else{
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		//切换是清空评论列表
		if(!isUpdate){
			comments.clear();
			pageIndex = 1;
			position = 0;
		}
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		new Thread(){
			public void run() {
				// Same Looper pattern as getAtWeibo: quitSafely before loop lets queued work run,
				// then the thread ends.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getComment(new IDataCenterEvent() {
						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							if(parserCommentResult(jsonStr, isUpdate)){
								if(isUpdate){
									msgHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
								}else{
									msgHandler.sendEmptyMessage(CONTENT_SUCCESS);
								}
							}else{
								msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}
						
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Sent-comment twin of getCommentWeibo; parserCommentResult reads curCommentType to map the
	 * fields for this sub-tab.
	 */
	private void getCommentSendWeibo(final boolean isUpdate){
		Resources resources = mContext.getResources();
		String dailogTitle;
		//更新加载与首次加载使用不同的提示文字
		if(isUpdate){
			dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
		}else{
			dailogTitle = resources.getString(R.string.home_weibo_loading_title);
		}
		//切换是清空评论列表
		if(!isUpdate){
			comments.clear();
			pageIndex = 1;
			position = 0;
		}
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		new Thread(){
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getCommentByMe(new IDataCenterEvent() {
						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							if(parserCommentResult(jsonStr, isUpdate)){
								if(isUpdate){
									msgHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
								}else{
									msgHandler.sendEmptyMessage(CONTENT_SUCCESS);
								}
							}else{
								msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}
						
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), 16, pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike the other loaders, an exception here also posts the error code, which
					// dismisses the dialog.
					msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Comments arrive as one object keyed per entry, beside the user's own uid, uname and
	 * middle_pic. Success means the same as in parserWeiboResult; nothing is cleared here because
	 * the loaders clear comments before a fresh load.
	 */
	private boolean parserCommentResult(String jsonStr, boolean isUpdate){
		boolean success = false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if(result.getInt("code") == 200){
				if(result.has("result")){
					JSONObject jsonRes = result.getJSONObject("result");
					//当前用户
					int curUserId = jsonRes.getInt("uid");
					/*遍历整个json对象
					 * 格式如下：｛uid:xxx, uname:xxx, middle_pic:xxx,{comment:{},comment:{},...}｝
					 */
					Iterator<String> iterator = jsonRes.keys(); 
					while(iterator.hasNext()){
						String key = iterator.next();
						// These three keys describe the user, not a comment, so they are skipped.
						if(key.equals("uid") || key.equals("uname") ||
								key.equals("middle_pic")){
							continue;
						}
						JSONObject jsonComment = (JSONObject)jsonRes.get(key);
						Comment comment = new Comment();
						comment.setUid(jsonComment.optInt("uid"));
						comment.setWeiboId(jsonComment.optInt("weibo_id"));
						comment.setCommentUserId(jsonComment.optInt("comment_uid"));
						// The mapping follows the sub-tab selected when the response is parsed,
						// not when the request was sent.
						if(mCommentSendBtn.equals(curCommentType)){
							comment.setUname(jsonComment.optString("reply_uname"));
							comment.setCommentUname(jsonComment.optString("reply_uname"));
							comment.setPicUrl(jsonComment.optString("middle_pic"));
							int replyUid = jsonComment.optInt("reply_uid");
							// Sent entries whose reply_uid equals the current user's uid are
							// dropped; with uid 7, an entry whose reply_uid is 7 is skipped.
							if(replyUid == curUserId){
								continue;
							}
							comment.setReplyUserId(replyUid);
						}else{
							// On received, uname is the current user's name taken from the result
							// object itself.
							comment.setUname(jsonRes.optString("uname"));
							comment.setCommentUname(jsonComment.optString("comment_uname"));
							comment.setPicUrl(jsonComment.optString("comment_uface"));
						}
						comment.setContent(jsonComment.optString("content"));
						comment.setReplyContent(jsonComment.optString("reply_content"));
						comment.setCtime(jsonComment.optString("ctime"));
						comments.add(comment);
					}
					// Sorting the whole list after each page means appended rows are ordered
					// together with earlier pages by CompareComment.
					Collections.sort(comments, new CompareComment());
				}
			}
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
		
	/**
	 * Loads the message list in one request; unlike the other loaders it starts no worker thread
	 * and prepares no Looper, and its results still reach the UI through msgHandler.
	 */
	private void getMsgList(){
		String dailogTitle = mContext.getResources().getString(R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		try {
			HttpManager.getDataCenter().getMsgList(new IDataCenterEvent() {
				
				@Override
				public void onDataRequestSucc(String jsonStr) {
					if(parserMsgResult(jsonStr)){
						msgHandler.sendEmptyMessage(CONTENT_SUCCESS);
					}else{
						msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					}
				}
				
				@Override
				public void onDataRequestFail(int errorCode, String jsonStr) {
					msgHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			}, HttpMethod.POST, UserChangeListener.getUser().getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other parsers, success here needs code 200; msgs is replaced only when the array
	 * has entries, then ordered by CompareMsgs(false).
	 */
	private boolean parserMsgResult(String jsonStr){
		boolean success = false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if(result.getInt("code") == 200){
				if(result.has("result")){
					JSONArray jsonMsgs = result.getJSONArray("result");
					if(jsonMsgs != null && jsonMsgs.length() > 0){
						msgs.clear();
						for(int i = 0; i < jsonMsgs.length(); i++){
							Mesage msg = new Mesage();
							JSONObject jsonMsg = (JSONObject)jsonMsgs.get(i);
							msg.setMessage_id(jsonMsg.optInt("message_id"));
							msg.setMessage_num(jsonMsg.optInt("message_num"));
							msg.setMiddle_pic(jsonMsg.optString("middle_pic"));
							msg.setContent(jsonMsg.optString("content"));
							msg.setTitle(jsonMsg.optString("title"));
							msg.setUname(jsonMsg.optString("uname"));
							msg.setUid(jsonMsg.optInt("uid"));
							msg.setCtime(jsonMsg.optString("ctime"));
							msgs.add(msg);
						}
						Collections.sort(msgs, new CompareMsgs(false));
					}
				}
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
}
