/*
 * Shows a list of User objects as msg_user_item rows with the user name, an address line and a
 * portrait. The users are copied at construction, so the count stays fixed. When that count is 16
 * or more, the last row is passed to the AdapterCallBack for a load-more view.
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
import com.lt.econimics.model.User;
import com.lt.econimics.utils.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends BaseAdapter {

	private Context mContext;
	private List<User> users;
	private AdapterCallBack callBack;
	private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

	public UserAdapter(Context context, List<User> _users, AdapterCallBack _callBack) {
		mContext = context;
		// a copy: the loading thread's changes to the caller's list don't touch the rows shown
		users = new ArrayList<User>(_users);
		callBack = _callBack;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.msg_user_item, null);
		User user = users.get(position);

		TextView mUserNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_user_name);
		TextView mAddressTv = (TextView) mWeiboLt.findViewById(R.id.tv_user_address);
		ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_user_portrait);

		mUserNameTv.setText(user.getUserName());
		// The address line is a fixed space-page prefix followed by the uid exactly as getUid
		// returns it.
		mAddressTv.setText("http://www.site.example/space/" + user.getUid());

		// loaded off the UI thread; the row's placeholder shows until it arrives
		asyncImageLoader.loadPortrait(mPortraitIv, user.getPicUrl());
		// 判断moreView是否显示，
		if (position == getCount() - 1 && getCount() >= 16) {
			// With 16 users this fires for position 15 only; a list of 15 never reaches the
			// callback. Nothing here catches exceptions, so a failure in loadPortrait stops the
			// row.
			callBack.setMoreView(position, mWeiboLt);
		}

		return mWeiboLt;
	}

}
