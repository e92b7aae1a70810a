/*
 * Loads the user's forecast record from the data center and lets them submit a new forecast point
 * with a reason. getForcast and createForcast each show a progress dialog and run the request on a
 * worker thread. The callbacks parse the JSON on that thread and post a message code to handler,
 * which updates the views or shows a toast and dismisses the dialog. parserResult fills the shared
 * forcast object that handler later reads, and doCheckt compares new input against its prePoint.
 * onStart and the header's refresh button both reload the record; a submit goes onClick, doCheckt,
 * createForcast and, on success, ForcastSucActivity inside the frame.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcastActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * 上下文对象
	 */
	private Context mContext;
	/**
	 * 显示用户的头像
	 */
	private ImageView mPortraitIv;
	/**
	 * 显示预测次数
	 */
	private TextView mTimeTv;
	/**
	 * 显示预测分数
	 */
	private TextView mFractionTv;
	/**
	 * 显示预测点数
	 */
	private TextView mPointTv;
	/**
	 * 输入预测的新点数
	 */
	private EditText mNewEt;
	/**
	 * 用户输入的原因
	 */
	private EditText mResonEt;
	/**
	 * 提交按钮
	 */
	private Button mSubmitBtn;
	/**
	 * content文字长度超过提示
	 */
	private TextView mContentTipTv;
	/**
	 * 点数格式错误的提示
	 */
	private TextView mPointTipTv;
	/**
	 * 和服务器端数据不一致
	 */
	private static final int WHAT_FORCAST_FAIL = 2;
	/**
	 * APP连接服务器异常
	 */
	private static final int WHAT_CONNECT_ERROR = 3;
	/**
	 * 预测建立失败
	 */
	private static final int WHAT_FORCAST_CREATE_FAIL = 4;
	/**
	 * 预测建立成功
	 */
	private static final int WHAT_FORCAST_CREATE_SUCCESS = 5;
	/**
	 * 预测成功
	 */
	private static final int WHAT_FORCAST_SUCCESS = 1;
	/**
	 * 预测内部实体
	 */
	private com.lt.econimics.model.Forcast forcast;
	/**
	 *用户实体
	 */
	private User user;
	/**
	 * loading进度条
	 */
	private Dialog mLoadingDialog;
	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread, the only
	 * one that touches the views; the worker threads send only empty messages whose what is one of
	 * the WHAT_ codes. Every case dismisses mLoadingDialog, so the dialog closes whichever way a
	 * request ends.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				//预测成功
				case WHAT_FORCAST_SUCCESS:
					// prePoint is shown as the raw string from the response, with no number
					// formatting.
					mPointTv.setText(forcast.getPrePoint());
					// For example, numAll 10 and numRight 7 give the arguments "10" and "7/10",
					// each passed through CommonUtils.getFontStr with the colour #1E5F96 and then
					// rendered by Html.fromHtml.
					mTimeTv.setText(Html
							.fromHtml(getString(R.string.more_forcast_times, CommonUtils.getFontStr("#1E5F96",
									String.valueOf(forcast.getNumAll())), CommonUtils.getFontStr("#1E5F96",
									forcast.getNumRight() + "/" + forcast.getNumAll()))));
					// For example, rating 70 and point 35 fill the format with "70%" and "35".
					mFractionTv.setText(Html
							.fromHtml(getString(R.string.more_forcast_fraction,
									CommonUtils.getFontStr("#1E5F96", forcast.getRating() + "%"), CommonUtils
											.getFontStr("#1E5F96", String.valueOf(forcast.getPoint())))));
					mLoadingDialog.dismiss();
					break;
				//和服务器端数据交互失败
				case WHAT_FORCAST_FAIL:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.more_pk_create_fail_tip, Toast.LENGTH_SHORT).show();
					break;
				//APP连接服务器异常
				case WHAT_CONNECT_ERROR:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
					break;
				//预测建立失败
				case WHAT_FORCAST_CREATE_FAIL:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.more_forcast_create_fail, Toast.LENGTH_SHORT).show();
					break;
				//预测建立成功
				case WHAT_FORCAST_CREATE_SUCCESS:
					mLoadingDialog.dismiss();
					// Marks the logged-in user as having created a forecast before the screen
					// moves on.
					getLoginUser().setIs_create(1);
					// The fields are read when the success message arrives, not when submit was
					// pressed, so any edits made while the request ran end up in the content.
					String reson = mResonEt.getText().toString();
					String point = mNewEt.getText().toString();
					Intent intent = new Intent(mContext, ForcastSucActivity.class);
					intent.putExtra("user", user);
					// The success screen gets one string built from the point and reason through
					// the more_forcast_content format.
					intent.putExtra("content", getString(R.string.more_forcast_content, point, reson));
					FrameActivity.startActInFrame(intent, "ForcastSucActivity");
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_forcast);
		// Must be set before onStart, because getForcast uses mContext for the dialog and
		// resources.
		mContext = this;
		forcast = new com.lt.econimics.model.Forcast();
		initComponent();
		// The "user" extra may be absent; the portrait and the forecast's bitmap are set only when
		// both the user and its bitmap exist.
		user = (User) getIntent().getSerializableExtra("user");
		if (user != null && user.getBitPic() != null)
		{
			mPortraitIv.setImageBitmap(user.getBitPic());
			forcast.setBitPic(user.getBitPic());
		}
	}

	/**
	 * 初始化页面中的控件组件
	 */
	private void initComponent()
	{
		mPortraitIv = (ImageView) findViewById(R.id.iv_more_portrait);
		mTimeTv = (TextView) findViewById(R.id.tv_forcast_time);
		mFractionTv = (TextView) findViewById(R.id.tv_forcast_fraction);
		mPointTv = (TextView) findViewById(R.id.tv_forcast_point);
		mNewEt = (EditText) findViewById(R.id.tv_forcast_new);
		mResonEt = (EditText) findViewById(R.id.et_forcast_reson);
		mSubmitBtn = (Button) findViewById(R.id.btn_submit);
		mContentTipTv = (TextView) findViewById(R.id.tv_forcast_content_tip);
		mPointTipTv = (TextView) findViewById(R.id.tv_forcast_point_tip);
		// The submit button is the only view registered with this listener, so onClick does not
		// check which view was clicked.
		mSubmitBtn.setOnClickListener(this);
	}

	/**
	 * 完善Frame的头
	 */
	@Override
	void initFrameHead()
	{
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mNavLi = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
		mNavLi.setVisibility(View.GONE);
		mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadRightBtn.setText("");
		mHeadRightBtn.setVisibility(View.VISIBLE);
		// The header's right button becomes a refresh that reruns getForcast, opening a new
		// loading dialog each time.
		mHeadRightBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getForcast();
			}
		});
		mHeadTitleTv.setText(R.string.more_forcast_title);
		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FrameActivity.back();
			}
		});
	}

	@Override
	protected void onStart()
	{
		// Runs on every start, so the record is reloaded whenever the screen becomes visible
		// again.
		getForcast();
		super.onStart();
	}

	/**
	 * 获取用户预测信息
	 */
	private void getForcast()
	{
		String dailogTitle = mContext.getResources().getString(R.string.home_weibo_loading_title);
		// The dialog is indeterminate and cancelable; the field is replaced on each call, so
		// handler dismisses the most recently shown dialog.
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		Thread thread = new Thread()
		{
			public void run()
			{
				// The worker thread gets its own Looper before the data center call and then
				// loops, so callbacks that need a Looper on this thread can run. The looper is
				// quit safely, so Looper.loop returns after them and the thread ends.
				Looper.prepare();
				try
				{
					// Any exception thrown while issuing the request is caught below and reported
					// as WHAT_FORCAST_FAIL.
					HttpManager.getDataCenter().getForcast(new IDataCenter.IDataCenterEvent()
					{
						public void onDataRequestSucc(String jsonStr)
						{
							// parserResult writes forcast on this worker thread before the message
							// is sent, so handler reads the new values.
							if (parserResult(jsonStr))
							{
								handler.sendEmptyMessage(WHAT_FORCAST_SUCCESS);
							}
							else
							{
								handler.sendEmptyMessage(WHAT_FORCAST_FAIL);
							}
						}

						public void onDataRequestFail(int errorCode, String jsonStr)
						{
							handler.sendEmptyMessage(WHAT_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken());
				}
				catch (Exception e)
				{
					handler.sendEmptyMessage(WHAT_FORCAST_FAIL);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thread.start();
	}

	/**
	 * 解析返回的用户预测结果
	 */
	private boolean parserResult(String jsonStr)
	{
		// Returns true only when code is 200 and a result object exists; a missing code makes
		// getInt throw, which gives false. Absent numeric fields become 0, and an absent prePoint
		// becomes an empty string, which doCheckt cannot parse.
		boolean flag = false;
		try
		{
			//进行json加载
			JSONObject result = new JSONObject(jsonStr);
			int code = result.getInt("code");
			//如果响应码为200，则正常解析
			if (code == 200 && result.has("result"))
			{
				JSONObject jsonForcastTopic = result.getJSONObject("result");
				forcast.setPrePoint(jsonForcastTopic.optString("prePoint"));
				forcast.setNumAll(jsonForcastTopic.optInt("numAll", 0));
				forcast.setNumRight(jsonForcastTopic.optInt("numRight", 0));
				forcast.setRating(jsonForcastTopic.optInt("rating", 0));
				forcast.setPoint(jsonForcastTopic.optInt("point", 0));
				// The key read here is "is_creat".
				forcast.setIs_create(jsonForcastTopic.optInt("is_creat", 0));
				flag = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 创建用户的预测
	 */
	private void createForcast(final double point, final String content)
	{
		String dailogTitle = mContext.getResources().getString(R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		Thread thread = new Thread()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					HttpManager.getDataCenter().createForcast(new IDataCenter.IDataCenterEvent()
					{
						public void onDataRequestSucc(String jsonStr)
						{
							try
							{
								JSONObject result = new JSONObject(jsonStr);
								int code = result.getInt("code");
								// Creation counts as successful only when code is 200 and
								// result.yuce equals "ok" in any case, for example "OK". A missing
								// result object makes getJSONObject throw, which is also reported
								// as a create failure.
								if (code == 200)
								{
									JSONObject jsonForcastTopic = result.getJSONObject("result");
									String msg = jsonForcastTopic.optString("yuce");
									if ("ok".equalsIgnoreCase(msg))
									{
										handler.sendEmptyMessage(WHAT_FORCAST_CREATE_SUCCESS);
									}
									else
										handler.sendEmptyMessage(WHAT_FORCAST_CREATE_FAIL);
								}
								else
								{
									handler.sendEmptyMessage(WHAT_FORCAST_CREATE_FAIL);
								}
							}
							catch (JSONException e)
							{
								handler.sendEmptyMessage(WHAT_FORCAST_CREATE_FAIL);
								e.printStackTrace();
							}
						}

						public void onDataRequestFail(int errorCode, String jsonStr)
						{
							handler.sendEmptyMessage(WHAT_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), point, content);
				}
				catch (Exception e)
				{
					// Exceptions raised while issuing the create request post WHAT_FORCAST_FAIL,
					// which shows the more_pk_create_fail_tip toast rather than
					// more_forcast_create_fail.
					handler.sendEmptyMessage(WHAT_FORCAST_FAIL);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v)
	{
		String reson = mResonEt.getText().toString();
		String point = mNewEt.getText().toString();
		// The parse below cannot throw, because doCheckt returns true only after the same string
		// has parsed as a double.
		if (doCheckt(reson, point))
		{
			createForcast(Double.parseDouble(point), reson);
		}
	}

	/**
	 * 进行预测点数和原因的校验
	 */
	private boolean doCheckt(String content, String point)
	{
		// The point must parse as a double, be zero or more and differ from prePoint. Checking
		// stops at the first point error, so the reason's length is checked only when the point is
		// valid. For example, "-1" gets the format tip and "abc" gets the point tip.
		boolean flag = true;
		try
		{
			double dbPoint = Double.parseDouble(point);
			if (dbPoint < 0)
			{
				mPointTipTv.setText(getString(R.string.more_forcast_point_format_tip));
				return false;
			}
			// Before prePoint has loaded there is nothing to compare; if it is empty, this parse
			// throws, and the input is reported as having a bad format. For example, "12.0" and
			// "12" count as the same point because both are compared as doubles.
			if (forcast.getPrePoint() != null && dbPoint == Double.parseDouble(forcast.getPrePoint()))
			{
				mPointTipTv.setText(getString(R.string.more_forcast_point_same_tip));
				return false;
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			mPointTipTv.setText(getString(R.string.more_forcast_point_tip));
			return false;
		}
		// The limit counts Java chars, so 140 Chinese characters pass and 141 fail.
		if (content.length() > 140)
		{
			mContentTipTv.setText(getString(R.string.more_forcast_content_tip));
			flag = false;
		}
		return flag;
	}
}
