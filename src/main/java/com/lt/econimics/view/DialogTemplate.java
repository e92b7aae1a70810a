/*
 * Shows the app's prompt dialogs and forwards the user's confirming choice to the abstract
 * psClick, which each subclass implements. The dialogs are built either with AlertDialog.Builder
 * or as a plain Dialog styled with R.style.dialog around a fixed layout. Cancel and back buttons
 * only dismiss the dialog and never reach psClick. In the custom dialogs, buttons and text views
 * are found by id in the layout set by setContentView, and their text and click listeners are set
 * after show.
 */
package com.lt.econimics.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lt.econimics.R;

/**
 * 提示对话框封装类
 */
public abstract class DialogTemplate {
	
	/**
	 * Context that every dialog is built on, held for the whole life of the template.
	 */
	private Context mContext;
	
	public DialogTemplate(Context _context){
		mContext = _context;
	}
	
	/**
	 * 弹出可供多项选择的对话框
	 * @param title
	 * @param items
	 */
	public void showItemDialog(String title,CharSequence[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Here which is the tapped item's position, so psClick gets 0 for the first entry,
				// 1 for the second, and so on.
				psClick(which);
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 弹出两项选择的对话框(确认、取消)
	 * @param title
	 * @param msg
	 */
	public void showDialog(String title,String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_sure,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// For a button, which is DialogInterface.BUTTON_POSITIVE (-1) rather than an item
				// index.
				psClick(which);
			}
		});
		
		builder.setNegativeButton(R.string.dialog_cancle,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The cancel button only closes the dialog and never calls psClick.
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}
	
	/**
	 * 实现该抽象方法来写平台对话框实现逻辑
	 * @param _index
	 */
	public abstract void psClick(int _index);
	
	/**
	 * 显示网络对话框
	 */
	public void createAndShowNetworkDialog(){
		new AlertDialog.Builder(mContext)
		                         .setTitle(R.string.dialog_wifi_title)
		                         .setMessage(R.string.dialog_wifi_netfailed)
		                         .setNegativeButton(R.string.dialog_back, null)
		                         .setPositiveButton(R.string.dialog_wifi_setting, new DialogInterface.OnClickListener() {
		                        	 public void onClick(DialogInterface dialog, int which) {
		                        		 // psClick receives DialogInterface.BUTTON_POSITIVE (-1)
		                        		 // when the settings button is pressed; the back button
		                        		 // has a null listener and just closes the dialog.
		                        		 psClick(which);
		     			            }
		                         }).setOnKeyListener(new DialogInterface.OnKeyListener() {
		                        	 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                        		 // Consumes the search key while the dialog is up; every
		                        		 // other key, back included, falls through to default
		                        		 // handling.
		                        		 if(keyCode == KeyEvent.KEYCODE_SEARCH) return true;
		                        		 return false;
		                        	 }
		                         }).show();
	}
	
	/**
	 * 自定义内容为一个参数通用的Dialog
	 * @param content
	 */
	public void  showCommonExitDialog(String content){
	    final Dialog dg = new Dialog(mContext, R.style.dialog);
	    dg.setContentView(R.layout.dg_exit);		
		dg.show();
		Button mExitBtn = (Button)dg.findViewById(R.id.more_exit_true);
		Button mCancelBtn = (Button)dg.findViewById(R.id.more_exit_cancel);
		TextView mExitTv = (TextView)dg.findViewById(R.id.more_exit_content);
		mExitTv.setText(content);

		mExitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dg.dismiss();
				// The custom dialogs report confirmation with the fixed value 1, whereas
				// AlertDialog buttons pass -1, so one psClick can serve both kinds of dialog.
				psClick(1);
			}
		});
	
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dg.dismiss();
			}
		});
	}
	
	/**
	 * 显示未登录对话框
	 */
	public void showLoginDialog(){
	    final Dialog dg = new Dialog(mContext, R.style.dialog);
	    dg.setContentView(R.layout.dg_exit);		
		dg.show();
		// The button with id more_exit_true gets the cancel label and only dismisses, while
		// more_exit_cancel gets the confirm label and calls psClick.
		Button mCancelBtn = (Button)dg.findViewById(R.id.more_exit_true);
		Button mLoginBtn = (Button)dg.findViewById(R.id.more_exit_cancel);

		TextView mExitTv = (TextView)dg.findViewById(R.id.more_exit_content);
		mExitTv.setText(R.string.dialog_login_content);
		mCancelBtn.setText(R.string.dialog_cancle);
		mLoginBtn.setText(R.string.dialog_sure);
		
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dg.dismiss();
			}
		});
		
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the cancel button, this listener does not dismiss the dialog.
				psClick(1);
			}
		});
	}
	
	/**
	 * 显示对话框（确定、取消），并带有自定义标题和内容
	 * @param firBtnStr
	 * @param secBtnStr
	 * @param title
	 * @param content
	 */
	public void showCheckDialog(final String firBtnStr, final String secBtnStr, final String title, final String content){
		final Dialog dg = new Dialog(mContext, R.style.dialog);
		dg.setContentView(R.layout.dg_check);
		dg.show();
		Button mFirBtn = (Button)dg.findViewById(R.id.more_fir_btn);
		Button mSecBtn = (Button)dg.findViewById(R.id.more_sec_btn);
		TextView mContentTv = (TextView)dg.findViewById(R.id.more_content);
		TextView mContentTitleTv = (TextView)dg.findViewById(R.id.more_content_title);
		
		// All four strings come from the caller and go to setText unchanged, including null or
		// empty values.
		mFirBtn.setText(firBtnStr);
		mSecBtn.setText(secBtnStr);
		mContentTv.setText(content);
		mContentTitleTv.setText(title);
		
		mFirBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// psClick runs before dismiss here, which is the reverse of the order in the exit
				// dialog.
				psClick(1);
				dg.dismiss();
			}
		});
		
		mSecBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dg.dismiss();
			}
		});
	}
	
	/**
	 * 无版本信息时出现的Dialog
	 */
	public void showNoneVersionDialog(){
		final Dialog dg = new Dialog(mContext, R.style.dialog);
		// A notice with a single button; that button only dismisses, and psClick is never called.
		dg.setContentView(R.layout.dg_check_noversion);
		dg.show();
		Button mFirBtn = (Button)dg.findViewById(R.id.more_true_btn);
		
		mFirBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dg.dismiss();
			}
		});
	}
}
