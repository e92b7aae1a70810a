/*
 * Adapts a list of Emotion values, kept by reference, to a grid of icons. A position indexes the
 * list directly, so getItem and getItemId line up with the cell.
 */
package com.lt.econimics.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lt.econimics.model.enums.Emotion;

import java.util.List;

/**
 * 表情GridView适配器：每格显示一个表情图标，getItem返回对应的Emotion
 */
public class EmotionAdapter extends BaseAdapter {

	private Context mContext;
	private List<Emotion> emotions;

	public EmotionAdapter(Context context, List<Emotion> _emotions) {
		mContext = context;
		emotions = _emotions;
	}

	@Override
	public int getCount() {
		return emotions.size();
	}

	@Override
	public Object getItem(int position) {
		return emotions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView mEmotionIv;
		// A recycled view is reused only when it is already an ImageView; otherwise a new one is
		// made.
		if (convertView instanceof ImageView) {
			mEmotionIv = (ImageView) convertView;
		} else {
			mEmotionIv = new ImageView(mContext);
		}
		mEmotionIv.setImageResource(emotions.get(position).getRes());
		return mEmotionIv;
	}

}
