/*
 * Shows the signed-in user's profile summary, routes taps to the other screens, signs the user out
 * and checks for a newer APK, downloading and installing it when one exists. Each network job runs
 * on its own worker thread and reports back only by sending a numbered message to userInfoHandler.
 * That handler runs on the UI thread, updates the views and dismisses the shared progress dialog.
 * Profile loading starts in onStart, so it runs again each time the screen becomes visible, and
 * the header refresh button can also start it. The version check starts from the check button; a
 * positive answer leads to a confirm dialog and then the download.
 */
package com.lt.econimics.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.common.Constants;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.DialogTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity implements OnClickListener {
	private Button mAboutBtn;
	private Button mExitBtn;
	private Button mUserInfoBtn;
	private Button mFavoriteBtn;
	private Button mPKBtn;
	private Button mForcastBtn;
	private Button mReportBtn;
	private Button mCheckBtn;

	private TextView mFollowerTv;
	private TextView mFollowingTv;
	private TextView mWeiboNumTv;

	private ImageView mUserPortrait;
	private TextView mUserName;
	private LinearLayout mWeiboLt;
	private LinearLayout mFollowerLt;
	private LinearLayout mFollowingLt;

	/**
	 * Profile built from the last successful load; it stays null until then, so the user-dependent
	 * click branches ignore taps until it is set.
	 */
	private User loginer;
	private Context mContext;
	/**
	 * Only one progress dialog is tracked: each new job replaces the reference, and every handler
	 * branch dismisses whichever dialog is current.
	 */
	private ProgressDialog mLoadingDialog;

	/**
	 * APKs are downloaded into an "apk" folder under the app's root directory, and the same folder
	 * is checked first for a copy from an earlier download.
	 */
	private static final File DEST_FILE = new File(Constants.ROOT_FILE, "apk");

	/**
	 * Message codes shared by the worker threads and userInfoHandler; each value selects exactly
	 * one case in handleMessage.
	 */
	private static final int MSG_USERINFO_SUCCESS = 0;
	private static final int MSG_USERINFO_FAIL = 1;
	private static final int MSG_CONNECT_ERROR = 2;
	private static final int MSG_INSTALL_NEW = 3;
	private static final int MSG_UPDATE_NEW = 4;
	private static final int MSG_NO_UPDATE = 5;

	/**
	 * Created in a field initializer while the activity is built on the main thread, so it is
	 * bound to the main Looper and may touch views even though messages come from worker threads.
	 */
	Handler userInfoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reads loginer, which the worker thread assigns before it sends this message.
			case MSG_USERINFO_SUCCESS:
				mWeiboNumTv.setText(String.valueOf(loginer.getWeiboNum()));
				mFollowerTv.setText(String.valueOf(loginer.getFollower()));
				mFollowingTv.setText(String.valueOf(loginer.getFollowing()));
				mUserPortrait.setImageBitmap(loginer.getBitPic());
				mUserName.setText(loginer.getUserName());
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

			case MSG_INSTALL_NEW:
				mLoadingDialog.dismiss();
				// msg.obj carries the File built for the downloaded or cached APK.
				CommonUtils.installApk(mContext, (File) msg.obj);
				break;

			case MSG_UPDATE_NEW:
				mLoadingDialog.dismiss();
				// msg.obj carries the "apk_path" URL from the version check, passed on to the
				// download prompt.
				doUpdata((String) msg.obj);
				break;

			case MSG_NO_UPDATE:
				mLoadingDialog.dismiss();
				noUpdate();
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more);
		initComponent();
		// Assigned before onStart runs, and getLoginUserInfo depends on it for resources, the
		// dialog and the data center.
		mContext = this;
	}

	/**
	 * @method description 初始化控件
	 */
	private void initComponent() {
		mAboutBtn = (Button) findViewById(R.id.btn_more_about);
		mExitBtn = (Button) findViewById(R.id.btn_more_exit);
		mUserInfoBtn = (Button) findViewById(R.id.btn_more_userinfo);
		mFavoriteBtn = (Button) findViewById(R.id.btn_more_favorite);
		mPKBtn = (Button) findViewById(R.id.btn_more_pk);
		mForcastBtn = (Button) findViewById(R.id.btn_more_forecast);
		mReportBtn = (Button) findViewById(R.id.btn_more_report);

		mFollowerTv = (TextView) findViewById(R.id.tv_more_follower);
		mFollowingTv = (TextView) findViewById(R.id.tv_more_following);
		mWeiboNumTv = (TextView) findViewById(R.id.tv_more_weibonum);

		mUserPortrait = (ImageView) findViewById(R.id.iv_more_portrait);
		mUserName = (TextView) findViewById(R.id.tv_more_username);

		mWeiboLt = (LinearLayout) findViewById(R.id.lt_more_weibonum);
		mFollowerLt = (LinearLayout) findViewById(R.id.lt_more_follower);
		mFollowingLt = (LinearLayout) findViewById(R.id.lt_more_following);

		mCheckBtn = (Button) findViewById(R.id.btn_more_check);

		mAboutBtn.setOnClickListener(this);
		mExitBtn.setOnClickListener(this);
		mUserInfoBtn.setOnClickListener(this);
		mFavoriteBtn.setOnClickListener(this);
		mPKBtn.setOnClickListener(this);
		mForcastBtn.setOnClickListener(this);
		mReportBtn.setOnClickListener(this);

		mUserPortrait.setOnClickListener(this);
		mWeiboLt.setOnClickListener(this);
		mFollowerLt.setOnClickListener(this);
		mFollowingLt.setOnClickListener(this);

		mCheckBtn.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here rather than in onCreate refreshes the counters whenever the user comes back
		// to this screen.
		getLoginUserInfo();
	}

	/**
	 * @method description 获取用户信息
	 */
	private void getLoginUserInfo() {
		Resources resources = mContext.getResources();
		// Cancelable dialog; the reply still arrives later and its handler message dismisses the
		// current dialog.
		mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_update), true, true);
		mLoadingDialog.show();

		new Thread() {
			public void run() {
				// Gives the worker thread its own Looper, which the data-center call may expect on
				// the calling thread.
				Looper.prepare();

				try {
					HttpManager.getDataCenter().getLoginUserInfo(new IDataCenterEvent() {
						public void onDataRequestSucc(String jsonStr) {
							JSONObject jsonUserInfo = null;

							try {
								JSONObject result = new JSONObject(jsonStr);
								// The server sends "code" as a string, so it is cast and parsed; a
								// number there would make the cast throw ClassCastException, which
								// the JSONException catch does not handle.
								int code = Integer.parseInt((String) result.get("code"));

								jsonUserInfo = result.getJSONObject("result");
								if (code != 200)
									return;
							} catch (JSONException e) {
								userInfoHandler.sendEmptyMessage(MSG_USERINFO_FAIL);
								e.printStackTrace();
								return;
							}

							loginer = new User();
							CommonUtils.initUserInfo(jsonUserInfo, loginer, mContext);
							// Copies the uid from the user already in the application's shared
							// memData onto the new profile, so the stored uid carries over after
							// the refresh.
							User user = (User) ((MainApplication) getApplication()).memData.get("user");

							if (user != null) {
								loginer.setUid(user.getUid());
							}
							((MainApplication) getApplication()).memData.put("user", loginer);
							// The shared memData entry is replaced before the UI is told, so other
							// screens reading "user" see the new profile.
							userInfoHandler.sendEmptyMessage(MSG_USERINFO_SUCCESS);
						}

						public void onDataRequestFail(int errorCode, String jsonStr) {
							userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// quitSafely before loop makes loop return once the messages already due are
				// handled, so the thread ends instead of waiting forever.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	@Override
	void initFrameHead() {
		// Sets up the header bar shared through FrameActivity: the message navigation is hidden,
		// the left button reloads the profile and the right button opens the user info screen.
		RelativeLayout mHeadRt = FrameActivity.getFrameHead();
		Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
		TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
		Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
		LinearLayout tmpLt = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
		tmpLt.setVisibility(View.GONE);

		mHeadLeftBtn.setBackgroundResource(R.drawable.btn_header_refresh);
		mHeadLeftBtn.setText("");
		mHeadLeftBtn.setVisibility(View.VISIBLE);
		mHeadLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getLoginUserInfo();
			}
		});

		mHeadTitleTv.setVisibility(View.VISIBLE);
		mHeadTitleTv.setText(R.string.more_title);

		mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
		mHeadRightBtn.setText(R.string.head_set);
		mHeadRightBtn.setVisibility(View.VISIBLE);
		mHeadRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Not before the user info has loaded
				if (loginer == null)
					return;
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("user", loginer);
				FrameActivity.startActInFrame(intent, "UserInfoActivity");
			}
		});
	}

	/**
	 * @method description 控件点击事件监听
	 * @param view
	 */
	public void onClick(View view) {
		// Views are matched by identity in order; branches that need loginer fall through and do
		// nothing while it is null.
		if (view.equals(mAboutBtn)) {
			FrameActivity.startActInFrame(new Intent(mContext, AboutActivity.class), "AboutActivity");
		} else if (view.equals(mExitBtn)) {
			new DialogTemplate(mContext) {
				@Override
				public void psClick(int which) {
					// Sign-out clears the stored account through UserChangeListener, resets the
					// remembered tab to 0 so the next session opens on the first tab, opens the
					// login screen and finishes this activity.
					SharedPreferences preferences = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
					UserChangeListener.getUser().resetUserInfo(preferences);
					SharedPreferences prefirence = MoreActivity.this.getSharedPreferences("libraryInfo",
							Activity.MODE_PRIVATE);
					Editor edit = prefirence.edit();
					edit.putInt("current_tab", 0);
					edit.commit();
					mContext.startActivity(new Intent(mContext, LoginAcitivity.class));
					finish();
				}
			}.showCommonExitDialog(getString(R.string.more_exit_dlg_msg));
		} else if (view.equals(mUserInfoBtn) && loginer != null) {
			Intent intent = new Intent(mContext, UserInfoActivity.class);
			intent.putExtra("user", loginer);
			FrameActivity.startActInFrame(intent, "UserInfoActivity");
		} else if (view.equals(mFavoriteBtn)) {
			FrameActivity.startActInFrame(new Intent(mContext, FavoriteActivity.class), "FavoriteActivity");
		} else if (view.equals(mPKBtn)) {
			FrameActivity.startActInFrame(new Intent(mContext, PkActivity.class), "PkActivity");
		} else if (view.equals(mForcastBtn)) {
			// Users with is_create equal to 1 go to ForcastEndActivity; everyone else, including a
			// null loginer before loading, goes to ForcastActivity.
			if (loginer != null && loginer.getIs_create() == 1) {
				Intent intent = new Intent(mContext, ForcastEndActivity.class);
				intent.putExtra("user", loginer);
				FrameActivity.startActInFrame(intent, "ForcastEndActivity");
			} else {
				Intent intent = new Intent(mContext, ForcastActivity.class);
				intent.putExtra("user", loginer);
				FrameActivity.startActInFrame(intent, "ForcastActivity");
			}
		} else if (view.equals(mReportBtn)) {
			Intent intent = new Intent(mContext, SendWeiboActivity.class);
			intent.putExtra("topic", getString(R.string.more_suggestion_title));
			intent.putExtra("type", SendWeiboActivity.SendType.TOPIC.id);
			startActivity(intent);
		} else if (view.equals(mUserPortrait) && loginer != null) {
			Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
			intent.putExtra("user_id", loginer.getUid());
			intent.putExtra("user_name", loginer.getUserName());
			FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
		} else if (view.equals(mWeiboLt) && loginer != null) {
			Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
			intent.putExtra("user_id", loginer.getUid());
			// The tag picks the list UserDetailInfoActivity opens with: 0 for posts here, 1 for
			// followers and 2 for following below.
			intent.putExtra("tag", 0);
			intent.putExtra("user_name", loginer.getUserName());
			FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
		} else if (view.equals(mFollowerLt) && loginer != null) {
			Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
			intent.putExtra("user_id", loginer.getUid());
			intent.putExtra("tag", 1);
			intent.putExtra("user_name", loginer.getUserName());
			FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
		} else if (view.equals(mFollowingLt) && loginer != null) {
			Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
			intent.putExtra("user_id", loginer.getUid());
			intent.putExtra("tag", 2);
			intent.putExtra("user_name", loginer.getUserName());
			FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
		} else if (view.equals(mCheckBtn)) {
			Resources resources = mContext.getResources();
			// Version check: the server compares the app's version code with its latest and
			// answers with "isupdate" and "apk_path".
			mLoadingDialog = ProgressDialog.show(mContext, null, resources.getString(R.string.connect_get), true, true);
			mLoadingDialog.show();

			new Thread() {
				public void run() {
					Looper.prepare();
					try {
						HttpManager.getDataCenter().checkVersion(new IDataCenterEvent() {
							public void onDataRequestSucc(String jsonStr) {
								JSONObject jsonVersionInfo = null;
								try {
									JSONObject result = new JSONObject(jsonStr);
									// A "result" object must be present even when the code is not
									// 200, or getJSONObject throws and a connection error is
									// shown.
									int code = Integer.parseInt((String) result.get("code"));
									jsonVersionInfo = result.getJSONObject("result");
									if (code != 200)
										return;
								} catch (JSONException e) {
									userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
									e.printStackTrace();
									return;
								}

								// optInt gives 0 when "isupdate" is missing, so a missing flag is
								// treated as no update.
								if (jsonVersionInfo.optInt("isupdate") == 1) {
									Message msg = userInfoHandler.obtainMessage();
									msg.what = MSG_UPDATE_NEW;
									msg.obj = jsonVersionInfo.optString("apk_path");
									userInfoHandler.sendMessage(msg);
								} else {
									userInfoHandler.sendEmptyMessage(MSG_NO_UPDATE);
								}
							}

							public void onDataRequestFail(int errorCode, String jsonStr) {
								userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						}, HttpManager.HttpMethod.POST, CommonUtils.getVerCode(mContext),
								"YOUR_APP_KEY");
					} catch (Exception e) {
						// Unlike the profile loader, an exception thrown by the request itself is
						// reported here, so the dialog is dismissed.
						userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						e.printStackTrace();
					}

					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		}
	}

	/**
	 * @method description 下载最新软件包
	 * @param path
	 *            最新软件的URL
	 */
	private void doUpdata(final String path) {
		// Asks before downloading; only the positive button starts the download thread.
		new DialogTemplate(mContext) {

			@Override
			public void psClick(int which) {
				// This dialog is not cancelable, so the user waits until the handler dismisses it
				// on install or error.
				mLoadingDialog = ProgressDialog.show(mContext, getString(R.string.dialog_update_wait_title),
						getString(R.string.dialog_update_wait_content), true);
				mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mLoadingDialog.show();

				new Thread() {
					public void run() {
						Looper.prepare();

						// The APK name comes from the URL; the final file and its ".tmp" partner
						// both sit in DEST_FILE.
						String apkName = CommonUtils.getApkName(path);
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(path);
						File file = null;

						try {
							File target = new File(DEST_FILE, apkName);
							HttpResponse response = client.execute(get);
							InputStream is = response.getEntity().getContent();
							FileOutputStream fileOutputStream = null;

							// A complete APK from an earlier download is installed directly,
							// without writing anything to disk.
							if (target.exists()) {
								Message msg = userInfoHandler.obtainMessage();
								msg.obj = target;
								msg.what = MSG_INSTALL_NEW;
								userInfoHandler.sendMessage(msg);

								return;
							}

							// Data is written to a ".tmp" file first and renamed only after the
							// whole stream is read, so an interrupted download never leaves a
							// partial file under the final APK name.
							if (is != null) {
								if (!DEST_FILE.exists()) {
									createDirs(DEST_FILE);
								}

								// For example, "econ_2.apk" gives "econ_2.tmp"; a name without a
								// dot makes substring throw, which the catch reports as a
								// connection error.
								file = new File(DEST_FILE, apkName.substring(0, apkName.lastIndexOf(".")) + ".tmp");
								if (!file.exists())
									file.createNewFile();

								fileOutputStream = new FileOutputStream(file);
								byte[] buf = new byte[1024];
								int ch = -1;

								// Copies in 1024-byte chunks until read returns -1 at the end of
								// the stream.
								while ((ch = is.read(buf)) != -1) {
									fileOutputStream.write(buf, 0, ch);
								}
							}

							fileOutputStream.flush();
							fileOutputStream.close();
							is.close();

							// The rename result is not checked; target already names the final
							// path, so the install message carries it either way.
							file.renameTo(new File(DEST_FILE, apkName));

							Message msg = userInfoHandler.obtainMessage();
							msg.obj = target;
							msg.what = MSG_INSTALL_NEW;
							userInfoHandler.sendMessage(msg);
						} catch (Exception e) {
							// Any network or file error, including a missing target folder, ends
							// in the generic connection error toast.
							userInfoHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							e.printStackTrace();
						}

						// Ends this worker thread's Looper the same way the other jobs do.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}.start();
			}

		}.showCheckDialog(getString(R.string.dialog_download), getString(R.string.dialog_cancle),
				getString(R.string.dialog_update_title), getString(R.string.dialog_update_content));
	}

	/**
	 * @method description 无更新信息对话框
	 */
	private void noUpdate() {
		// The positive click is empty: the dialog only tells the user that no newer version
		// exists.
		new DialogTemplate(mContext) {
			@Override
			public void psClick(int which) {

			}
		}.showNoneVersionDialog();
	}

	/**
	 * @method description 创建文件夹
	 * @param file
	 */
	private void createDirs(File file) {
		// mkdirs creates any missing parent folders as well; an existing folder is left as it is.
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
	}

}
