/*
 * Shows a read-only summary of the user's forecast record: the portrait, the number of forecasts
 * and correct ones, the rating and the points. onStart calls getForcast, which shows a loading
 * dialog and runs the request on a worker thread. There parserResult fills the shared forcast
 * object, and a message code goes to handler, which fills the views or shows an error toast and
 * dismisses the dialog. The exit button and the header's back button both call FrameActivity.back.
 */
package com.lt.econimics.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ForcastEndActivity extends BaseActivity implements View.OnClickListener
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
	 * 和服务器端数据不一致
	 */
	private static final int WHAT_FORCAST_FAIL = 2;
	/**
	 * APP连接服务器异常
	 */
	private static final int WHAT_CONNECT_ERROR = 3;
	/**
	 * 预测成功
	 */
	private static final int WHAT_FORCAST_SUCCESS = 1;
	/**
	 * 预测内部实体
	 */
	private com.lt.econimics.model.Forcast forcast;
	/**
	 * 用户的实体
	 */
	private User user;
	/**
	 * 退出按钮
	 */
	private Button mExitBtn;
	/**
	 * 正在加载中的进度条
	 */
	private Dialog mLoadingDialog;
	/**
	 * Bound to the activity's thread, so view updates happen there. Every case dismisses
	 * mLoadingDialog. Unlike the submit screen, only the counts and rating are shown; prePoint is
	 * not.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_FORCAST_SUCCESS:
					// For example, numAll 8 and numRight 5 give "8" and "5/8", coloured #1E5F96
					// and rendered as HTML.
					mTimeTv.setText(Html
							.fromHtml(getString(R.string.more_forcast_times, CommonUtils.getFontStr("#1E5F96",
									String.valueOf(forcast.getNumAll())), CommonUtils.getFontStr("#1E5F96",
									forcast.getNumRight() + "/" + forcast.getNumAll()))));
					mFractionTv.setText(Html
							.fromHtml(getString(R.string.more_forcast_fraction,
									CommonUtils.getFontStr("#1E5F96", forcast.getRating() + "%"), CommonUtils
											.getFontStr("#1E5F96", String.valueOf(forcast.getPoint())))));
					mLoadingDialog.dismiss();
					break;
				case WHAT_FORCAST_FAIL:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.more_pk_create_fail_tip, Toast.LENGTH_SHORT).show();
					break;
				case WHAT_CONNECT_ERROR:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.more_forcast_re);
		forcast = new Forcast();
		user = (User) getIntent().getSerializableExtra("user");
		// initComponent reads user, so the extra has to be loaded first; mContext only has to be
		// set before onStart, when getForcast first uses it.
		initComponent();
		mContext = this;
	}

	@Override
	protected void onStart()
	{
		getForcast();
		super.onStart();
	}

	@Override
	public void onClick(View v)
	{
		// The exit button is the only view registered with this listener.
		if (v.equals(mExitBtn))
		{
			FrameActivity.back();
		}
	}

	private void initComponent()
	{
		mPortraitIv = (ImageView) findViewById(R.id.iv_more_portrait);
		mTimeTv = (TextView) findViewById(R.id.tv_forcast_time);
		mFractionTv = (TextView) findViewById(R.id.tv_forcast_fraction);
		mExitBtn = (Button) findViewById(R.id.more_exit_true);
		// The "user" extra is required here, because getBitPic is called on it directly.
		mPortraitIv.setImageBitmap(user.getBitPic());
		mExitBtn.setOnClickListener(this);
	}

	/**
	 * 获取用户的预测
	 */
	private void getForcast()
	{
		String dailogTitle = mContext.getResources().getString(R.string.home_weibo_loading_title);
		mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
		mLoadingDialog.show();
		Thread thread = new Thread()
		{
			public void run()
			{
				// The thread prepares a Looper and loops after the request, so callbacks can run
				// on it; the looper is quit safely, so the thread ends once they have run.
				Looper.prepare();
				try
				{
					// Same flow as the load on the submit screen: callbacks parse on this thread
					// and only post message codes to handler.
					HttpManager.getDataCenter().getForcast(new IDataCenter.IDataCenterEvent()
					{
						public void onDataRequestSucc(String jsonStr)
						{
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

	private boolean parserResult(String jsonStr)
	{
		boolean flag = false;
		try
		{
			JSONObject result = new JSONObject(jsonStr);
			int code = result.getInt("code");
			// Succeeds only with code 200 and a result object. Absent numeric fields become 0.
			// prePoint and the "is_creat" flag are stored, although nothing on this screen
			// displays them.
			if (code == 200 && result.has("result"))
			{
				JSONObject jsonForcastTopic = result.getJSONObject("result");
				//预测点数
				forcast.setPrePoint(jsonForcastTopic.optString("prePoint"));
				//预测总次数
				forcast.setNumAll(jsonForcastTopic.optInt("numAll", 0));
				//预测正确次数
				forcast.setNumRight(jsonForcastTopic.optInt("numRight", 0));
				//预测正确率
				forcast.setRating(jsonForcastTopic.optInt("rating", 0));
				//用户积分
				forcast.setPoint(jsonForcastTopic.optInt("point", 0));
				//是否已创建预测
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

	@Override
	void initFrameHead()
	{
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout mNavLi = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
		// The message navigation in the shared header is hidden on this screen.
		mNavLi.setVisibility(View.GONE);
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
		mHeadTitleTv.setText(R.string.more_forcast_title);
		// INVISIBLE hides the right button while keeping its space in the header layout.
		mHeadRightBtn.setVisibility(View.INVISIBLE);
	}
}
