/*
 * Builds home-feed rows from Weibo objects. Each row shows author, content through
 * SpannableTool.txtToImg, source, time text and portrait, plus a content thumbnail and a quoted
 * repost block when these are present. Images go through the shared AsyncImageLoader, and the list
 * is held by reference. As in the other feed adapters, a list of 16 or more items hands its last
 * row to the AdapterCallBack for a load-more view.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;

import java.util.List;

public class WeiboAdapter extends BaseAdapter {

	private Context mContext;
	private List<Weibo> weibos;
	private AdapterCallBack callBack;//callBack接口，用于ListView添加MoreView
	/**
	 * 图片异步加载类
	 */
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

	public WeiboAdapter(Context context, List<Weibo> _weibos,AdapterCallBack _callBack) {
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
		// A fresh row is inflated on every call, so repost block and thumbnail visibility never
		// leak from another row.
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item, null);
		Weibo weibo = weibos.get(position);
		TextView mUserTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
		TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
		TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
		TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
		ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);

		mUserTv.setText(weibo.getUser().getUserName());
		mContentTv.setText(SpannableTool.txtToImg(weibo.getText(),mContext));
		mFromTv.setText(weibo.getFrom());
		
		ImageView mContentIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content);
		
		// The repost block is revealed only for a non-null Transfer; otherwise it keeps the
		// visibility the layout gives it.
		if(weibo.getTran()!=null){
			Transfer transfer = weibo.getTran();
			
			LinearLayout mTransferLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_weibo_transfer_content);
			mTransferLt.setVisibility(View.VISIBLE);
			
			TextView mContentTransfer = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_transfer_content);
			// The "@uname:" prefix goes through CommonUtils.getFontStr with colour #1E5F96, and
			// the whole string goes through Html.fromHtml, so the repost text is read as HTML too.
			// For example, uname "amy" gives a coloured "@amy:" before the text.
			mContentTransfer.setText(Html.fromHtml(CommonUtils.getFontStr("#1E5F96","@" + transfer.getUname() + ":")+transfer.getText()));
			
		}
		
		try {

			asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
			
			// Both thumbnail URLs must be non-empty. If either is missing, no load starts and
			// mContentIv keeps what the layout gives it.
			if(!TextUtils.isEmpty(weibo.getThumburl()) && !TextUtils.isEmpty(weibo.getThumbmiddleurl())){
				asyncImageLoader.loadContentImage(position, weibo.getThumburl(), weibo.getThumbmiddleurl(), mContentIv);
			}
			
			// This call is in the same try as the image calls, so a throw from either loader call
			// leaves the time blank.
			mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//判断moreView是否显示，
		if(position == getCount()-1 && getCount() >= 16){
			// Fires only for the last row of a list of 16 or more items; nothing else in this
			// adapter uses callBack.
			callBack.setMoreView(position, mWeiboLt);
		}
		

		return mWeiboLt;
	}

}
