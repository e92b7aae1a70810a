/*
 * Shows the current long/short PK topic with each side's vote count and share bar, and lets the
 * user join one side with a written view. Each request runs on a fresh worker thread, and its
 * callbacks post a message code to handler, which dismisses the loading dialog and updates the
 * screen on the main thread. The pk field is shared between threads: the worker replaces it after
 * a successful load, and the main thread reads it in showPk and onClick. After a successful join
 * the topic is fetched again, so the counts include the new vote.
 */
package com.lt.econimics.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.PkTopic;
import com.lt.econimics.utils.UserChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多空PK：查看上一个PK，选择看多或看空并发表观点
 */
public class PkActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * 看多
	 */
	private static final int PK_DUO = 1;
	/**
	 * 看空
	 */
	private static final int PK_KONG = 2;

	/**
	 * 获取PK成功
	 */
	private static final int WHAT_PK_SUCCESS = 1;
	/**
	 * 获取PK失败
	 */
	private static final int WHAT_PK_FAIL = 2;
	/**
	 * APP连接服务器异常
	 */
	private static final int WHAT_CONNECT_ERROR = 3;
	/**
	 * 参加PK失败
	 */
	private static final int WHAT_PK_CREATE_FAIL = 4;
	/**
	 * 参加PK成功
	 */
	private static final int WHAT_PK_CREATE_SUCCESS = 5;
	/**
	 * 已经参加过，被拒绝
	 */
	private static final int WHAT_PK_CREATE_REFUSE = 6;

	private Context mContext;
	private TextView mTitleTv;
	private TextView mContentTv;
	/**
	 * Both bars get a max of 100 in initComponent, so their progress values are percentages.
	 */
	private ProgressBar mDuoPb, mKongPb;
	private TextView mDuoNumTv, mKongNumTv;
	private EditText mDuoEt, mKongEt;
	private Button mDuoBtn, mKongBtn;
	/**
	 * 当前PK话题
	 */
	private PkTopic pk;
	/**
	 * loading进度条
	 */
	private Dialog mLoadingDialog;

	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main looper
	 * and the cases below run on the UI thread even though worker threads send the messages.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				//获取PK成功
				case WHAT_PK_SUCCESS:
					// Each handled case first dismisses the dialog that showLoading opened before
					// the request.
					mLoadingDialog.dismiss();
					showPk();
					break;
				//获取PK失败
				case WHAT_PK_FAIL:
					mLoadingDialog.dismiss();
					showToast(getString(R.string.more_pk_create_fail_tip));
					break;
				//APP连接服务器异常
				case WHAT_CONNECT_ERROR:
					mLoadingDialog.dismiss();
					Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
					break;
				//参加PK失败
				case WHAT_PK_CREATE_FAIL:
					mLoadingDialog.dismiss();
					showToast(getString(R.string.more_pk_create_fail_tip));
					break;
				//已参加过
				case WHAT_PK_CREATE_REFUSE:
					mLoadingDialog.dismiss();
					// Marks the topic as joined locally, so later clicks stop in onClick without
					// another request.
					pk.setIs_creat(1);
					showToast(getString(R.string.more_pk_create_refuse));
					break;
				//参加PK成功，重新获取人数
				case WHAT_PK_CREATE_SUCCESS:
					mLoadingDialog.dismiss();
					pk.setIs_creat(1);
					mDuoEt.setText("");
					mKongEt.setText("");
					// Reloading replaces pk with the server copy, which refreshes the counts, the
					// bars and the joined flag.
					getLastPk();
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
		setContentView(R.layout.more_pk);
		mContext = this;
		// Gives pk a value before the first load finishes, so onClick can read it even if that
		// request fails.
		pk = new PkTopic();
		initComponent();
		getLastPk();
	}

	/**
	 * 初始化页面中的控件组件
	 */
	private void initComponent()
	{
		mTitleTv = (TextView) findViewById(R.id.tv_pk_title);
		mContentTv = (TextView) findViewById(R.id.tv_pk_content);
		mDuoPb = (ProgressBar) findViewById(R.id.pb_duo_bar);
		mKongPb = (ProgressBar) findViewById(R.id.pb_kong_bar);
		mDuoNumTv = (TextView) findViewById(R.id.tv_pk_duo_num);
		mKongNumTv = (TextView) findViewById(R.id.tv_pk_kong_num);
		mDuoEt = (EditText) findViewById(R.id.et_duo_content);
		mKongEt = (EditText) findViewById(R.id.et_kong_content);
		mDuoBtn = (Button) findViewById(R.id.btn_pk_duo);
		mKongBtn = (Button) findViewById(R.id.btn_pk_kong);
		mDuoPb.setMax(100);
		mKongPb.setMax(100);
		mDuoBtn.setOnClickListener(this);
		mKongBtn.setOnClickListener(this);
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
		mHeadRightBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getLastPk();
			}
		});
		mHeadTitleTv.setText(R.string.more_pk_index_title);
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

	/**
	 * 显示PK话题，人数和比例
	 */
	private void showPk()
	{
		mTitleTv.setText(pk.getTitle());
		mContentTv.setText(pk.getContent());
		mDuoBtn.setText(pk.getDuo_title());
		mKongBtn.setText(pk.getKong_title());
		mDuoNumTv.setText(getString(R.string.more_pk_num, pk.getDuo_num()));
		mKongNumTv.setText(getString(R.string.more_pk_num, pk.getKong_num()));
		int sum = pk.getPk_sum();
		// Integer percentage of pk_sum, truncated: with pk_sum 3, duo 2 and kong 1, the bars show
		// 66 and 33. A pk_sum of 0 leaves both bars empty instead of dividing by zero.
		mDuoPb.setProgress(sum > 0 ? pk.getDuo_num() * 100 / sum : 0);
		mKongPb.setProgress(sum > 0 ? pk.getKong_num() * 100 / sum : 0);
	}

	private void showLoading()
	{
		Resources resources = mContext.getResources();
		// The dialog is indeterminate and cancelable, so the user can back out of it. Each call
		// makes a new dialog and stores it in mLoadingDialog.
		mLoadingDialog = ProgressDialog.show(mContext, resources.getString(R.string.connect_loading_title),
				resources.getString(R.string.connect_loading), true, true);
		mLoadingDialog.show();
	}

	/**
	 * 获取上一个PK
	 */
	private void getLastPk()
	{
		showLoading();
		Thread thread = new Thread()
		{
			public void run()
			{
				// Prepares a Looper for this worker thread. The data center call sends the request
				// synchronously here and invokes the callback before it returns.
				Looper.prepare();
				try
				{
					HttpManager.getDataCenter().getLastPkInfo(new IDataCenter.IDataCenterEvent()
					{
						public void onDataRequestSucc(String jsonStr)
						{
							// Runs on the worker thread. On success, parserResult swaps in the new
							// pk before the success message is posted.
							if (parserResult(jsonStr))
							{
								handler.sendEmptyMessage(WHAT_PK_SUCCESS);
							}
							else
							{
								handler.sendEmptyMessage(WHAT_PK_FAIL);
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
					// Any exception from the call, including one raised while reading the access
					// token, is reported as a load failure.
					handler.sendEmptyMessage(WHAT_PK_FAIL);
					e.printStackTrace();
				}
				// Calling quitSafely before loop makes loop return at once, so the thread ends
				// after its single request.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		};
		thread.start();
	}

	/**
	 * 解析返回的PK话题
	 */
	private boolean parserResult(String jsonStr)
	{
		boolean flag = false;
		try
		{
			JSONObject result = new JSONObject(jsonStr);
			int code = result.getInt("code");
			// A missing code throws and yields false. A code other than 200, or a reply with no
			// result object, also returns false and leaves pk unchanged.
			if (code == 200 && result.has("result"))
			{
				JSONObject jsonPk = result.getJSONObject("result");
				PkTopic topic = new PkTopic();
				// The opt getters turn missing text fields into empty strings and missing counts
				// into 0.
				topic.setTitle(jsonPk.optString("title"));
				topic.setContent(jsonPk.optString("content"));
				topic.setDuo_title(jsonPk.optString("duo_title"));
				topic.setKong_title(jsonPk.optString("kong_title"));
				topic.setPk_sum(jsonPk.optInt("pk_sum", 0));
				topic.setDuo_num(jsonPk.optInt("duo_num", 0));
				topic.setKong_num(jsonPk.optInt("kong_num", 0));
				topic.setIs_creat(jsonPk.optInt("is_creat", 0));
				// The whole topic is built first and then assigned in one step.
				pk = topic;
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
	 * 参加PK
	 */
	private void createPk(final int pkComment, final String content)
	{
		showLoading();
		Thread thread = new Thread()
		{
			public void run()
			{
				Looper.prepare();
				try
				{
					HttpManager.getDataCenter().createPk(new IDataCenter.IDataCenterEvent()
					{
						public void onDataRequestSucc(String jsonStr)
						{
							try
							{
								JSONObject result = new JSONObject(jsonStr);
								int code = result.getInt("code");
								// 200 means joined and 403 means this user has already joined. Any
								// other code, or a body that cannot be parsed, is a failure.
								if (code == 200)
								{
									handler.sendEmptyMessage(WHAT_PK_CREATE_SUCCESS);
								}
								else if (code == 403)
								{
									// 已经参加过这个PK
									handler.sendEmptyMessage(WHAT_PK_CREATE_REFUSE);
								}
								else
								{
									handler.sendEmptyMessage(WHAT_PK_CREATE_FAIL);
								}
							}
							catch (JSONException e)
							{
								handler.sendEmptyMessage(WHAT_PK_CREATE_FAIL);
								e.printStackTrace();
							}
						}

						public void onDataRequestFail(int errorCode, String jsonStr)
						{
							handler.sendEmptyMessage(WHAT_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), pkComment, content);
				}
				catch (Exception e)
				{
					handler.sendEmptyMessage(WHAT_PK_CREATE_FAIL);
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
		// 已参加过的PK不再提交
		if (pk.getIs_creat() == 1)
		{
			showToast(getString(R.string.more_pk_create_refuse));
			return;
		}
		// Any view other than the duo button counts as a short vote. PK_DUO or PK_KONG is the
		// value createPk sends.
		int pkComment = v.equals(mDuoBtn) ? PK_DUO : PK_KONG;
		// Reads the edit box of the chosen side. Surrounding whitespace is trimmed, so a view made
		// only of spaces is rejected below.
		String content = (pkComment == PK_DUO ? mDuoEt : mKongEt).getText().toString().trim();
		// 观点不能为空
		if (content.length() == 0)
		{
			showToast(getString(R.string.more_pk_error_tip));
			return;
		}
		createPk(pkComment, content);
	}
}
