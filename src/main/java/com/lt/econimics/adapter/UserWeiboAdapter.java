/*
 * Lists one user's Weibo posts as weibo_detail_item rows with author name, content through
 * SpannableTool.txtToImg, an optional source line and a time text. It keeps the caller's list by
 * reference. Once the list holds 16 or more posts, the last row is passed to the AdapterCallBack
 * for a load-more view. No portrait is loaded in these rows.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;

import java.util.List;

public class UserWeiboAdapter extends BaseAdapter {

	private Context mContext;
	private List<Weibo> weibos;
	private AdapterCallBack callBack;//callBack接口，用于ListView添加MoreView

	public UserWeiboAdapter(Context context, List<Weibo> _weibos,AdapterCallBack _callBack) {
		mContext = context;
		weibos = _weibos;
		callBack = _callBack;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.weibo_detail_item, null);
		Weibo weibo = weibos.get(position);
		TextView mUserTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_username);
		TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_time);
		TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_content);
		TextView mWeiboFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_from);
		
		mContentTv.setText(SpannableTool.txtToImg(weibo.getText(),mContext));
		
		// Each Weibo must carry a user; this call sits outside the try, so a missing user stops
		// the row.
		mUserTv.setText(weibo.getUser().getUserName());
		// Only null leaves the source line alone. An empty string still makes the line visible
		// with no text, and when there is no source the layout's own visibility applies.
		if (weibo.getFrom() != null) {
			mWeiboFromTv.setVisibility(View.VISIBLE);
			mWeiboFromTv.setText(weibo.getFrom());
		}
		// A failing date conversion is printed and leaves the time blank instead of dropping the
		// row.
		try {
			mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//判断moreView是否显示，
		if(position == getCount()-1 && getCount() >= 16){
			// Fires only for the last row, and only once the list has at least 16 posts.
			callBack.setMoreView(position, mWeiboLt);
		}

		return mWeiboLt;
	}

}
