/*
 * Signs a user in by email and password, either from the form or automatically on resume when a
 * registered user is already known. doLogin validates the input locally, shows a progress dialog
 * and runs the network login on a worker thread. The JSON reply becomes a User kept in application
 * memory, and on success the token and credentials are saved. The worker only posts message codes
 * to loginHandler, which runs on the UI thread and closes the dialog, shows errors or moves on to
 * the main frame. Passwords are sent and stored as MD5 digests, and a saved digest is recognised
 * so it is not hashed twice.
 */
package com.lt.econimics.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.User;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.MD5Generator;
import com.lt.econimics.utils.UserChangeListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录Activity
 */
public class LoginAcitivity extends Activity implements OnClickListener {

    /**
     * Message codes the login worker posts to loginHandler; each case there closes the loading
     * dialog.
     */
    private static final int MSG_LOGIN_FAIL = 0;
    private static final int MSG_LOGIN_SUCCESS = 1;
    private static final int MSG_CONNECT_ERROR = 2;
    private static final int MSG_LOGIN_PARAM_ERROR = 3;

    private Button mRegBtn, mLoginBtn;
    private EditText mNameEt, mPasswordEt;
    private Context mContext;
    private TextView mErrorTipsTv; // 登录错误提示
    /**
     * Created in doLogin before the worker starts, so every handler case can dismiss it.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mRegBtn = (Button) findViewById(R.id.btn_reg);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mNameEt = (EditText) findViewById(R.id.et_login_userName);
        mPasswordEt = (EditText) findViewById(R.id.et_login_password);
        mErrorTipsTv = (TextView) findViewById(R.id.tv_login_errorTips);

        mRegBtn.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);

        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserChangeListener user = UserChangeListener.getUser();
        // Auto-login runs only in the registered or logged-in states; the saved name and password
        // are shown and sent without a tap.
        if (isRegistered(user)) {
            if (!CommonUtils.isNetworkAvailable(mContext)) {
                CommonUtils.settingNetwork(mContext);
            } else {
                mNameEt.setText(user.getUserName());
                mPasswordEt.setText(user.getPassword());
                doLogin(user.getUserName(), user.getPassword());
            }
        }
    }

    // 是否处于注册状态
    private boolean isRegistered(UserChangeListener user) {
        return (user.getState() == UserChangeListener.State.REG_NO_LOGIN)
                || (user.getState() == UserChangeListener.State.LOGIN_IN);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mLoginBtn)) {
            if (!CommonUtils.isNetworkAvailable(mContext)) {
                CommonUtils.settingNetwork(mContext);
            } else {
                doLogin(mNameEt.getText().toString(), mPasswordEt.getText().toString());
            }
        } else if (v.equals(mRegBtn)) {
            startActivity(new Intent(mContext, RegisterActivity.class));
        }
    }

    /**
     * Created while the activity is constructed on the UI thread, so messages from the worker are
     * handled there and may touch views.
     */
    Handler loginHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOGIN_FAIL:
                mLoadingDialog.dismiss();
                Toast.makeText(mContext, R.string.login_fail, Toast.LENGTH_SHORT).show();
                break;
            case MSG_LOGIN_SUCCESS:
                mLoadingDialog.dismiss();
                mErrorTipsTv.setVisibility(View.INVISIBLE);
                // On success the frame opens and this screen finishes, so back does not return to
                // login.
                startActivity(new Intent(mContext, FrameActivity.class));
                LoginAcitivity.this.overridePendingTransition(-1, -1);
                LoginAcitivity.this.finish();
                break;
            case MSG_CONNECT_ERROR:
                mLoadingDialog.dismiss();
                Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                break;
            case MSG_LOGIN_PARAM_ERROR:
                mLoadingDialog.dismiss();
                // A 401 reply shows the inline tip instead of a toast.
                setErrorTip(R.string.login_param_error);
                break;
            default:
                break;
            }
        };
    };

    private void doLogin(final String userName, final String passowrd) {
        // The saved password is already the MD5 that login sends; it is sent as it is.
        final String digest = isSavedDigest(passowrd) ? passowrd : MD5Generator.getMD5(passowrd);
        // A validation failure only shows a tip and sends nothing; the dialog and the worker start
        // only after it passes.
        if (isLocalCheckable(userName, passowrd)) {
            Resources resources = mContext.getResources();
            // The last argument makes the dialog cancelable, so the user can dismiss it while the
            // request runs.
            mLoadingDialog = ProgressDialog.show(mContext, resources.getString(R.string.connect_loading_title),
                    resources.getString(R.string.connect_loading), true, true);
            mLoadingDialog.show();

            new Thread() {
                public void run() {

                    // Gives the worker thread its own Looper before the data center call runs on
                    // it.
                    Looper.prepare();
                    try {
                        HttpManager.getDataCenter().login(new IDataCenterEvent() {

                            @Override
                            public void onDataRequestSucc(String jsonStr) {
                                JSONObject result;
                                int code;
                                String acsToken;
                                try {
                                    result = new JSONObject(jsonStr);
                                    // The code field is read as a string and parsed, e.g. "200"
                                    // becomes 200; the user object is built and stored before that
                                    // code is checked.
                                    code = Integer.parseInt((String) result.get("code"));

                                    JSONObject jsonUser = result.getJSONObject("result");
                                    acsToken = jsonUser.getString("access_token");

                                    String name = jsonUser.getString("nikename");
                                    String picUrl = jsonUser.getString("middle_pic");
                                    User user = new User();
                                    user.setBitPic(ImageUtil.getUrlScaleImage(picUrl, 70));
                                    user.setUserName(name);
                                    user.setPicUrl(picUrl);
                                    user.setIs_create(jsonUser.optInt("is_creat", 0));
                                    // A missing is_creat or uid defaults to 0 instead of failing
                                    // the parse.
                                    user.setUid(jsonUser.optInt("uid", 0));
                                    ((MainApplication) getApplication()).memData.put("user", user);

                                } catch (JSONException e) {
                                    // Bad JSON or any missing required field reports a generic
                                    // failure and skips the code check, so nothing is saved.
                                    loginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                                    e.printStackTrace();
                                    return;
                                }

                                // Only code 200 stores the token and credentials; the saved
                                // password is the digest, which later auto-logins resend
                                // unchanged.
                                if (code == 200) {
                                    UserChangeListener.getUser().setToken(acsToken);
                                    // 保存登陆状态
                                    SharedPreferences preferences = getSharedPreferences("AccountInfo",
                                            Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("userName", userName);
                                    editor.putString("password", digest);
                                    editor.commit();

                                    loginHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                                } else if (code == 401) {
                                    loginHandler.sendEmptyMessage(MSG_LOGIN_PARAM_ERROR);
                                } else {
                                    loginHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
                                }
                            }

                            @Override
                            public void onDataRequestFail(int errorCode, String jsonStr) {
                                // Every transport failure maps to the connection error toast,
                                // whatever errorCode is.
                                loginHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

                            }
                        }, HttpMethod.POST, userName, digest, "YOUR_APP_KEY");
                    } catch (Exception e) {
                        // An exception thrown by the call itself is only printed; no handler
                        // message is sent from here.
                        e.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }.start();

        }
    }

    /**
     * 检测用户名，密码 正确性
     */
    private boolean isLocalCheckable(String userName, String password) {
        boolean result = true;

        String regEmail = "^([a-z0-9A-Z])+([-|\\.]+[a-z0-9A-Z])?+[a-z0-9A-Z]*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pat = Pattern.compile(regEmail);
        Matcher mat = pat.matcher(userName);

        // An email failure sets the tip's text and colour but, unlike setErrorTip, leaves its
        // visibility unchanged.
        if (!mat.find()) {
            result = false;
            mErrorTipsTv.setTextColor(Color.RED);
            mErrorTipsTv.setText(R.string.reg_errortips_email);
        } else if ((password.length() < 6 || password.length() > 16) && !isSavedDigest(password)) {
            result = false;
            setErrorTip(R.string.reg_errortips_psdlength);
        }
        return result;
    }

    // Whether password is the saved MD5 (the auto-login fills it in).
    private boolean isSavedDigest(String password) {
        UserChangeListener user = UserChangeListener.getUser();
        // True only when a registered user exists and the text equals that user's stored password
        // exactly; typing the same characters by hand matches too.
        return isRegistered(user) && password.equals(user.getPassword());
    }

    private void setErrorTip(int tip) {
        // Reveals the tip only if it is hidden, then always turns it red and sets the text.
        if (mErrorTipsTv.isShown() == false) {
            mErrorTipsTv.setVisibility(View.VISIBLE);
        }
        mErrorTipsTv.setTextColor(Color.RED);
        mErrorTipsTv.setText(tip);
    }
}
