/*
 * Shows a paged list of weibo posts from the data center's comment-weibo request, with a search
 * field that opens the group search screen and a header refresh button. Each start or refresh
 * calls getWeibo, which shows a progress dialog and asks for 16 posts on a worker thread. There
 * parserResult fills the static weibos list, and the callback posts a message to weiboHandler,
 * which builds a new adapter from a copy of that list on the main thread. The last row of a full
 * page shows a "more" link that raises pageIndex and appends the next page instead of replacing
 * the list.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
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

public class HotCommentActivity extends BaseActivity implements OnClickListener, OnItemClickListener{
	private PullToRefreshListView mSquareWeiboLv;
	private ProgressDialog mLoadingDialog;
	private Context mContext;
	/**
	 * Static row the list jumps to after a "more" load: the row before the one tapped, e.g. 14
	 * when the 16th row (position 15) is clicked.
	 */
	private static int weiboPosition=0;
	/**
	 * Static; the "more" row raises it, and every fresh load (a later visit, the refresh button)
	 * sets it back to page 1.
	 */
	private static int pageIndex=1;
	/**
	 * Message codes from the loading thread to weiboHandler: 2 after a "more" load, 3 after a
	 * fresh load, 4 on any failure.
	 */
	private static final int HOME_WEIBO_UPDATE_SUCCESS=2,HOME_WEIBO_SUCCESS=3,MSG_CONNECT_ERROR=4;
	private CommentWeiboAdapter weiboAdapter;
	/**
	 * Shared across all instances of this activity; a new instance's adapter shows whatever the
	 * previous one loaded until the next fetch replaces it. Loads parse into it on their worker
	 * thread; the handler then gives the list view a new adapter holding a copy of it.
	 */
	private static final List<Weibo> weibos =new ArrayList<Weibo>();
	private EditText mSearchEt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category);
		mContext=this;
		mSquareWeiboLv = (PullToRefreshListView) findViewById(R.id.lv_search_subitem_weibo);
		weiboAdapter=new CommentWeiboAdapter(mContext,weibos);
		mSearchEt=(EditText) findViewById(R.id.et_search);
		// With focus turned off, a tap does not start typing but reaches onClick, which opens the
		// search screen.
		mSearchEt.setFocusable(false);
		mSearchEt.setOnClickListener(this);
		mSquareWeiboLv.setAdapter(weiboAdapter);
		mSquareWeiboLv.setOnItemClickListener(this);
	
	}
	
	@Override
	protected void onStart() {
		getWeibo(false);
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(mSearchEt)){
			FrameActivity.startActInFrame(new Intent(mContext,SearchGroupActivity.class),"SearchGroupActivity");
		}
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views even though the messages come from the loading thread.
	 */
	Handler weiboHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOME_WEIBO_UPDATE_SUCCESS:
				// A new adapter is built rather than the old one notified, because each adapter
				// holds its own copy of the list taken when it was constructed.
				weiboAdapter=new CommentWeiboAdapter(mContext,weibos);
				mSquareWeiboLv.setAdapter(weiboAdapter);
				// Setting a new adapter starts the list from the top, so this moves it back near
				// the row where "more" was tapped.
				mSquareWeiboLv.setSelection(weiboPosition);
				// Dismisses the dialog from the latest getWeibo call, since each call replaces
				// mLoadingDialog.
				mLoadingDialog.dismiss();
				break;
			case HOME_WEIBO_SUCCESS:
				weiboAdapter=new CommentWeiboAdapter(mContext,weibos);
				mSquareWeiboLv.setAdapter(weiboAdapter);
				mLoadingDialog.dismiss();
				break;
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * With isUpdate false this is a fresh load: page 1, and a non-empty answer replaces the list.
	 * With true it is the "more" path: the caller has already raised pageIndex, and rows are
	 * appended. The dialog is cancelable, but cancelling it does not stop the request.
	 */
	private void getWeibo(final boolean isUpdate){
		Resources _resources=mContext.getResources();  
		String dailogTitle;
		if(isUpdate){
			dailogTitle=_resources.getString(R.string.home_weibo_loading_update_title);
		}else{
			dailogTitle=_resources.getString(R.string.home_weibo_loading_title);
			pageIndex=1;
		}
		mLoadingDialog=ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		new Thread() {
			public void run() {
				// The callback may post through a Handler tied to this thread, so the thread gets
				// a Looper; it is quit once the request has answered, so loop() runs what is
				// queued and the thread ends.
				Looper.prepare(); 
				try {
					// Asks for 16 items per page, the same 16 that getView uses to decide whether
					// a "more" row may be shown.
					HttpManager.getDataCenter().getCommentWeibos(
							new IDataCenterEvent() {
								public void onDataRequestSucc(String jsonStr) {
									if(parserResult(jsonStr,isUpdate)){
										if(isUpdate){
											weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
										}else{
											weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
										}
									}else{
										weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}

								public void onDataRequestFail(int errorCode,String jsonStr) {
									weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpMethod.POST,
							UserChangeListener.getUser().getAccessToken(), 16,pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	/**
	 * Returns false when a JSONException is raised, e.g. for invalid text, a missing "code" or an
	 * item without a "user" object. A code other than 200, or a missing or empty result, still
	 * returns true and leaves the list unchanged.
	 */
	private boolean parserResult(String jsonStr,boolean isUpdate){
		boolean isSucc=false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					// 解析微博
					JSONArray jsonWeibos = result
							.getJSONArray("result");
					if (jsonWeibos != null && jsonWeibos.length() > 0) {
						// Clearing only after a non-empty page has arrived means an empty fresh
						// answer keeps the old posts on screen.
						if(!isUpdate){
							// 微博队列清空
							weibos.clear();
						}
						// 微博实体创建
						Weibo weibo;
						JSONObject jsonWeibo;
						JSONObject jsonUser;
						User user;
						// 循环解析每条微博
						for (int i = 0; i < jsonWeibos.length(); i++) {
							jsonWeibo = (JSONObject) jsonWeibos.get(i);
							weibo = new Weibo();
							weibo.setCreateTime(jsonWeibo
									.optString("created_at"));
							// The opt getters give 0 or an empty string for missing fields instead
							// of throwing.
							weibo.setId(jsonWeibo.optInt("weibo_id"));
							weibo.setText(jsonWeibo.optString("text"));
							weibo.setThumburl(jsonWeibo
									.optString("thumburl"));
							weibo.setThumbmiddleurl(jsonWeibo
									.optString("thumbmiddleurl"));
							weibo.setFrom(jsonWeibo.optInt("weibo_from"));
							weibo.setComment(jsonWeibo.optInt("comment"));
							
							// 设置转发
							if (jsonWeibo.has("tr_weibo")) {
								JSONObject tranObj = jsonWeibo
										.getJSONObject("tr_weibo");
								Transfer tran = new Transfer();
								tran.setText(tranObj.optString("text"));
								tran.setTime(tranObj
										.optString("created_at"));
								tran.setUname(tranObj
										.optString("uname"));
								tran.setUid(tranObj.optInt("uid"));
								weibo.setTran(tran);
							}
							
							// 设置用户信息
							user = new User();
							// getJSONObject throws when "user" is missing. Posts already added by
							// this call, or a clear already done, stay in the shared list while
							// the caller reports an error.
							jsonUser = jsonWeibo.getJSONObject("user");
							user.setUid(jsonUser.optInt("uid"));
							user.setUserName(jsonUser.optString("uname"));
							user.setPicUrl(jsonUser.optString("middle_pic"));
							weibo.setUser(user);
							weibos.add(weibo);
						}
				
					}
				} 
			}
			isSucc= true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSucc;
	}
	
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt=FrameActivity.getFrameHead();
		Button mHeadLeftBtn=(Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv=(TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn=(Button) mHeadRt.findViewById(R.id.btn_head_right);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
    	mHeadLeftBtn.setText(R.string.head_back);
    	mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setText(R.string.search_comment_title);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getWeibo(false);
			}
		});
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(mContext,WeiboDetailActivity.class);
		// Passes the Weibo object itself as the extra, taken from the adapter's copy so that the
		// tapped row and the item match.
		intent.putExtra("weibo", (Weibo)weiboAdapter.getItem(position));
		FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
	}
	/**
	 * Renders one post per row from its own snapshot of the list; the activity's handler swaps in
	 * a new instance after each load.
	 */
	private class CommentWeiboAdapter extends BaseAdapter{
		private Context mContext;
		private AsyncImageLoader asyncImageLoader=AsyncImageLoader.getImageLoader();//加载器
		private List<Weibo> weibos;
		private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		public CommentWeiboAdapter(Context context,List<Weibo> _weibos){
			mPaint.setTextAlign(Align.LEFT);
			mContext=context;
			// a copy: the loading thread's changes to the shared list don't touch the rows shown
			weibos=new ArrayList<Weibo>(_weibos);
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
		public long getItemId(int _position) {
			return _position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not used; each call inflates a new row, so sections this method makes
			// visible never carry over from another row.
			LinearLayout mWeiboLt=(LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.search_reply_item, null);
			// 单条微博实体
			Weibo weibo = weibos.get(position);
			// 设置用户名称
			TextView mUserNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
			mUserNameTv.setText(weibo.getUser().getUserName());
			
			TextView mContentTv= (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
			TextView mFromTv= (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
			Button mCommentNum= (Button) mWeiboLt.findViewById(R.id.btn_search_num);
			Button mCommentName= (Button) mWeiboLt.findViewById(R.id.btn_search_type);
			mContentTv.setText(SpannableTool.txtToImg(weibo.getText(),mContext));
			// getFrom holds the source's display text ("来自 ..."), which setFrom made from its int.
			mFromTv.setText(weibo.getFrom());
			// Appending "" turns the count into text; setText with a bare int would be read as a
			// string resource id.
			mCommentNum.setText(weibo.getComment()+"");
			mCommentName.setText(R.string.search_comment_type_comment);
			ImageView mContentIv= (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content);
			ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);
			
				// 设置用户头像
				try {
					// Failures in this block are logged and the row is still returned; an
					// exception from the portrait load also skips the content image and the time.
					asyncImageLoader.loadPortrait(mPortraitIv,
							weibo.getUser().getPicUrl());// 加载头像
				// The content image is requested only when both the thumbnail and the middle URL
				// are non-empty, and the row position is passed to the loader.
				if(!TextUtils.isEmpty(weibo.getThumburl())&&!TextUtils.isEmpty(weibo.getThumbmiddleurl())){
						asyncImageLoader.loadContentImage(position,weibo.getThumburl(),
								weibo.getThumbmiddleurl(), mContentIv);
				}
			       
					TextView mTimeTv= (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
					mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));	
			
				}catch (Exception e) {
					e.printStackTrace();
				}
		
			if (weibo.getTran() != null) {
				Transfer transfer = weibo.getTran();
				// 显示转发微博内容
				LinearLayout mWeiboTransferContentLt = (LinearLayout) mWeiboLt
						.findViewById(R.id.lt_weibo_transfer_content);
				mWeiboTransferContentLt.setVisibility(View.VISIBLE);

				TextView mContentTransfer = (TextView) mWeiboLt
						.findViewById(R.id.tv_home_weibo_transfer_content);
				// Builds HTML in which getFontStr colours the "@name:" prefix and the reposted
				// text follows; fromHtml turns it into styled text.
				mContentTransfer.setText(Html.fromHtml(CommonUtils
						.getFontStr("#1E5F96", "@"+transfer.getUname() + ":")
						+ transfer.getText()));
			}
			
			// Only the last row of a list holding at least 16 posts gets the "more" link. With 16
			// posts row 15 shows it, with 32 posts row 31 does, and with 10 none does, so that
			// page is taken as the last.
			if(position==getCount()-1&&getCount()>=16){
				setMoreView(position, mWeiboLt);
			 }
			return mWeiboLt;
		}
		/**
		 * Traced: a click at position 15 sets weiboPosition to 14 and pageIndex from 1 to 2, then
		 * getWeibo(true) appends page 2 and the handler scrolls to row 14.
		 */
		private void setMoreView(final int position, LinearLayout mWeiboLt){
			LinearLayout mWeiboMoreLt=(LinearLayout) mWeiboLt.findViewById(R.id.lt_home_weibo_more);
			mWeiboMoreLt.setVisibility(LinearLayout.VISIBLE);
			mWeiboMoreLt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					weiboPosition=position-1;
					pageIndex=pageIndex+1;
					getWeibo(true);
				}
			});
		}
	}
}
