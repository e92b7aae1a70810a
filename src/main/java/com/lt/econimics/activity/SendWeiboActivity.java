/*
 * Composes and submits one of three kinds of post: a new post with an optional camera photo, a
 * reply to an existing post, or a forward of one. The kind is chosen by the integer "type" extra
 * of the launching Intent. onCreate wires the views, reads the extras into type, weibo and
 * transWeiboId, then queues a message so the text field takes focus. The header's send button
 * copies the text into weibo, rejects more than 140 characters, and otherwise calls sendWeibo,
 * which shows a progress dialog and runs the HTTP request on a new thread. The request callbacks
 * report back only through handler messages, which either close the screen or show a toast.
 */
package com.lt.econimics.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.MainApplication;
import com.lt.econimics.R;
import com.lt.econimics.adapter.EmotionAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter.IDataCenterEvent;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.model.enums.Emotion;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.UserChangeListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编写新微博
 */
public class SendWeiboActivity extends Activity implements OnClickListener,
        OnItemClickListener {

    /**
     * Message codes for handler; 0, 1 and 2 are distinct, so handleMessage picks each case by
     * msg.what alone.
     */
    private static final int WEIBO_SEND_WEIBO_SUCCESS_WHAT = 1;
    private static final int WEIBO_SEND_WEIBO_FAIL_WHAT = 2;
    /**
     * Request code for the camera Intent; onActivityResult reads the photo only when the returned
     * requestCode matches it.
     */
    private static final int PHOTO_PICK_WITH_DATA = 3022;
    private static final int WEIBO_SOFTINPUT_INIT_WHAT = 0;
    /**
     * Created anew by each sendWeibo call and null until the first send, which is why the failure
     * case checks it before dismissing.
     */
    private ProgressDialog mLoadingDialog;
    private Context mContext;
    /**
     * The post being composed: REPLY stores the target id here, the send button stores the text,
     * and onActivityResult stores the photo.
     */
    private Weibo weibo = new Weibo();
    /**
     * Stays null when the type extra matches none of the SendType ids, and the worker then takes
     * the new-post branch.
     */
    private SendType type;
    /**
     * Id of the post to forward, set only for TRANSMIT; 0 if the extra is absent.
     */
    private int transWeiboId;
    /**
     * Each id equals the integer passed as the "type" extra, and initContentByType and initHead
     * compare the extra against these ids. TOPIC posts go out through the new-post request.
     */
    public enum SendType {
        REPLY(1), TOPIC(2), TRANSMIT(3);
        public int id;

        SendType(int typeId){
            this.id = typeId;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it dispatches
     * on that thread's looper. The worker thread's callbacks use it to reach the dialog, the
     * keyboard and the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success closes the dialog, hides the keyboard and ends the activity.
                // mLoadingDialog is not null-checked here because success only follows a sendWeibo
                // call, which created it.
                case WEIBO_SEND_WEIBO_SUCCESS_WHAT:
                    mLoadingDialog.dismiss();
                    InputMethodManager m = (InputMethodManager) SendWeiboActivity.this.mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
                    finish();
                    break;
                case WEIBO_SEND_WEIBO_FAIL_WHAT:
                    // Failure can also come from the length check in initHead before any send,
                    // while mLoadingDialog is still null; msg.obj carries the toast text as a
                    // String.
                    if (mLoadingDialog != null) mLoadingDialog.dismiss();
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case WEIBO_SOFTINPUT_INIT_WHAT:
                    // Arrives through the message queue, so focus is requested only after onCreate
                    // has returned.
                    mContentEt.requestFocus();
                    break;
            }
        }
    };

    private GridView mEmotionGv;
    private EmotionAdapter mEmotionAdp;
    private EditText mContentEt;
    private ImageButton mAtBtn;
    private ImageButton mExpressionBtn;
    private ImageButton mHuatiBtn;
    private ImageButton mPhotoBtn;
    private ImageButton mStockBtn;
    private ImageView mPicIv;
    private LinearLayout mCommentLt;
    private CheckBox mCommentCb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendweibo);
        mContext = this;
        // initHead reads the type extra itself, so it can run before initContentByType sets type.
        this.initHead();
        mEmotionGv = (GridView) findViewById(R.id.gv_send_weibo_face);
        mContentEt = (EditText) findViewById(R.id.et_send_weibo_content);
        mAtBtn = (ImageButton) findViewById(R.id.btn_send_weibo_at);
        mExpressionBtn = (ImageButton) findViewById(R.id.btn_send_weibo_expression);
        mHuatiBtn = (ImageButton) findViewById(R.id.btn_send_weibo_huati);
        mPhotoBtn = (ImageButton) findViewById(R.id.btn_send_weibo_photo);
        mStockBtn = (ImageButton) findViewById(R.id.btn_send_weibo_stock);
        mPicIv = (ImageView) findViewById(R.id.iv_send_weibo_pic);
        mCommentLt = (LinearLayout) findViewById(R.id.lt_trans_comment);
        mCommentCb = (CheckBox) findViewById(R.id.cb_comment);

        mAtBtn.setOnClickListener(this);
        mExpressionBtn.setOnClickListener(this);
        mHuatiBtn.setOnClickListener(this);
        mPhotoBtn.setOnClickListener(this);
        mStockBtn.setOnClickListener(this);
        // The grid shows MainApplication.emotions; onItemClick reads the tapped item back from
        // this adapter by position.
        mEmotionAdp = new EmotionAdapter(mContext, MainApplication.emotions);
        mEmotionGv.setAdapter(mEmotionAdp);
        mEmotionGv.setOnItemClickListener(this);

        // Must follow the findViewById calls, since it changes mCommentLt, mContentEt and
        // mPhotoBtn.
        this.initContentByType(this.getIntent());
        handler.sendEmptyMessage(WEIBO_SOFTINPUT_INIT_WHAT);
    }

    /**
     * Reads the "type" extra, which is 0 when absent, and prepares the screen. A value matching no
     * id leaves the defaults: a blank new post.
     */
    private void initContentByType(Intent intent) {

        if (SendType.REPLY.id == intent.getIntExtra("type", 0)) {
            type = SendType.REPLY;
            // The reply target's id; sendWeiboReply reads it back later with weibo.getId().
            weibo.setId(intent.getIntExtra("weibo_id", 0));
            mCommentLt.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_comment)).setText(R.string.weibo_reply_reply);
            // The photo button is disabled for replies; only the new-post request passes
            // weibo.getBitPic().
            this.mPhotoBtn.setEnabled(false);
        } else if(SendType.TOPIC.id == intent.getIntExtra("type", 0)){
            type = SendType.TOPIC;
            // Pre-fills the topic wrapped in '#', so topic "abc" gives "#abc#".
            mContentEt.setText("#"+intent.getStringExtra("topic")+"#");
        } else if(SendType.TRANSMIT.id == intent.getIntExtra("type", 0)){
            // The checkbox row is shown for forwards and replies, and its state becomes the 1 or
            // -1 flag sent with the request.
            mCommentLt.setVisibility(View.VISIBLE);
            type = SendType.TRANSMIT;
            this.transWeiboId = intent.getIntExtra("weibo_id", 0);
        }
    }

    /**
     * Builds the shared header: a back button, a title chosen by the type extra, and the send
     * button that starts the post.
     */
    void initHead() {
        final Button mHeadLeftBtn = (Button) findViewById(R.id.btn_head_left);
        final TextView mHeadTitleTv = (TextView) findViewById(R.id.tv_head_title);
        final Button mHeadRightBtn = (Button) findViewById(R.id.btn_head_right);

        // 头部Title
        mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
        mHeadLeftBtn.setText(R.string.head_back);
        mHeadLeftBtn.setVisibility(View.VISIBLE);
        mHeadLeftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager m = (InputMethodManager) SendWeiboActivity.this.mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard through the content field's window token before leaving.
                m.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
                finish();
            }
        });

        // TOPIC and unknown types fall through to the new-post title.
        if (SendType.TRANSMIT.id == this.getIntent().getIntExtra("type", 0)) {
            mHeadTitleTv.setText(R.string.weibo_transmit);
        } else if (SendType.REPLY.id == this.getIntent().getIntExtra("type",
                0)) {
            mHeadTitleTv.setText(R.string.weibo_comment);
        } else {
            mHeadTitleTv.setText(R.string.weibo_send_title);
        }

        // 头部右按钮
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_headsend_selector);
        mHeadRightBtn.setText(R.string.head_send);
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Copies the current text into weibo on every press, so the latest edit is what
                // goes out; the reply request takes its text from here.
                SendWeiboActivity.this.weibo.setText(mContentEt.getText()
                        .toString());
                // String.length() counts UTF-16 units, so 140 passes and 141 shows the too-long
                // toast through the failure message without opening the dialog.
                if (SendWeiboActivity.this.weibo.getText().length() > 140) {
                    Message msg = SendWeiboActivity.this.handler.obtainMessage(
                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                            getString(R.string.weibo_send_extra_length));
                    handler.sendMessage(msg);
                } else {
                    // Calls the activity's sendWeibo(Weibo), not the worker's private method of
                    // the same name.
                    sendWeibo(SendWeiboActivity.this.weibo);
                }
            }
        });
    }

    /**
     * 监听Back键按下事件: 表情面板显示时先关闭面板并消费该事件, 否则交给父类处理.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // isShown is false when the grid is GONE, so Back then reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mEmotionGv.isShown()) {
            mEmotionGv.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // EditText.append adds the emotion's name at the end of the field, not at the cursor, and
         // the grid then closes.
         String content = ((Emotion) mEmotionAdp.getItem(position)).getName();
         mContentEt.append(content);
         mEmotionGv.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by comparison with the stored fields, so each button registered
        // in onCreate needs a branch here.
        if (v.equals(mExpressionBtn)) {
            if (mEmotionGv.isShown()) {// 表情图片正显示，再点就关闭
                mEmotionGv.setVisibility(View.GONE);
            } else {
                // 显示表情图片
                mEmotionGv.setVisibility(View.VISIBLE);
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else if (v.equals(mHuatiBtn)) {
            setSpanContent("#插入话题#", 1, 5);
        } else if (v.equals(mPhotoBtn)) {
            // The camera writes the picture to a fixed file, and onActivityResult reads it back
            // from that path, not from the result Intent.
            Intent intent = getMakePicIntent();
            startActivityForResult(intent, PHOTO_PICK_WITH_DATA);
        } else if (v.equals(mStockBtn)) {
            // 1 and 7 mark the six characters between the two '$' signs.
            setSpanContent("$请输入股票名$", 1, 7);

        } else if (v.equals(mAtBtn)) {
            // 1 and 7 mark the six characters after '@', which run to the end of the tip.
            setSpanContent("@请输入用户名", 1, 7);
        }
    }

    /**
     * 在已有内容后追加提示文字，高亮其中的占位部分并选中它
     */
    private void setSpanContent(String strTip, int lightStart, int lightEnd) {
        // The selection end equals lightEnd, so the placeholder is exactly what gets
        // selected and typing replaces it. Example: existing text "ab" plus "#插入话题#" with 1 and 5
        // selects positions 3 to 7, the four characters between the two '#' signs.
        final String content = mContentEt.getText().toString();

        // Span positions are relative to the tip; setSelection below adds the old text's length to
        // them.
        SpannableString mSpHuati = new SpannableString(strTip);
        mSpHuati.setSpan(new BackgroundColorSpan(0xFFFFFF00), lightStart,
                lightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The whole text is replaced, not appended. Concatenating with a String makes it plain
        // text, so neither the field's spans nor the tip's background span survive; only the
        // selection marks the placeholder.
        mContentEt.setText(content + mSpHuati, TextView.BufferType.SPANNABLE);
        // Both ends stay inside the new text because each lightEnd passed by onClick is at most
        // the tip's length.
        mContentEt.setSelection(content.length() + lightStart, content.length()
                + lightEnd);
    }

    /**
     * Sets EXTRA_OUTPUT so the camera writes to temp.jpg on external storage; every capture
     * overwrites that same file.
     */
    protected Intent getMakePicIntent() {
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                .fromFile(new File(Environment.getExternalStorageDirectory(),
                        "temp.jpg")));
        return takePictureIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves weibo's picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PHOTO_PICK_WITH_DATA) {
                // Reads the same path that getMakePicIntent handed to the camera.
                Bitmap photo = ImageUtil.getCompressBit(Environment.getExternalStorageDirectory() + "/temp.jpg");
                // Stored even when null; only the preview update is skipped in that case.
                weibo.setBitPic(photo);
                if (photo != null) {
                    // The preview gets a copy scaled by ImageUtil.scaleImage with 70, while weibo
                    // keeps the compressed bitmap.
                    mPicIv.setImageBitmap(ImageUtil.scaleImage(photo, 70));
                }
            }
        }
    }

    /**
     * 发送微博（新微博、评论或转发）
     *
     * @param weibo
     */
    private void sendWeibo(final Weibo weibo) {

        final Resources resources = mContext.getResources();
        // Indeterminate and cancelable. Cancelling only closes the dialog; the worker keeps going,
        // and its result message still arrives.
        mLoadingDialog = ProgressDialog.show(mContext, null,
                resources.getString(R.string.weibo_send_info_title), true, true);
        mLoadingDialog.show();
        // The worker thread calls Looper.prepare() and Looper.loop() so that callbacks posted to
        // it can run there; the request has answered by the time loop() runs, and quitSafely lets
        // it deliver what is queued and return, so the thread ends.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // REPLY and TRANSMIT turn the checkbox into 1 when checked and -1 otherwise. Any
                // other type, including null, sends a new post.
                if (type == SendType.REPLY) {
                    if (mCommentCb.isChecked()) {
                        sendWeiboReply(weibo, 1);
                    } else {
                        sendWeiboReply(weibo, -1);
                    }
                } else if (type == SendType.TRANSMIT) {
                    if (mCommentCb.isChecked()) {
                        sendWeiboTransmit(weibo, 1);
                    } else {
                        sendWeiboTransmit(weibo, -1);
                    }
                } else {
                    // Inside this anonymous class the worker's own sendWeibo shadows the
                    // activity's method, so this starts the upload rather than another thread.
                    sendWeibo(weibo);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }

            // Forwards post transWeiboId with the text read straight from the field; an empty
            // field sends the weibo_empty_tip string instead. The weibo argument is not read.
            private void sendWeiboTransmit(Weibo weibo, int haveComment) {
                String contant = mContentEt.getText().toString();
                if (TextUtils.isEmpty(contant)) {
                    contant = getString(R.string.weibo_empty_tip);
                }
                try {
                    // The callback runs on whatever thread HttpManager uses and answers only
                    // through handler messages.
                    HttpManager.getDataCenter().transmit(
                            new IDataCenterEvent() {

                                @Override
                                public void onDataRequestSucc(String jsonStr) {
                                    try {
                                        final JSONObject result = new JSONObject(jsonStr);
                                        // Success needs both a code of 200 and a "result" key. A
                                        // missing or non-integer code throws JSONException and
                                        // ends in the failure toast.
                                        if (result.getInt("code") != 200 ) {
                                            Message msg = handler
                                                    .obtainMessage(
                                                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                            getString(R.string.weibo_send_fail));
                                            handler.sendMessage(msg);
                                            return;
                                        }

                                        if (result.has("result")) {
                                            handler.sendEmptyMessage(WEIBO_SEND_WEIBO_SUCCESS_WHAT);
                                        } else {
                                            Message msg = handler
                                                    .obtainMessage(
                                                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                            getString(R.string.weibo_send_fail));
                                            handler.sendMessage(msg);
                                        }
                                    }catch (JSONException e) {
                                        Message msg = handler
                                                .obtainMessage(
                                                        WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                        getString(R.string.weibo_send_fail));
                                        handler.sendMessage(msg);
                                        e.printStackTrace();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onDataRequestFail(int errorCode,
                                                              String jsonStr) {
                                    Message msg = handler
                                            .obtainMessage(
                                                    WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                    getString(R.string.weibo_send_fail));
                                    handler.sendMessage(msg);
                                }
                            }, HttpManager.HttpMethod.POST,
                            UserChangeListener.getUser().getAccessToken(),transWeiboId, contant, haveComment);
                } catch (Exception e) {
                    // Exceptions thrown while building or starting the request, such as from the
                    // access-token lookup, give the same failure toast.
                    Message msg = handler.obtainMessage(
                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                            getString(R.string.weibo_send_fail));
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

            // Replies to weibo.getId() with the text stored by the send button. The -1 before
            // have_transfer is a fixed argument, and have_transfer is the checkbox flag.
            private void sendWeiboReply(Weibo weibo, int have_transfer) {
                try {
                    HttpManager.getDataCenter().sendWeiboReply(
                            new IDataCenterEvent() {

                                @Override
                                public void onDataRequestSucc(String jsonStr) {
                                    try {
                                        JSONObject result = new JSONObject(jsonStr);
                                        // Same rule as for forwards: code 200 plus a "result" key,
                                        // otherwise the send-fail toast.
                                        if (result.getInt("code") != 200 ) {
                                            Message msg = handler
                                                    .obtainMessage(
                                                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                            getString(R.string.weibo_send_fail));
                                            handler.sendMessage(msg);
                                            return;
                                        }

                                        if (result.has("result")) {
                                            handler.sendEmptyMessage(WEIBO_SEND_WEIBO_SUCCESS_WHAT);
                                        } else {
                                            Message msg = handler
                                                    .obtainMessage(
                                                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                            getString(R.string.weibo_send_fail));
                                            handler.sendMessage(msg);
                                        }
                                    } catch (JSONException e) {
                                        Message msg = handler
                                                .obtainMessage(
                                                        WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                        getString(R.string.weibo_send_fail));
                                        handler.sendMessage(msg);
                                        e.printStackTrace();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onDataRequestFail(int errorCode,
                                                              String jsonStr) {
                                    // Transport failures ignore errorCode and jsonStr and show the
                                    // generic send-fail text.
                                    Message msg = handler
                                            .obtainMessage(
                                                    WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                    getString(R.string.weibo_send_fail));
                                    handler.sendMessage(msg);
                                }
                            }, HttpManager.HttpMethod.POST,
                            UserChangeListener.getUser().getAccessToken(), weibo.getId(), weibo.getText(), -1, have_transfer);
                } catch (Exception e) {
                    Message msg = handler.obtainMessage(
                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                            getString(R.string.weibo_send_fail));
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

            // New posts use PICPOST with the text and weibo.getBitPic(), which is null unless a
            // photo was captured and read back.
            private void sendWeibo(final Weibo weibo) {
                try {

                    HttpManager.getDataCenter().sendWeibo(
                            new IDataCenterEvent() {

                                @Override
                                public void onDataRequestSucc(String jsonStr) {
                                    // As for replies and transmits, only code 200 is a success.
                                    try {
                                        if (new JSONObject(jsonStr).getInt("code") == 200) {
                                            handler.sendEmptyMessage(WEIBO_SEND_WEIBO_SUCCESS_WHAT);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        // A parse error falls through to the failure message
                                        // below, the same as a code other than 200.
                                        e.printStackTrace();
                                    }
                                    Message msg = handler
                                            .obtainMessage(
                                                    WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                    getString(R.string.weibo_send_fail));
                                    handler.sendMessage(msg);
                                }

                                @Override
                                public void onDataRequestFail(int errorCode,
                                                              String jsonStr) {
                                    // As for the other requests, errorCode and jsonStr are not
                                    // shown; the user sees only the generic failure text.
                                    Message msg = handler
                                            .obtainMessage(
                                                    WEIBO_SEND_WEIBO_FAIL_WHAT,
                                                    getString(R.string.weibo_send_fail));
                                    handler.sendMessage(msg);
                                }
                            }, HttpManager.HttpMethod.PICPOST,
                            UserChangeListener.getUser().getAccessToken(), weibo.getText(), weibo.getBitPic());
                } catch (Exception e) {
                    Message msg = handler.obtainMessage(
                            WEIBO_SEND_WEIBO_FAIL_WHAT,
                            getString(R.string.weibo_send_fail));
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
