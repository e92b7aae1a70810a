/*
 * Shows and edits the logged-in user's profile: sex, portrait, nickname, summary, province and
 * city. Sex changes come from the radio group, and the other fields come back from child screens
 * started for a result. onActivityResult writes each returned value into loginer and its view, and
 * clears isSave when the value differs. onResume redraws every view from loginer, so the edited
 * object, not the views, decides what is shown. Saving runs updateUserInfo on a worker thread and
 * reports back through userInfoHandler, which stores loginer in the application's memData and may
 * leave the screen.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Area;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.DialogTemplate;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用户信息AC
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	// 消息说明：
	private static final int MSG_USERINFO_SUCCESS = 0;
	/**
	 * handleMessage sets what each code does; the save callbacks send MSG_SAVE_SUCCESS with isBack
	 * in obj, or MSG_CONNECT_ERROR on failure.
	 */
	private static final int MSG_USERINFO_FAIL = 1;
	private static final int MSG_CONNECT_ERROR = 2;
	private static final int MSG_SAVE_SUCCESS = 3;
	private static final int MSG_REFRESH_SUCCESS = 4;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to learn which
	 * child screen returned, so each must be distinct.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 1000;
	private static final int RESULT_USERNAME = 1001;
	private static final int RESULT_SUMMARY = 1002;
	private static final int RESULT_LOCATION = 1003;

	/**
	 * Set to this activity in onCreate and used for intents, dialogs and toasts, including from
	 * the handler.
	 */
	private Context mContext;
	// 用户头像
	private ImageView mUserPortraitIv;
	// 用户登陆信息
	private User loginer;
	// 当前用户
	private User curUser;
	

	// 性别
	private RadioGroup mSexRg;
	private RadioButton mSexManRb;
	private RadioButton mSexWomanRb;
	// 上传按钮
	private Button mMoreUpLoad;
	// 昵称按钮
	private Button mUserNameBtn;
	// 昵称文本
	private TextView mUserNameTv;
	// 个人简介按钮
	private Button mSummaryBtn;
	// 个人简介文本
	private TextView mSummaryTv;
	// 所在城市按钮
	private Button mLocationBtn;
	// 省份文本
	private TextView mProvinceTv;
	// 城市文本
	private TextView mCityTv;
	// 等待对话框
	private ProgressDialog mLoadingDialog;

	// 是否保存
	private boolean isSave = true;

	// onCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		
		// 获得登陆用户信息
		loginer = (User) getIntent().getSerializableExtra("user");

		// Without a user extra, a new empty User is edited instead.
		if(loginer==null){
			loginer = new User();
		}
		// curUser keeps only the sex loginer had at creation; onCheckedChanged compares against it
		// to decide whether the choice is an edit.
		curUser = new User();
		curUser.setSex(loginer.getSex());
		
		// 上下文环境
		mContext = UserInfoActivity.this;

		// 初始化组件
		initComponent();
	}

	/**
	 * 初始化组件
	 */
	private void initComponent() {
		mMoreUpLoad = (Button) findViewById(R.id.btn_more_upload);
		mUserPortraitIv = (ImageView) findViewById(R.id.iv_user_portrait);
		mSexRg = (RadioGroup) findViewById(R.id.rg_more_userinfo_sex);
		mSexManRb = (RadioButton) findViewById(R.id.rg_more_userinfo_sex_man);
		mSexWomanRb= (RadioButton) findViewById(R.id.rg_more_userinfo_sex_woman);
		mUserNameBtn = (Button) findViewById(R.id.btn_more_userinfo_name);
		mUserNameTv = (TextView) findViewById(R.id.tv_more_userinfo_name);
		mSummaryBtn = (Button) findViewById(R.id.btn_more_userinfo_summary);
		mSummaryTv = (TextView) findViewById(R.id.tv_more_userinfo_summary);
		mLocationBtn = (Button) findViewById(R.id.btn_more_userinfo_location);
		mProvinceTv = (TextView) findViewById(R.id.tv_more_userinfo_province);
		mCityTv = (TextView) findViewById(R.id.tv_more_userinfo_city);

		// Only these four buttons get click listeners, and onClick tells them apart with equals on
		// the view.
		mMoreUpLoad.setOnClickListener(this);
		mLocationBtn.setOnClickListener(this);
		mUserNameBtn.setOnClickListener(this);
		mSummaryBtn.setOnClickListener(this);
		
		// Sex edits arrive through onCheckedChanged, not onClick.
		mSexRg.setOnCheckedChangeListener(this);
	}

	// onResume
	@Override
	protected void onResume() {
		// 初始化布局数据
		initLayoutInfo();
		// initLayoutInfo runs before super.onResume. Android delivers onActivityResult before
		// onResume, so a value just returned from a child screen is already in loginer and is
		// redrawn here.
		super.onResume();
	}

	/**
	 * 初始化布局数据
	 */
	private void initLayoutInfo() {
		// Sex 1 checks the man button and any other value checks the woman button.
		if(loginer.getSex()==1){
			mSexManRb.setChecked(true);
		}else{
			mSexWomanRb.setChecked(true);
		}
		mUserPortraitIv.setImageBitmap(loginer.getBitPic());
		// Province and city are Area objects; only their titles are shown.
		mProvinceTv.setText(loginer.getProvince().getTitle());
		mCityTv.setText(loginer.getCity().getTitle());
		mUserNameTv.setText(loginer.getUserName());
		mSummaryTv.setText(loginer.getSummary());
	}

	// 监听事件
	public void onClick(View v) {
		// Each branch passes the current value to its child screen under its own request code,
		// which onActivityResult matches.
		if (v.equals(mMoreUpLoad)) {
			Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} else if (v.equals(mUserNameBtn)) {
			// 昵称修改
			Intent intent =  new Intent(mContext, UserNameEditActivity.class);
			intent.putExtra("name", mUserNameTv.getText());
			startActivityForResult(intent, RESULT_USERNAME);
		} else if (v.equals(mSummaryBtn)) {
			// 个人简介修改
			Intent intent =  new Intent(mContext, SummaryEditActivity.class);
			intent.putExtra("summary", mSummaryTv.getText());
			startActivityForResult(intent, RESULT_SUMMARY);
		} else if (v.equals(mLocationBtn)) {
			// 所在城市修改
			Intent intent =  new Intent(mContext, LocationEditActivity.class);
			// Province and city are sent as Area objects and come back the same way as
			// serializable extras.
			intent.putExtra("province", loginer.getProvince());
			intent.putExtra("city", loginer.getCity());
			startActivityForResult(intent, RESULT_LOCATION);
		}
	}
	
	// 监听事件
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// initLayoutInfo checks a button in onResume, so this also runs then. For example, a
		// stored sex of 2 shows the woman button, is rewritten to 0 and, because it differs from
		// curUser, clears isSave.
		if (checkedId == R.id.rg_more_userinfo_sex_man) {
			loginer.setSex(1);
		} else if (checkedId == R.id.rg_more_userinfo_sex_woman) {
			loginer.setSex(0);
		}
		// This step can only clear isSave. Picking the original sex again does not set it back;
		// only a successful save does.
		if(loginer.getSex()!=curUser.getSex()){
			isSave = false;
		}
	}

	/**
	 * 返回获取图片的Intent
	 * 
	 * @return Intent
	 */
	private Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 返回结果失败或者data数据为空返回
		if (resultCode != RESULT_OK || data == null) {
			// A cancelled child screen or missing data leaves loginer and isSave untouched.
			return;
		}

		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			// 调用Gallery返回的结果
			Bitmap portrait = data.getParcelableExtra("data");
			// An ordinary picker returns the image's Uri and no inline bitmap.
			if(portrait==null&&data.getData()!=null){
				try{
					// Decodes the full image from the content Uri; if an IOException is thrown, it
					// is printed and portrait stays null.
					InputStream is = getContentResolver().openInputStream(data.getData());
					portrait = BitmapFactory.decodeStream(is);
					is.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			// The portrait is scaled to 70 by 70 before it is displayed and before it is stored
			// for upload.
			portrait = ImageUtil.scaleImage(portrait, 70, 70);
			mUserPortraitIv.setImageBitmap(portrait);
			
			// A null portrait never clears isSave, but it is still stored in loginer on the next
			// line.
			if(portrait!=null&&!portrait.equals(loginer.getBitPic())){
				isSave = false;
			}
			
			loginer.setBitPic(portrait);
			break;
		case RESULT_USERNAME:
			// Text results are compared with loginer's current value, so returning unchanged text
			// leaves isSave as it was.
			String name = (String) data.getCharSequenceExtra("name");
			mUserNameTv.setText(name);
			
			if(!name.equals(loginer.getUserName())){
				isSave = false;
			}
			
			loginer.setUserName(name);
			break;
		case RESULT_SUMMARY:
			String summary = (String) data.getCharSequenceExtra("summary");
			mSummaryTv.setText(summary);
			
			if(!summary.equals(loginer.getSummary())){
				isSave = false;
			}
			
			loginer.setSummary(summary);
			break;
		case RESULT_LOCATION:
			Area province  = (Area)data.getSerializableExtra("province");
			Area city  = (Area)data.getSerializableExtra("city");
			mProvinceTv.setText(province.getTitle());
			mCityTv.setText(city.getTitle());
			
			// Locations are compared by title only; a different province title or city title
			// clears isSave.
			if(!province.getTitle().equals(loginer.getProvince().getTitle())||
					!city.getTitle().equals(loginer.getCity().getTitle())){
				isSave = false;
			}
			
			loginer.setProvince(province);
			loginer.setCity(city);
			break;
		default:
			break;
		}
	}

	/**
	 * 保存用户信息
	 * 
	 * @param _loginer
	 */
	private void saveUserInfo(final User _loginer, final boolean isBack) {
		Resources resources = mContext.getResources();

		// The dialog is indeterminate and cancelable. In this class it is dismissed only by
		// userInfoHandler, so if the request throws before any callback, it stays until the user
		// cancels it.
		mLoadingDialog = ProgressDialog.show(mContext, resources
				.getString(R.string.more_userinfo_save_title), resources.getString(R.string.more_userinfo_save),
				true, true);
		mLoadingDialog.show();

		// The request runs on its own thread. Looper.prepare/loop give that thread a looper for
		// callbacks that may need one; the looper is quit safely, so loop() returns once they ran.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// 调用接口
					HttpManager.getDataCenter().updateUserInfo(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							Message msg = userInfoHandler.obtainMessage();
							// isBack travels in obj so the handler knows whether to leave the
							// screen after saving.
							msg.obj = isBack;
							msg.what = MSG_SAVE_SUCCESS;
							userInfoHandler.sendMessage(msg);
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.PICPOST, UserChangeListener.getUser().getAccessToken(), _loginer.getUserName(),
							_loginer.getSex(), _loginer.getProvince().getArea_id(), _loginer.getCity().getArea_id(),
							_loginer.getBitPic(), _loginer.getSummary());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// UI Handler
	Handler userInfoHandler = new Handler() {
		// The handler is created when the activity is constructed, on that thread's looper, so
		// these cases run on the UI thread and may touch views and fields.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_USERINFO_SUCCESS:
				// Every case dismisses mLoadingDialog, which assumes saveUserInfo has already
				// shown it.
				mLoadingDialog.dismiss();
				break;
			case MSG_USERINFO_FAIL:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.login_fail, Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_ERROR:
				mLoadingDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			case MSG_SAVE_SUCCESS:
				// 保存修改
				((MainApplication) getApplication()).memData.put("user", loginer);
				
				// This is the only place isSave returns to true, so afterwards the back button
				// stops asking.
				isSave = true;
				mLoadingDialog.dismiss();
				
				Toast.makeText(mContext, R.string.more_userinfo_save_success, Toast.LENGTH_SHORT).show();
				
				// The screen is left here only for a save started from the back prompt.
				if((Boolean)msg.obj){
					FrameActivity.back();
				}
				break;
			case MSG_REFRESH_SUCCESS:
				// 初始化布局数据
				initLayoutInfo();
				mLoadingDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 填充头部布局
	 */
	void initFrameHead() {
		// Fills the shared header that FrameActivity provides, replacing any click listeners an
		// earlier screen set on its buttons.
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();

		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
		mHeadLeftBtn.setText(R.string.head_back);
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With unsaved edits, back asks first. psClick saves with isBack true, so the
				// screen closes only on MSG_SAVE_SUCCESS and stays open if the save fails.
				if (!isSave) {
					new DialogTemplate(mContext) {
						@Override
						public void psClick(int which) {
							// 保存后返回
							saveUserInfo(loginer, true);
						}
					}.showDialog(getString(R.string.more_exit_dlg_title), getString(R.string.more_back_dlg_msg));
				} else {
					FrameActivity.back();
				}
			}
		});

		mHeadTitleTv.setText("我的资料");

		mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
		mHeadRightBtn.setText(R.string.head_save);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Save always sends the request, even when isSave is still true, and stays on this
				// screen.
				saveUserInfo(loginer, false);
			}
		});
	}
}
