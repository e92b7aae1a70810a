/*
 * Shows a chat thread as rows, picking one of two layouts per message by comparing its sender with
 * a name fixed at construction. Each row gets the sender name, the content through
 * SpannableTool.txtToImg, a portrait and a time from DateUtils.getTimeMsg. The messages are copied
 * once in the constructor, so the row count never changes afterwards and new messages need a new
 * adapter.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Mesage;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;

import java.util.ArrayList;
import java.util.List;

public class MsgChatAdapter extends BaseAdapter {
	private String fromName;//用来对比fromname,如果fromname相等则msgLt='msg_from_item',否则是'msg_to_item'

	private Context mContext;
	private List<Mesage> msgs;;
	/**
	 * 图片异步加载类
	 */
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();
	/**
	 * fromName must not be null, because getView calls equals on it for every row.
	 */
	public MsgChatAdapter(Context context ,List<Mesage> _msgs,String _fromName) {
		mContext = context;
		// a copy: the loading thread's changes to the activity's list don't touch the rows shown
		msgs = new ArrayList<Mesage>(_msgs);
		fromName = _fromName;
	}
	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Mesage msg = msgs.get(position);
		
		LinearLayout mMsgLt ;
		// A message whose uname is null simply gets the msg_to_item layout, since equals returns
		// false for null.
		if(fromName.equals(msgs.get(position).getUname())){
			mMsgLt= (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.msg_from_item, null); 
		}else{
			mMsgLt= (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.msg_to_item, null); 
		}
		
		ImageView mPortraitIv = (ImageView) mMsgLt.findViewById(R.id.iv_user_portrait);
		TextView mTimeTv = (TextView) mMsgLt.findViewById(R.id.tv_msg_createtime);
		TextView mContentTv = (TextView)  mMsgLt.findViewById(R.id.tv_msg_content);
		TextView mUserName = (TextView) mMsgLt.findViewById(R.id.tv_msg_name);
		
		// The portrait is fetched off the UI thread; the row keeps its placeholder until it arrives.
		asyncImageLoader.loadPortrait(mPortraitIv, msg.getMiddle_pic());
		mUserName.setText(msgs.get(position).getUname());
		mContentTv.setText(SpannableTool.txtToImg(msgs.get(position).getContent(),mContext));
		// There is no try block here, so an exception from DateUtils or the image loader reaches
		// the list instead of being printed.
		mTimeTv.setText(DateUtils.getTimeMsg(msgs.get(position).getCtime()));
		
		return mMsgLt;
	}

}
