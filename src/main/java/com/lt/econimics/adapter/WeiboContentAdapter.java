/*
 * Adapts a list of Weibo items to the rows of a detail list. Each row shows the text passed
 * through SpannableTool.txtToImg, the user's name and portrait when a user is present, and the
 * time formatted by DateUtils.getSubTime. The list is kept by reference. The last row of a long
 * list is handed to the callback so it can attach a more view.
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
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;

import java.util.List;

/**
 * 微博详情页下方的评论/转发列表：头像、用户名、时间和内容
 */
public class WeiboContentAdapter extends BaseAdapter {

	private Context mContext;
	private List<Weibo> weibos;
	private AdapterCallBack callBack;//callBack接口，用于ListView添加MoreView
	/**
	 * 图片异步加载类
	 */
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

	public WeiboContentAdapter(Context context, List<Weibo> _weibos, AdapterCallBack _callBack) {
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
		// 每次新建一行；CommonUtils.setListViewHeightBasedOnChildren要求行是LinearLayout，
		// 内容TextView的文字是SpannedString（普通TextView设置SpannableString即得到）
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.weibo_detail_item, null);
		Weibo weibo = weibos.get(position);
		ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_portrait);
		TextView mUserTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_username);
		TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_time);
		TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_weibo_detail_content);

		mContentTv.setText(SpannableTool.txtToImg(weibo.getText(), mContext));

		// 评论可能不带user
		if (weibo.getUser() != null) {
			mUserTv.setText(weibo.getUser().getUserName());
		}

		// A failure while loading the portrait or formatting the time is only logged. The row is
		// still returned, with the time left as the layout defines it.
		try {
			if (weibo.getUser() != null) {
				asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
			}

			mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));

		} catch (Exception e) {
			e.printStackTrace();
		}

		//判断moreView是否显示，
		if(position == getCount()-1 && getCount() >= 16){
			callBack.setMoreView(position, mWeiboLt);
		}

		return mWeiboLt;
	}

}
