/*
 * Turns a list of Comment objects into home_weibo_item rows for a list view. Each row shows the
 * commenter, then the comment text, a highlighted " @name " and the reply text, plus a portrait
 * and a time text. When the list holds 16 or more items, the last row is handed to the
 * AdapterCallBack so the list can attach its load-more view.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Comment;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list.
	 */
	private List<Comment> comments;
	private AdapterCallBack callBack;//callBack接口，用于ListView添加MoreView
	/**
	 * 图片异步加载类
	 */
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

	public CommentAdapter(Context context, List<Comment> _comments,AdapterCallBack _callBack) {
		mContext = context;
		comments = _comments;
		callBack = _callBack;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item, null);
		Comment comment = comments.get(position);
		TextView mUserTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
		TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
		TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
		ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);

		mUserTv.setText(comment.getCommentUname());
		
		String atStr = " @"+ comment.getUname() + " ";
		int conLength = comment.getContent().length();
		SpannableString replySp = SpannableTool.txtToImg(comment.getContent() + atStr + comment.getReplyContent(), mContext);
		// The offsets come from the plain strings. For example, content "hi" (2) and uname "bob"
		// give atStr " @bob " (6) and a blue span over 2..8. This assumes txtToImg keeps character
		// positions unchanged.
		replySp.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.zblue)), conLength, conLength + atStr.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mContentTv.setText(replySp);
		
		
		// Portrait and time share one try block. If loadPortrait throws, the exception is printed
		// and the time line also stays empty.
		try {

			asyncImageLoader.loadPortrait(mPortraitIv, comment.getPicUrl());
			
			mTimeTv.setText(DateUtils.getSubTime(comment.getCtime()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//判断moreView是否显示，
		if(position == getCount()-1 && getCount() >= 16){
			// Reached only for the last row of a list of 16 or more, e.g. position 15 of 16; with
			// 15 items it never fires. callBack is used nowhere else.
			callBack.setMoreView(position, mWeiboLt);
		}
		

		return mWeiboLt;
	}

}
