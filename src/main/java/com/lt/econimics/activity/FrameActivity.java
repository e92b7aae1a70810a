/*
 * Hosts the app's tabbed screens inside one window. A footer grid selects a tab, and each page is
 * started through the LocalActivityManager, with its decor view placed in a ViewFlipper below a
 * shared header. Pages opened through startActInFrame are kept in a static stack with the newest
 * at index 0; the back key or back() pops it and restarts the previous page, or asks to exit on
 * the last one. Opening a tab page resets the stack to that page and saves its index under
 * "current_tab", which onCreate reads when the intent has no "intent_home_nav" extra.
 */
package com.lt.econimics.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.lt.econimics.R;
import com.lt.econimics.adapter.FooterImgAdapter;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.DialogTemplate;

import java.util.LinkedList;

public class FrameActivity extends ActivityGroup implements
		AdapterView.OnItemClickListener {
	/**
	 * One stack entry: the tag the page is started under and the intent that recreates it.
	 */
	private static class ContentPage {
		public String mTag;
		public Intent mIntent;

		ContentPage(String tag, Intent intent) {
			mTag = tag;
			mIntent = intent;
		}
	}

	/**
	 * Static, so it outlives this activity unless cleared; index 0 is the page on screen.
	 */
	private static LinkedList<ContentPage> mContentPages = new LinkedList<ContentPage>();

	private static FooterImgAdapter footerAdapter;
	private static Context mContext;
	private GridView mFooterGv;
	protected static LocalActivityManager actManager;

	private static RelativeLayout mHeadRt;
	private static ViewFlipper mContent;
	private static FooterImgAdapter.NavElem[] tabElems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frame);

		mContext = this;
		actManager = getLocalActivityManager();

		defineDynContent();

		mFooterGv = (GridView) findViewById(R.id.gv_common_footer);

		footerAdapter = new FooterImgAdapter(this);
		mFooterGv.setAdapter(footerAdapter);
		mFooterGv.setOnItemClickListener(this);

		tabElems = footerAdapter.getNavTabs();
		int hisCurTabIndex;

		if (getIntent().hasExtra("intent_home_nav")) {
			hisCurTabIndex = getIntent().getIntExtra("intent_home_nav", 0);
		} else {
			SharedPreferences psfCurTabJson = this.getSharedPreferences(
					"libraryInfo", Context.MODE_PRIVATE);
			hisCurTabIndex = psfCurTabJson.getInt("current_tab", 0);
		}

		// The chosen index must be a valid position in tabElems.
		startActInFrame(new Intent(this, tabElems[hisCurTabIndex].navClass),
				tabElems[hisCurTabIndex].name);
	}

	protected void defineDynContent() {
		mHeadRt = (RelativeLayout) findViewById(R.id.common_head);
		mContent = (ViewFlipper) findViewById(R.id.content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mContentPages.size() > 1) {
				// Drops the current page; restarting the new head with isBack true leaves the
				// stack unchanged.
				mContentPages.remove(0);
				startActInFrame(mContentPages.get(0));
				return true;
			} else {
				new DialogTemplate(this) {
					@Override
					public void psClick(int which) {
						mContentPages.clear();
						finish();
					}
				}.showCommonExitDialog(getString(R.string.common_exit_dlg_msg));
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Users who are not logged in get a login prompt instead; accepting it opens the login screen
	 * and closes the frame.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 获取用户信息，判读是否登陆
		if (UserChangeListener.getUser().isLogin()) {
			mContent.removeAllViews();
			footerAdapter.setFocus(position);
			footerAdapter.notifyDataSetChanged();
			Intent intent = new Intent(this, tabElems[position].navClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Clearing first means the tab page ends up as the only entry.
			mContentPages.clear();

			startActInFrame(intent, tabElems[position].name);
		} else {
			new DialogTemplate(mContext) {

				@Override
				public void psClick(int which) {
					FrameActivity.this.startActivity(new Intent(mContext,
							LoginAcitivity.class));
					FrameActivity.this.finish();
				}

			}.showLoginDialog();
		}

	}

	private static void startActInFrame(ContentPage contentPage) {
		startActInFrame(contentPage.mIntent, contentPage.mTag, true);
	}

	public static void startActInFrame(Intent intent, String tag) {
		startActInFrame(intent, tag, false);

	}

	/**
	 * Example: opening a non-tab page from tab Home gives the stack [page, Home]; opening a tab
	 * tag collapses the stack to that single entry, saves the tab index and moves the footer
	 * focus. Only one embedded activity exists at a time, because all are removed before the new
	 * one starts.
	 */
	private static void startActInFrame(Intent intent, String tag,
			boolean isBack) {
		if (!isBack) {
			mContentPages.add(0, new ContentPage(tag, intent));
		}

		for (int i = 0; i < tabElems.length; i++) {
			if (tabElems[i].name.equals(tag) && !isBack) {
				mContentPages.clear();
				mContentPages.add(0, new ContentPage(tag, intent));
				// 将当前页面索引保存到sharePerference
				SharedPreferences prefirence = mContext.getSharedPreferences(
						"libraryInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefirence.edit();
				edit.putInt("current_tab", i);
				edit.commit();

				footerAdapter.setFocus(i);
				break;
			}
		}
		actManager.removeAllActivities();

		View v = actManager.startActivity(tag, intent).getDecorView();

		mContent.removeAllViews();
		mContent.addView(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		mContent.showNext();
	}

	/**
	 * Does the same as the back key, for hosted pages; the casting of mContext to FrameActivity
	 * requires that onCreate has already run.
	 */
	public static void back() {
		if (mContentPages.size() > 1) {
			mContentPages.remove(0);
			startActInFrame(mContentPages.get(0));
		} else {
			new DialogTemplate(mContext) {
				@Override
				public void psClick(int which) {
					mContentPages.clear();
					((FrameActivity) mContext).finish();
				}
			}.showDialog("提示", "确定要退出乐购网？");
		}
	}

	/**
	 * Hosted activities fetch this header in initFrameHead to restyle it for their page.
	 */
	public static RelativeLayout getFrameHead() {
		return mHeadRt;
	}
}
