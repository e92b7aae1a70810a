/*
 * Lists hot topics with their counts, 16 per page, and opens a topic's detail screen by name when
 * its row is tapped. getHotTopic shows a progress dialog and makes the request on a worker thread.
 * There parserResult fills the static topics list, and the callback's message lets weiboHandler
 * build a new adapter from a copy of it on the main thread. The header's right button switches the
 * sort order sent with the request and reloads page 1, and the last row of a full page shows a
 * "more" link that appends the next page.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotTopicActivity extends BaseActivity implements OnItemClickListener{
	private ProgressDialog mLoadingDialog;
	private Context mContext;
	/**
	 * Static row to scroll to after a "more" load: the row before the one tapped.
	 */
	private static int topicPosition=0;
	/**
	 * Per instance, unlike the static list: a new instance starts at page 1, and each fresh load
	 * sets it back to 1.
	 */
	private int pageIndex=1;
	/**
	 * Sort order sent with every request; it starts at 0 until the header button is first pressed.
	 */
	private int order;
	private static final int HOT_TOPIC_UPDATE_SUCCESS=2,HOT_TOPIC_SUCCESS=3,MSG_CONNECT_ERROR=4;
	private HotTopicAdapter topicAdapter;
	/**
	 * Static, so the topics stay after the activity is gone and a new instance first shows the old
	 * list. Loads parse into it on their worker thread; the handler then gives the list view a new
	 * adapter holding a copy of it.
	 */
	private static final List<Topic> topics =new ArrayList<Topic>();
	private Button mHeadRightBtn;
	private LinearLayout mSearchHeadLt;
	private PullToRefreshListView mHotTopicLv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_category);
		mContext=this;
		mSearchHeadLt=(LinearLayout) findViewById(R.id.search_subitem_head);
		mHotTopicLv = (PullToRefreshListView) findViewById(R.id.lv_search_subitem_weibo);
		mHotTopicLv.setDividerHeight(0);
		topicAdapter=new HotTopicAdapter(mContext,topics);
		// The shared layout's search header is hidden, so this screen has no search field.
		mSearchHeadLt.setVisibility(View.GONE);
		mHotTopicLv.setAdapter(topicAdapter);
		mHotTopicLv.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStart() {
		// Each start makes a fresh page-1 load with the current order, which replaces the list
		// once a non-empty answer arrives.
		getHotTopic(false);
		super.onStart();
	}

	/**
	 * Created on the main thread with the activity, so the adapter swaps that the worker's
	 * messages trigger happen on the UI thread.
	 */
	Handler weiboHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HOT_TOPIC_UPDATE_SUCCESS:
				topicAdapter=new HotTopicAdapter(mContext,topics);
				mHotTopicLv.setAdapter(topicAdapter);
				// Moves the list back near the tapped "more" row, since a new adapter starts from
				// the top.
				mHotTopicLv.setSelection(topicPosition);
				mLoadingDialog.dismiss();
				break;
			case HOT_TOPIC_SUCCESS:
				topicAdapter=new HotTopicAdapter(mContext,topics);
				mHotTopicLv.setAdapter(topicAdapter);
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
	 * With isUpdate false, the page goes back to 1 and a non-empty answer replaces the list; with
	 * true, the caller has already raised pageIndex and rows are appended. Cancelling the dialog
	 * does not stop the request.
	 */
	private void getHotTopic(final boolean isUpdate){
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
				// The request callback may need a Looper on this thread; it is quit once the
				// request has answered, so loop() runs what is queued and the thread ends.
				Looper.prepare(); 
				try {
					// The page size 16 matches getView's "more" threshold; pageIndex and order are
					// read on the worker thread when this call is made.
					HttpManager.getDataCenter().getHotTopic(
							new IDataCenterEvent() {
								public void onDataRequestSucc(String jsonStr) {
									if(parserResult(jsonStr,isUpdate)){
										if(isUpdate){
											weiboHandler.sendEmptyMessage(HOT_TOPIC_UPDATE_SUCCESS);
										}else{
											weiboHandler.sendEmptyMessage(HOT_TOPIC_SUCCESS);
										}
									}else{
										weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									}
								}
								public void onDataRequestFail(int errorCode,String jsonStr) {
									weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpMethod.POST,
							UserChangeListener.getUser().getAccessToken(), 16,pageIndex,order);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	/**
	 * Returns false on a JSONException such as invalid text or a missing "code". A code other than
	 * 200, or a missing or empty result, still returns true and keeps the current topics.
	 */
	private boolean parserResult(String jsonStr,boolean isUpdate){
		boolean isSucc=false;
		try {
			JSONObject result = new JSONObject(jsonStr);
			if (result.getInt("code") == 200) {
				if (result.has("result")) {
					// 解析话题
					JSONArray jsonResult = result
							.getJSONArray("result");
					if (jsonResult != null && jsonResult.length() > 0) {
						// Clearing only once a non-empty page arrives keeps the old topics when a
						// fresh load comes back empty.
						if(!isUpdate){
							// 话题队列清空
							topics.clear();
						}
						// 话题实体创建
						Topic topic;
						JSONObject jsonTopic;
						// 循环解析每条话题
						for (int i = 0; i < jsonResult.length(); i++) {
							jsonTopic = (JSONObject) jsonResult.get(i);
							topic=new Topic();
							// A missing count becomes 0 and a missing name an empty string, so
							// absent fields never fail an entry.
							topic.setCount(jsonTopic
									.optInt("count",0));
							topic.setName(jsonTopic.optString("name"));
							topics.add(topic);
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
		// Kept in a field so that the click listener below can relabel the button.
		mHeadRightBtn=(Button) mHeadRt.findViewById(R.id.btn_head_right);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
    	mHeadLeftBtn.setText(R.string.head_back);
    	mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FrameActivity.back();
			}
		});
		mHeadTitleTv.setText(R.string.search_topic_title);
		
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
		mHeadRightBtn.setText(R.string.head_topic_time_order);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		// From the start the presses run: order 0 → 1 with the hot-order label, then → -1 with the
		// time-order label, then back to 1; each press reloads page 1.
		mHeadRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is made with the new order; the label offers the other one.
				if(1==order){
					mHeadRightBtn.setText(R.string.head_topic_time_order);
					order=-1;
					getHotTopic(false);
				}else{
					mHeadRightBtn.setText(R.string.head_topic_hot_order);
					order=1;
					getHotTopic(false);
				}
			}
		
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent(mContext,HotTopicDetailActivity.class);
		// Only the topic name is sent; the detail screen gets neither the count nor the Topic
		// object.
		intent.putExtra("name", ((Topic)topicAdapter.getItem(position)).getName());
		FrameActivity.startActInFrame(intent, "HotTopicDetailActivity");
	}
	/**
	 * Renders one topic per row from its own snapshot of the list; a new instance is swapped in
	 * after each load.
	 */
	private class HotTopicAdapter extends BaseAdapter{
		private Context mContext;
		private List<Topic> topics;
		private Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		public HotTopicAdapter(Context context,List<Topic> _topics){
			mPaint.setTextAlign(Align.LEFT);
			mContext=context;
			// a copy: the loading thread's changes to the shared list don't touch the rows shown
			topics=new ArrayList<Topic>(_topics);
		}
		@Override
		public int getCount() {
			return topics.size();
		}
		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}
		@Override
		public long getItemId(int _position) {
			return _position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout mTopicLt=(LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.search_topic_item, null);
			// 单条话题实体
			Topic topic = topics.get(position);
			TextView mContentTv= (TextView) mTopicLt.findViewById(R.id.tv_topic_name);
			// topic_name is a format string filled with the name, and the count follows in
			// full-width parentheses coloured by getFontStr, e.g. a count of 12 gives "（12）".
			mContentTv.setText(Html.fromHtml(getString(R.string.topic_name, topic.getName())
					+CommonUtils.getFontStr("#e99900","（"+topic.getCount()+"）")));
			// The "more" link appears only on the last row of a list of at least 16 topics, e.g.
			// row 15 of 16; a shorter list is taken as the final page.
			if(position==getCount()-1&&getCount()>=16){
				setMoreView(position, mTopicLt);
			 }
			return mTopicLt;
		}
		
		private void setMoreView(final int position, LinearLayout mTopicLt){
			LinearLayout mTopicMoreLt=(LinearLayout) mTopicLt.findViewById(R.id.lt_home_weibo_more);
			mTopicMoreLt.setVisibility(LinearLayout.VISIBLE);
			mTopicMoreLt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// E.g. a tap at position 15 sets topicPosition to 14 and pageIndex from 1 to
					// 2, then page 2 is appended with the current order.
					topicPosition=position-1;
					pageIndex=pageIndex+1;
					getHotTopic(true);
				}
			});
		}
	}
	/**
	 * Holds one topic's name and count as parsed from the result array; as a non-static inner
	 * class, each instance is tied to the activity that created it.
	 */
	private class Topic implements Serializable{
		
		private static final long serialVersionUID = 847723760292885688L;
		
		String name;
		int count;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
	}
}
