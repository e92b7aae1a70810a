/*
 * Shows the signed-in user's forecast record. Each onStart opens a cancelable progress dialog and
 * fetches the record on a worker thread. parserResult fills the shared forcast object, and the
 * handler, running on the main thread, writes the counts, ratio and points into the text views.
 * When the record reports a creation and the launching intent has no "content" extra, fixed
 * success text is shown; otherwise that content is posted as a weibo on a second worker thread,
 * and the send result closes the dialog. Every outcome reaches the handler as a message code.
 */
package com.lt.econimics.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Forcast;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcastSucActivity extends BaseActivity{

	
	/**
	 * Created anew by each getForcast call; each handler branch that ends a request dismisses the
	 * most recent one.
	 */
	private Dialog mLoadingDialog;
	private Context mContext;
	private ImageView mPortraitIv;
	private TextView mTimeTv;
	private TextView mFractionTv;
	private TextView  mSuccessTv;
	private TextView mContetnTv;

	/**
	 * Written by parserResult on the request's worker thread and read by the handler on the main
	 * thread once the success code has been posted.
	 */
	private Forcast forcast;
	/**
	 * Message codes sent from the worker threads to handler; the switch in handleMessage picks the
	 * screen update for each.
	 */
	private static final int WHAT_FORCAST_SUCCESS = 1;
	private static final int WHAT_FORCAST_FAIL = 2;
	private static final int WHAT_CONNECT_ERROR = 3;
	private static final int WEIBO_SEND_WEIBO_SUCCESS_WHAT = 4;
	private static final int WEIBO_SEND_WEIBO_FAIL_WHAT = 5;

	private User user;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_forcast_success);
		forcast = new Forcast();
		// The "user" extra is null when the More tab had not loaded the user; initComponent then
		// leaves the portrait as it is.
		user = (User)getIntent().getSerializableExtra("user");
		initComponent();
		// Set after initComponent, which does not use it; getForcast, called from onStart, needs
		// it to build the dialog.
		mContext = this;
	}
	
	
	@Override
	protected void onStart() {
		// Runs each time the activity becomes visible, so returning from another screen fetches
		// the record again and shows a new dialog.
		getForcast();
		super.onStart();
	}


	private void initComponent(){
		mPortraitIv = (ImageView)findViewById(R.id.iv_more_portrait);
		mTimeTv  = (TextView)findViewById(R.id.tv_forcast_time);
		mFractionTv = (TextView)findViewById(R.id.tv_forcast_fraction);
		mSuccessTv = (TextView)findViewById(R.id.more_forcast_tip);
		mContetnTv = (TextView)findViewById(R.id.more_forcast_rst_content);
		if (user != null)
			mPortraitIv.setImageBitmap(user.getBitPic());
		
	}
	/**
	 * Created during field initialization on the main thread, so it is bound to the main Looper
	 * and handleMessage runs there even when worker threads send to it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_FORCAST_SUCCESS:
				// Both placeholders are colored by getFontStr; with numAll 10 and numRight 7 the
				// line receives "10" and "7/10".
				mTimeTv.setText(Html
						.fromHtml(getString(
								R.string.more_forcast_times,
								CommonUtils.getFontStr("#1E5F96",String.valueOf(forcast.getNumAll())),
								CommonUtils.getFontStr("#1E5F96",forcast.getNumRight()+"/"+forcast.getNumAll()))));
	
				// With rating 70 and point 120 the line receives "70%" and "120".
				mFractionTv.setText(Html
						.fromHtml(getString(
								R.string.more_forcast_fraction,
								CommonUtils.getFontStr("#1E5F96",forcast.getRating()+"%"),
								CommonUtils.getFontStr("#1E5F96",String.valueOf(forcast.getPoint())))));
				
				// A creation flag of 1 with nothing to share shows the fixed text and ends here;
				// in any other case the content extra, which may be null, is sent as a weibo, and
				// the dialog stays open until the send result arrives.
				if ((forcast.getIs_create() == 1)
						&& (getIntent().getStringExtra("content") == null)) {
					mSuccessTv.setText(R.string.more_forcast_create_re_success);
					mContetnTv.setText(R.string.more_forcast_create_re_content);
					mLoadingDialog.dismiss();
				} else {
					sendWeibo(getIntent().getStringExtra("content"));
				}
				break;
			case WEIBO_SEND_WEIBO_SUCCESS_WHAT:
				// Shared once: a later onStart does not post it again.
				getIntent().removeExtra("content");
				mLoadingDialog.dismiss();
				break;
			case WEIBO_SEND_WEIBO_FAIL_WHAT:
				mLoadingDialog.dismiss();
				// msg.obj holds the failure text that sendWeibo put into the message.
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			case WHAT_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			case WHAT_FORCAST_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.more_pk_create_fail_tip,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}

	};
	private void getForcast() {
		String dailogTitle = mContext.getResources().getString(
				R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true,
				true);
		mLoadingDialog.show();
		new Thread() {
			public void run() {

				// The worker prepares its own Looper before the request; it is quit safely, so
				// Looper.loop() returns once what is queued has run.
				Looper.prepare();
				try {
					// The request is a POST authenticated with the current user's access token;
					// which callback method runs decides the code sent to the handler.
					HttpManager.getDataCenter().getForcast(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									if (parserResult(jsonStr)) {

										handler.sendEmptyMessage(WHAT_FORCAST_SUCCESS);
									} else {
										handler.sendEmptyMessage(WHAT_FORCAST_FAIL);
									}

								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									handler.sendEmptyMessage(WHAT_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST,
							UserChangeListener.getUser().getAccessToken());
				} catch (Exception e) {
					// An exception while starting the request is reported as a forecast failure,
					// not as a connection error.
					handler.sendEmptyMessage(WHAT_FORCAST_FAIL);
					e.printStackTrace();
				}

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}



	/**
	 * Returns true only when the body parses, code is 200 and a result object is present; in that
	 * case forcast's fields are overwritten, and absent numbers read as 0. The creation flag comes
	 * from the key is_creat. On false forcast is unchanged, because every call that can throw
	 * comes before the setters.
	 */
	private boolean parserResult(String jsonStr) {

		boolean isSuccess = false;
		try {
			JSONObject result = new JSONObject(jsonStr);

			if (result.getInt("code") == 200 && result.has("result")) {
				JSONObject jsonForcastTopic = result.getJSONObject("result");
				forcast.setPrePoint(jsonForcastTopic.optString("prePoint"));
				forcast.setNumAll(jsonForcastTopic.optInt("numAll", 0));
				forcast.setNumRight(jsonForcastTopic.optInt("numRight", 0));
				forcast.setRating(jsonForcastTopic.optInt("rating", 0));
				forcast.setPoint(jsonForcastTopic.optInt("point", 0));
				forcast.setIs_create(jsonForcastTopic.optInt("is_creat", 0));
				isSuccess = true;
			} else {
				isSuccess = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;

	}
	
	/**
	 * Posts content through the PICPOST method with no picture argument. Both the failure callback
	 * and any exception send the fail code with a localized message, which the handler shows as a
	 * toast.
	 */
	private void sendWeibo(String content) {
		new Thread() {
			public void run() {

				Looper.prepare();
				try {
					HttpManager.getDataCenter().sendWeibo(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									handler.sendEmptyMessage(WEIBO_SEND_WEIBO_SUCCESS_WHAT);
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									Message msg = handler.obtainMessage(
											WEIBO_SEND_WEIBO_FAIL_WHAT,
											ForcastSucActivity.this
													.getString(R.string.weibo_send_fail));
									handler.sendMessage(msg);
								}
							}, HttpManager.HttpMethod.PICPOST,
							UserChangeListener.getUser().getAccessToken(),
							content, null);
				} catch (Exception e) {
					Message msg = handler.obtainMessage(
							WEIBO_SEND_WEIBO_FAIL_WHAT, ForcastSucActivity.this
									.getString(R.string.weibo_send_fail));
					handler.sendMessage(msg);
					e.printStackTrace();
				}

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	/**
	 * Restyles the header that FrameActivity shares among its pages: message navigation hidden, a
	 * back-styled left button and an edit button on the right.
	 */
	@Override
	void initFrameHead() {
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt
				.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt
				.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt
				.findViewById(R.id.btn_head_right);

		LinearLayout msgNavgationLt = (LinearLayout) mHeadRt
				.findViewById(R.id.lt_head_msg_nav);
		msgNavgationLt.setVisibility(View.GONE);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back-labelled button opens SearchActivity inside the frame instead of
				// returning to the previous page.
				FrameActivity.startActInFrame(new Intent(mContext,
						SearchActivity.class), "SearchActivity");
			}
		});

		mHeadTitleTv.setText(R.string.more_forcast_title);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_edit);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started as an ordinary activity, outside the frame's embedded pages.
				ForcastSucActivity.this.startActivity(new Intent(mContext,
						SendWeiboActivity.class));
			}
		});

	}
}
