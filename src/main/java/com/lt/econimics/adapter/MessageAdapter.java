/*
 * Turns a list of Mesage objects into home_weibo_item rows. Each row shows the sender name, the
 * content passed through SpannableTool.txtToImg, a portrait from the middle picture URL and a time
 * text from DateUtils.getSubTimeBySec. Unlike the feed adapters here, it has no load-more hook.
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

import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, so the rows follow whatever the caller's list holds when getView runs.
	 */
	private List<Mesage> msgs;
	
	/**
	 * 图片异步加载类
	 */
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

	public MessageAdapter(Context context, List<Mesage> _msg) {
		mContext = context;
		msgs = _msg;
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
		// A new row is inflated per call; convertView is not reused.
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item, null);
		Mesage msg = msgs.get(position);
		TextView mUserTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
		TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
		TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
		ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);

		mUserTv.setText(msg.getUname());
		mContentTv.setText(SpannableTool.txtToImg(msg.getContent(),mContext));

		// If loadPortrait throws, the exception is printed and the time stays unset, since the
		// time call comes second in the same try.
		try {

			asyncImageLoader.loadPortrait(mPortraitIv, msg.getMiddle_pic());
			
			mTimeTv.setText(DateUtils.getSubTimeBySec(msg.getCtime()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mWeiboLt;
	}

}
