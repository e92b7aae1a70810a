/*
 * Registers a new account. The form is first checked locally, then one worker thread runs three
 * requests in a chain: the email check's success callback calls checkName, and the name check's
 * success callback calls register. The data center sends each request synchronously and calls back
 * on the calling thread, so the whole chain stays on that one worker thread. Every outcome is
 * posted as a message code to regHandler. On the main thread it dismisses the loading dialog and
 * either shows an error or saves the account and closes the screen. mEmail and mPassword carry the
 * submitted credentials from doRegister to the success case.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.MD5Generator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Activity
 */
public class RegisterActivity extends Activity implements OnClickListener {

    /**
     * Outcome codes posted to regHandler; each one maps to one case there.
     */
    private static final int MSG_REG_FAIL = 0;
    private static final int MSG_REG_SUCCESS = 1;
    private static final int MSG_CONNECT_ERROR = 2;
    private static final int MSG_EMAIL_EXIST = 3;
    private static final int MSG_NAME_EXIST = 4;

    /**
     * Request code for the terms screen. onActivityResult ticks the checkbox only for this code
     * combined with RESULT_OK.
     */
    private static final int REQUEST_LEGAL = 1;

    private EditText mEmailEt, mNameEt, mPasswordEt, mRePasswordEt;
    private CheckBox mLegalCb;
    private TextView mLegalTv;
    private Button mRegisterBtn;
    private TextView mErrorTipsTv; // 注册错误提示
    private Context mContext;
    private ProgressDialog mLoadingDialog;

    // 注册成功后保存的账号
    private String mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        mEmailEt = (EditText) findViewById(R.id.et_reg_email);
        mNameEt = (EditText) findViewById(R.id.et_reg_name);
        mPasswordEt = (EditText) findViewById(R.id.et_reg_password);
        mRePasswordEt = (EditText) findViewById(R.id.et_reg_repassword);
        mLegalCb = (CheckBox) findViewById(R.id.cb_reg_legal);
        mLegalTv = (TextView) findViewById(R.id.tv_reg_legal);
        mRegisterBtn = (Button) findViewById(R.id.btn_reg_register);
        mErrorTipsTv = (TextView) findViewById(R.id.tv_reg_errorTips);

        mLegalTv.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

        mContext = this;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mLegalTv)) {
            startActivityForResult(new Intent(mContext, LegalActivity.class), REQUEST_LEGAL);
        } else if (v.equals(mRegisterBtn)) {
            // Without a network the user is sent to the network settings, and no request is made.
            if (!CommonUtils.isNetworkAvailable(mContext)) {
                CommonUtils.settingNetwork(mContext);
            } else {
                doRegister(mEmailEt.getText().toString(), mNameEt.getText().toString(),
                        mPasswordEt.getText().toString(), mRePasswordEt.getText().toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 在条款页点了同意
        if (requestCode == REQUEST_LEGAL && resultCode == Activity.RESULT_OK) {
            mLegalCb.setChecked(true);
        }
    }

    /**
     * Built on the main thread during construction, so its cases run on the UI thread even though
     * the worker thread posts the messages.
     */
    Handler regHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REG_FAIL:
                mLoadingDialog.dismiss();
                Toast.makeText(mContext, R.string.reg_fail, Toast.LENGTH_SHORT).show();
                break;
            case MSG_REG_SUCCESS:
                mLoadingDialog.dismiss();
                mErrorTipsTv.setVisibility(View.INVISIBLE);
                // 保存账号，回到登录页后自动登录
                SharedPreferences preferences = getSharedPreferences("AccountInfo", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("userName", mEmail);
                editor.putString("password", MD5Generator.getMD5(mPassword));
                // commit writes synchronously, so the account is saved before finish closes the
                // screen.
                editor.commit();
                RegisterActivity.this.finish();
                break;
            case MSG_CONNECT_ERROR:
                mLoadingDialog.dismiss();
                Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                break;
            case MSG_EMAIL_EXIST:
                mLoadingDialog.dismiss();
                setErrorTip(R.string.reg_errortips_invalid_email);
                break;
            case MSG_NAME_EXIST:
                mLoadingDialog.dismiss();
                setErrorTip(R.string.reg_errortips_invalid_name);
                break;
            default:
                break;
            }
        };
    };

    /**
     * 先检查邮箱、昵称是否已被使用，再注册
     */
    private void doRegister(final String email, final String name, final String password, String rePassword) {
        // When a local rule fails, isLocalCheckable has already shown the tip and nothing is sent.
        if (isLocalCheckable(email, name, password, rePassword)) {
            // Kept in fields because the success case in regHandler needs them after the chain
            // completes.
            mEmail = email;
            mPassword = password;
            Resources resources = mContext.getResources();
            mLoadingDialog = ProgressDialog.show(mContext, resources.getString(R.string.connect_loading_title),
                    resources.getString(R.string.connect_loading), true, true);
            mLoadingDialog.show();

            new Thread() {
                public void run() {

                    Looper.prepare();
                    try {
                        HttpManager.getDataCenter().checkEmail(new IDataCenterEvent() {

                            @Override
                            public void onDataRequestSucc(String jsonStr) {
                                int exist = parseExist(jsonStr);
                                if (exist == 1) {
                                    regHandler.sendEmptyMessage(MSG_EMAIL_EXIST);
                                } else if (exist == 0) {
                                    // Called inside this callback, still on the worker thread, so
                                    // the name check starts only once the email is known to be
                                    // free.
                                    checkName(email, name, password);
                                } else {
                                    // parseExist returned -1, meaning a non-200 code or a reply
                                    // that could not be read.
                                    regHandler.sendEmptyMessage(MSG_REG_FAIL);
                                }
                            }

                            @Override
                            public void onDataRequestFail(int errorCode, String jsonStr) {
                                regHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                            }
                        }, HttpMethod.POST, email, "YOUR_APP_KEY");
                    } catch (Exception e) {
                        regHandler.sendEmptyMessage(MSG_REG_FAIL);
                        e.printStackTrace();
                    }
                    // Calling quitSafely before loop makes loop return right away, which ends the
                    // thread once the chain has finished.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }.start();
        }
    }

    private void checkName(final String email, final String name, final String password) {
        try {
            HttpManager.getDataCenter().checkName(new IDataCenterEvent() {

                @Override
                public void onDataRequestSucc(String jsonStr) {
                    int exist = parseExist(jsonStr);
                    if (exist == 1) {
                        regHandler.sendEmptyMessage(MSG_NAME_EXIST);
                    } else if (exist == 0) {
                        // Still on the worker thread; registration starts only after both the
                        // email and the name are known to be free.
                        register(email, name, password);
                    } else {
                        regHandler.sendEmptyMessage(MSG_REG_FAIL);
                    }
                }

                @Override
                public void onDataRequestFail(int errorCode, String jsonStr) {
                    regHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                }
            }, HttpMethod.POST, name, "YOUR_APP_KEY");
        } catch (Exception e) {
            regHandler.sendEmptyMessage(MSG_REG_FAIL);
            e.printStackTrace();
        }
    }

    private void register(String email, String name, String password) {
        try {
            HttpManager.getDataCenter().register(new IDataCenterEvent() {

                @Override
                public void onDataRequestSucc(String jsonStr) {
                    int code;
                    try {
                        JSONObject result = new JSONObject(jsonStr);
                        // A code that is not a number makes parseInt throw NumberFormatException,
                        // which is not caught here. It leaves the request call and reaches the
                        // catch in register, which also posts MSG_REG_FAIL.
                        code = Integer.parseInt(result.getString("code"));
                    } catch (JSONException e) {
                        regHandler.sendEmptyMessage(MSG_REG_FAIL);
                        e.printStackTrace();
                        return;
                    }

                    if (code == 200) {
                        regHandler.sendEmptyMessage(MSG_REG_SUCCESS);
                    } else {
                        regHandler.sendEmptyMessage(MSG_REG_FAIL);
                    }
                }

                @Override
                public void onDataRequestFail(int errorCode, String jsonStr) {
                    regHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                }
                // 与登录一样发送密码的MD5
            }, HttpMethod.POST, email, name, MD5Generator.getMD5(password), "YOUR_APP_KEY");
        } catch (Exception e) {
            regHandler.sendEmptyMessage(MSG_REG_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * 解析检查结果：1 已被使用，0 可用，-1 出错
     */
    private int parseExist(String jsonStr) {
        try {
            JSONObject result = new JSONObject(jsonStr);
            int code = Integer.parseInt(result.getString("code"));
            if (code == 200) {
                // Only an exist value of exactly 1 counts as taken; any other number means free.
                // For example, {"code":"200","result":{"exist":2}} gives 0, while a missing result
                // or exist throws and gives -1.
                return result.getJSONObject("result").getInt("exist") == 1 ? 1 : 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached for non-200 codes and for parse errors; callers treat -1 as a registration
        // failure.
        return -1;
    }

    /**
     * 检测邮箱，昵称，密码，条款
     */
    private boolean isLocalCheckable(String email, String name, String password, String rePassword) {
        boolean result = true;

        String regEmail = "^([a-z0-9A-Z])+([-|\\.]+[a-z0-9A-Z])?+[a-z0-9A-Z]*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern pat = Pattern.compile(regEmail);
        Matcher mat = pat.matcher(email);

        // The rules are tested in order, and only the first one that fails sets a tip.
        if (!mat.find()) {
            result = false;
            setErrorTip(R.string.reg_errortips_email);
        } else if (name.length() < 2 || name.length() > 10) {
            // 与修改昵称的长度限制相同
            result = false;
            // The length rule above counts each allowed Chinese character as one unit, so a
            // two-character Chinese nickname meets the 2 to 10 limit.
            setErrorTip(R.string.reg_errortips_name);
        } else if (!Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9_]+$").matcher(name).find()) {
            // 昵称只能是中文、字母、数字和下划线
            result = false;
            setErrorTip(R.string.reg_errortips_nametype);
        } else if (password.length() < 6 || password.length() > 16) {
            // Length is checked before equality, so a too-short password gets the length tip even
            // when the two fields differ.
            result = false;
            setErrorTip(R.string.reg_errortips_psdlength);
        } else if (!password.equals(rePassword)) {
            result = false;
            setErrorTip(R.string.reg_errortips_psdequal);
        } else if (!mLegalCb.isChecked()) {
            result = false;
            setErrorTip(R.string.reg_errortips_disagree_terms);
        }
        return result;
    }

    private void setErrorTip(int tip) {
        // Makes the tip visible on first use and colours it red for every message.
        if (mErrorTipsTv.isShown() == false) {
            mErrorTipsTv.setVisibility(View.VISIBLE);
        }
        mErrorTipsTv.setTextColor(Color.RED);
        mErrorTipsTv.setText(tip);
    }
}
