/*
 * Shows a feed of weibo posts. A logged-in user gets the friends' timeline, paged by post ID; a
 * logged-out user gets a recommendation list, paged by index. onStart, the header's refresh button
 * and the "more" row each start a worker thread that calls the data center. On success, the
 * callback parses the JSON into the shared static weibos list and sends a message to weiboHandler,
 * which on the main thread builds a new HomeWeiboAdapter over that list and dismisses the loading
 * dialog. The isUpdate and isFresh flags decide whether the list is cleared, whether mFreshNum is
 * counted and which message is sent.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.model.enums.WeiboType;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.CompareWeibo;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.ImageUtil;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.DialogTemplate;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐界面
 */
public class HomeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The worker threads send one of these what values. Each success code picks how the handler
     * rebuilds the list: 3 for a plain load, 0 for a refresh with a count toast, and 2 for
     * load-more, which also restores the scroll position.
     */
    private final static int HOME_WEIBO_SUCCESS = 3;
    private final static int HOME_WEIBO_FRESH_SUCCESS = 0;
    private final static int HOME_WEIBO_UPDATE_SUCCESS = 2;
    private final static int MSG_CONNECT_ERROR = 4;
    /* 标识ListView的加载位置 */
    private static int weiboPosition = 0;
    /**
     * After each load this adapter is replaced rather than updated, and onItemClick reads rows
     * from whichever adapter is current.
     */
    private HomeWeiboAdapter weiboAdapter;
    /**
     * Each getKankan or getWeibo call creates a new dialog and stores it here; the handler
     * dismisses whichever dialog was stored last.
     */
    private ProgressDialog mLoadingDialog; // loading 框
    private Context mContext; // 上下文
    private PullToRefreshListView mHomeWeiboLv;
    private ImageView homeIv;
    /**
     * Set only by parserResult, from the "android_pic" key, on the worker thread. The handler
     * reads it and shows it over the list while isShow is true.
     */
    private Bitmap frontPic; // 推荐页图片
    // 推荐页面
    private static final List<Weibo> weibos = new ArrayList<Weibo>();
    /**
     * Written by the parsers only on a refresh and read by the refresh branch for its toast; it
     * keeps its old value when a refresh parses no posts.
     */
    private int mFreshNum; // 刷新的微博数
    /**
     * Page number sent by getKankan, so only the logged-out list uses it.
     */
    private int pageIndex = 1;
    /**
     * Set to false for good once homeIv is tapped, so later loads in this activity instance no
     * longer show frontPic.
     */
    private boolean isShow = true;// 判断是否显示图片
    // handler处理
    Handler weiboHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created with the activity on the main thread, so these branches may
            // touch views even though the messages come from worker threads.
            switch (msg.what) {
                case HOME_WEIBO_FRESH_SUCCESS:
                    if (frontPic != null && isShow) {
                        homeIv.setVisibility(View.VISIBLE);
                        homeIv.setImageBitmap(frontPic);
                    }
                    // The new adapter copies weibos at this moment, so later changes made by a
                    // parser thread reach the screen only with the next message.
                    weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
                    mHomeWeiboLv.setAdapter(weiboAdapter);
                    mLoadingDialog.dismiss();
                    // A count of 0 means the post that was first before the refresh is still
                    // first; any other count is put into the update_new string.
                    if (mFreshNum == 0) {
                        showToast(getString(R.string.update_none));
                    } else {
                        showToast(getString(R.string.update_new, mFreshNum));
                    }
                    break;
                case HOME_WEIBO_UPDATE_SUCCESS:
                    weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
                    mHomeWeiboLv.setAdapter(weiboAdapter);
                    // The "more" row set weiboPosition to the row before the old last row, so
                    // after the rebuild the list scrolls back to where the user tapped.
                    mHomeWeiboLv.setSelection(weiboPosition);
                    mLoadingDialog.dismiss();
                    break;
                case HOME_WEIBO_SUCCESS:
                    if (frontPic != null && isShow) {
                        homeIv.setVisibility(View.VISIBLE);
                        homeIv.setImageBitmap(frontPic);
                    }
                    weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
                    mHomeWeiboLv.setAdapter(weiboAdapter);
                    mLoadingDialog.dismiss();
                    break;
                // Sent for request failures, JSON errors and, in getKankan, exceptions thrown
                // while making the request. It falls through into default, which only breaks.
                case MSG_CONNECT_ERROR:
                    mLoadingDialog.dismiss();
                    Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        mContext = this;
        mHomeWeiboLv = (PullToRefreshListView) findViewById(R.id.lv_home_weibo);
        // Until onStart's load replies, this first adapter shows whatever the static weibos list
        // still holds, which may be posts from an earlier instance.
        weiboAdapter = new HomeWeiboAdapter(mContext, weibos);
        homeIv = (ImageView) findViewById(R.id.iv_home);
        mHomeWeiboLv.setAdapter(weiboAdapter);
        mHomeWeiboLv.setOnItemClickListener(this);
        // Tapping the cover image hides it, re-attaches the current adapter and sets isShow to
        // false, so the handler's success branches stop showing frontPic.
        homeIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                homeIv.setVisibility(View.GONE);
                mHomeWeiboLv.setAdapter(weiboAdapter);
                isShow = false;
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs on every start, not only on creation, so coming back to this screen reloads the
        // first page. A logged-in load passes -1 for both ID bounds.
        if (UserChangeListener.getUser().isLogin()) {
            getWeibo(-1, false, false, -1);
        } else {// 未登录
        // 获取看看推荐
            getKankan(false, false);
        }
        super.onStart();
    }

    /**
     * getKankan:(获取看看推荐的数据). <br/>
     * 
     * @param isUpdate 是否是更新
     * @param isFresh 否是刷新
     */
    private void getKankan(final boolean isUpdate, final boolean isFresh) {
        // Loads the logged-out list on a worker thread. With isUpdate it appends the next page;
        // with isFresh it asks for page 1 again and counts the new posts; with neither it is a
        // plain first load.
        Resources resources = mContext.getResources();
        // a fresh load (start, refresh) asks for the first page again
        if (!isUpdate)
            pageIndex = 1;
        // The last argument makes the dialog cancelable, so the user can close it while the worker
        // keeps running; the handler still calls dismiss later.
        mLoadingDialog = ProgressDialog.show(mContext, resources.getString(R.string.connect_loading_title),
                resources.getString(R.string.connect_loading), true, true);
        mLoadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // The worker gets its own Looper before the request. That way any Handler the data
                // center may create on this thread has a queue. The request has answered by the
                // time loop() runs; quitSafely lets it deliver what is queued and return.
                Looper.prepare();
                try {
                    // pageIndex is read when the request is made, while the message type comes
                    // from the isUpdate and isFresh values captured when getKankan was called.
                    HttpManager.getDataCenter().getKankanWeibo(new IDataCenter.IDataCenterEvent() {

                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            // The parser runs on this worker thread and fills the shared weibos
                            // list before the message is sent, so the handler sees the parsed
                            // posts.
                            if (parserKankanWeibo(jsonStr, isUpdate, isFresh)) {
                                if (isUpdate)
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
                                else if (isFresh)
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_FRESH_SUCCESS);
                                else
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
                            } else {// 数据解析错误
                                weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);// 连接错误
                        }
                    }, HttpManager.HttpMethod.POST, "YOUR_APP_KEY", 16, pageIndex);
                } catch (Exception e) {
                    weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);// 连接错误
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * parserKankanWeibo:(解析看看推荐的数据). <br/>
     * 
     * @param jsonStr
     * @param isUpdate
     * @param isFresh
     * @return
     */
    private boolean parserKankanWeibo(String jsonStr, boolean isUpdate, boolean isFresh) {
        // Returns false only on a JSONException, for example malformed text or a post without a
        // "user" object. A non-200 code, a missing result or an empty array still return true and
        // leave weibos as it was.
        try {
            JSONObject result = new JSONObject(jsonStr);
            int code = result.getInt("code");
            if (code == 200 && result.has("result")) {
                JSONArray jsonWeibos = result.getJSONArray("result");
                if (jsonWeibos != null && jsonWeibos.length() > 0) {
                    int lastWeiboId = 0;
                    // Saves the ID of the current first post before any clearing, so the number of
                    // new posts can be found after the sort. With an empty list it stays 0.
                    if (isFresh && weibos.size() > 0) {// 刷新
                        lastWeiboId = weibos.get(0).getId();
                    }
                    // The list is cleared only once the reply holds at least one post, so an empty
                    // page keeps the old list on screen. An update appends the new page instead.
                    if (!isUpdate)
                        weibos.clear(); // 清除数据
                    JSONObject jsonWeibo;
                    for (int i = 0; i < jsonWeibos.length(); i++) {
                        jsonWeibo = (JSONObject) jsonWeibos.get(i);
                        // 解析数据
                        Weibo weibo = new Weibo();
                        weibo.setCreateTime(jsonWeibo.optString("created_at"));
                        weibo.setId(jsonWeibo.optInt("weibo_id"));
                        weibo.setText(jsonWeibo.optString("text"));
                        weibo.setThumburl(jsonWeibo.optString("thumburl"));
                        weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
                        weibo.setFrom(jsonWeibo.optInt("weibo_from"));
                        if (jsonWeibo.has("tr_weibo")) {
                            JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
                            Transfer tran = new Transfer();
                            tran.setText(tranObj.optString("text"));
                            tran.setTime(tranObj.optString("created_at"));
                            tran.setUname(tranObj.optString("uname"));
                            tran.setUid(tranObj.optInt("uid"));
                            weibo.setTran(tran);
                        }
                        User user = new User();
                        JSONObject jsonUser = jsonWeibo.getJSONObject("user");
                        user.setUid(jsonUser.optInt("uid"));
                        user.setUserName(jsonUser.optString("uname")); // 用户名
                        user.setPicUrl(jsonUser.optString("middle_pic"));
                        weibo.setUser(user);
                        weibos.add(weibo);
                    }
                    // CompareWeibo puts appended and refreshed posts into one order, and the
                    // new-post count below depends on that order.
                    Collections.sort(weibos, new CompareWeibo());
                    if (isFresh && weibos.size() > 0) {// 刷新
                        // mFreshNum becomes the index where the saved post now sits; for example,
                        // if ID 50 is found at index 3, three posts come before it. If no post
                        // matches, the last pass sets mFreshNum to the list size.
                        for (int i = 0; i < weibos.size(); i++) {
                            if (weibos.get(i).getId() == lastWeiboId) {
                                mFreshNum = i;
                                break;
                            }
                            if (i == (weibos.size() - 1)) {
                                mFreshNum = weibos.size();
                            }
                        }
                    }

                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false; // 解析异常
        }
    }

    /**
     * 根据http获取推荐微博数据
     * 
     * getWeibo
     * 
     * @param since_id 若指定此参数，则返回ID比since_id大的Weibo（即比since_id时间晚的Weibo）
     * @param isUpdate 是否更新ListView的数据
     * @param isFresh 是否是刷新
     * @param max_id 若指定此参数，则返回ID小于或等于max_id的Weibo
     */
    private void getWeibo(final int since_id, final boolean isUpdate, final boolean isFresh, final int max_id) {
        // The chosen string is shown as the dialog's message, with no title, and load-more has its
        // own string.
        Resources resources = mContext.getResources();
        String dailogTitle;
        if (isUpdate)
            dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
        else
            dailogTitle = resources.getString(R.string.home_weibo_loading_title);
        mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
        mLoadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                // The same Looper setup as in getKankan, for the same reason.
                Looper.prepare();
                try {
                    // Asks for WeiboType.ALL posts with the logged-in user's access token, and
                    // passes since_id and max_id through unchanged.
                    HttpManager.getDataCenter().getFriendsWeibo(new IDataCenter.IDataCenterEvent() {

                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            if (parserResult(jsonStr, isUpdate, isFresh)) {
                                if (isUpdate)
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
                                else if (isFresh)
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_FRESH_SUCCESS);
                                else
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
                            } else {// 数据解析错误
                                weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);// 连接错误
                        }
                    }, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), WeiboType.ALL.getType(),
                            since_id, max_id, 16, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();

    }

    /**
     * 解析网络请求数据
     * 
     * parserResult
     * 
     * @param jsonStr json字符串
     * @param isUpdate 是否加载更多
     * @param isFresh 是否是刷新
     * @return true : json解析成功 false : json解析异常
     */
    private boolean parserResult(String jsonStr, boolean isUpdate, boolean isFresh) {
        // Unlike parserKankanWeibo, this method clears a non-update list as soon as the code is
        // 200 and a result exists, before any post is read, so a reply with no posts leaves the
        // list empty.
        try {
            JSONObject result = new JSONObject(jsonStr);
            int code = result.getInt("code");
            if (code == 200 && result.has("result")) {
                int lastWeiboId = 0;
                if (isFresh && weibos.size() > 0) {// 刷新
                    lastWeiboId = weibos.get(0).getId();
                }
                if (!isUpdate)
                    weibos.clear(); // 清除数据

                // Here "result" is an object, not an array: two keys hold extra data and every
                // other key holds one post. keys() gives no defined order, which the sort below
                // makes up for.
                JSONObject jsonRes = result.getJSONObject("result");
                JSONObject jsonWeibo;
                Iterator<String> iterator = jsonRes.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equals("android_pic")) {// 图片
                        // Fetches the cover bitmap from the URL on this worker thread. If the key
                        // is absent, frontPic keeps its old value.
                        frontPic = ImageUtil.getUrlBitMap(jsonRes.optString(key));
                    } else if (key.equals("statistics_num")) {// 统计数，忽略
                    } else {// 微博
                        jsonWeibo = (JSONObject) jsonRes.get(key);
                        // 解析数据
                        Weibo weibo = new Weibo();
                        weibo.setCreateTime(jsonWeibo.optString("created_at"));
                        weibo.setId(jsonWeibo.optInt("weibo_id"));
                        weibo.setText(jsonWeibo.optString("text"));
                        weibo.setThumburl(jsonWeibo.optString("thumburl"));
                        weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
                        weibo.setFrom(jsonWeibo.optInt("weibo_from"));
                        weibo.setComment(jsonWeibo.optInt("comment"));
                        weibo.setTranspond(jsonWeibo.optInt("transpond"));
                        // The explicit default of 0 matches what the other optInt calls return
                        // when a key is missing.
                        weibo.setIs_favorite(jsonWeibo.optInt("is_favorite", 0));
                        weibo.setTranspond_id(jsonWeibo.optInt("transpond_id"));
                        User user = new User();
                        JSONObject jsonUser = jsonWeibo.getJSONObject("user");
                        user.setUid(jsonUser.optInt("uid"));
                        user.setUserName(jsonUser.optString("uname")); // 用户名
                        user.setPicUrl(jsonUser.optString("middle_pic"));
                        weibo.setUser(user);
                        if (jsonWeibo.has("tr_weibo")) {
                            JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
                            Transfer tran = new Transfer();
                            tran.setText(tranObj.optString("text"));
                            tran.setTime(tranObj.optString("created_at"));
                            tran.setUname(tranObj.optString("uname"));
                            tran.setUid(tranObj.optInt("uid"));
                            weibo.setTran(tran);
                        }
                        weibos.add(weibo);
                    }
                }
                Collections.sort(weibos, new CompareWeibo());
                // Same count as for the logged-out list: if the old newest post is not found,
                // every post counts as new.
                if (isFresh && weibos.size() > 0) {// 刷新
                    for (int i = 0; i < weibos.size(); i++) {
                        if (weibos.get(i).getId() == lastWeiboId) {
                            mFreshNum = i;
                            break;
                        }
                        if (i == (weibos.size() - 1)) {
                            mFreshNum = weibos.size();
                        }
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false; // 解析异常
        }
    }

    /**
     * Sets up the header that FrameActivity owns for this screen: the left button refreshes, the
     * right button opens the post editor or a login prompt, and the message navigation row is
     * hidden.
     */
    @Override
    void initFrameHead() {

        // 初始化上方布局
        RelativeLayout mHeadRt = FrameActivity.getFrameHead();
        Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
        TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
        Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
        LinearLayout msgNavLt = (LinearLayout) mHeadRt.findViewById(R.id.lt_head_msg_nav);
        msgNavLt.setVisibility(View.GONE);

        // 左边按钮
        mHeadLeftBtn.setBackgroundResource(R.drawable.btn_header_refresh);
        mHeadLeftBtn.setText("");
        mHeadLeftBtn.setVisibility(View.VISIBLE);
        mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 刷新
                // Login state is checked at click time, not when the header was built. Both
                // loaders get isFresh set to true, so the toast reports the number of new posts.
                if (getLoginUser() != null && UserChangeListener.getUser().isLogin()) {
                    getWeibo(-1, false, true, -1);
                } else {
                    getKankan(false, true);
                }
            }
        });

        // A logged-in user with a known login user sees their name, a logged-out user sees
        // head_kankan, and a logged-in state with getLoginUser returning null leaves the title
        // blank.
        if (getLoginUser() != null && UserChangeListener.getUser().isLogin()) {
            mHeadTitleTv.setVisibility(View.VISIBLE);
            mHeadTitleTv.setText(getLoginUser().getUserName());
        } else if (!UserChangeListener.getUser().isLogin()) {
            mHeadTitleTv.setText(R.string.head_kankan);
        } else {
            mHeadTitleTv.setText("");
        }
        // 右边按钮
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_edit);
        mHeadRightBtn.setText("");
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 写微博
                if (UserChangeListener.getUser().isLogin()) {
                    startActivity(new Intent(mContext, SendWeiboActivity.class)); // 发表微博
                } else {
                    // When logged out, this dialog's psClick opens LoginAcitivity and leaves this
                    // activity open.
                    new DialogTemplate(mContext) {
                        @Override
                        public void psClick(int which) {
                            startActivity(new Intent(mContext, LoginAcitivity.class));
                        }
                    }.showLoginDialog();
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (UserChangeListener.getUser().isLogin()) {
            // The Weibo is taken from the current adapter's copy and passed as an extra, then the
            // detail screen starts inside FrameActivity under the tag "WeiboDetailActivity".
            Intent intent = new Intent(mContext, WeiboDetailActivity.class);
            intent.putExtra("weibo", (Weibo) weiboAdapter.getItem(position));
            FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
        } else {
            // Unlike the header's login prompt, this one also finishes the activity after starting
            // LoginAcitivity.
            new DialogTemplate(mContext) {
                @Override
                public void psClick(int which) {
                    startActivity(new Intent(mContext, LoginAcitivity.class));
                    finish();
                }
            }.showLoginDialog();
        }
    }

    /***************************** 内部类 HomeWeiboAdapter ****************************/
    /**
     * 首页微博数据适配器
     */
    private class HomeWeiboAdapter extends BaseAdapter {

        private Context mContext;
        private List<Weibo> weibos;
        /**
         * One shared loader from getImageLoader serves both the portraits and the thumbnails of
         * every row.
         */
        private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public HomeWeiboAdapter(Context context, List<Weibo> _weibos) {
            this.mPaint.setTextAlign(Paint.Align.LEFT);
            mContext = context;
            // 使用副本：加载线程改写weibos时不影响正在显示的列表
            weibos = new ArrayList<Weibo>(_weibos);
        }

        @Override
        public int getCount() {
            return weibos.size();
        }

        @Override
        public Object getItem(int position) {
            return weibos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are list positions, not post IDs.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not used, so parts the layout
            // hides by default, such as the forward block and the more row, start hidden and are
            // shown only for the rows that need them.
            LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item,
                    null);
            // 显示
            Weibo weibo = weibos.get(position);
            ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait); // 用户头像
            asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
            TextView mNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username); // 用户名
            mNameTv.setText(weibo.getUser().getUserName());
            TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content); // 微博正文
            mContentTv.setText(SpannableTool.txtToImg(weibo.getText(), mContext));

            TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from); // 微博来源
            mFromTv.setText(weibo.getFrom());
            ImageView mContentIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content); // 缩略图
            // The try covers both the thumbnail load and the date formatting. If either throws,
            // the stack trace is printed and the row is still built without that part.
            try {
                // The thumbnail loads only when both URLs are present.
                if (!TextUtils.isEmpty(weibo.getThumburl()) && !TextUtils.isEmpty(weibo.getThumbmiddleurl())) {
                    asyncImageLoader.loadContentImage(position, weibo.getThumburl(), weibo.getThumbmiddleurl(),
                            mContentIv);
                }
                TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time); // 更新时间
                mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // 显示转发的内容
            if (weibo.getTran() != null) {
                Transfer transfer = weibo.getTran();
                LinearLayout tranLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_weibo_transfer_content);
                tranLt.setVisibility(View.VISIBLE);
                TextView mContentTransfer = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_transfer_content); // 微博正文
                // The forwarded author's "@name:" is wrapped in a font string and the forwarded
                // text is appended; Html.fromHtml then renders the markup.
                String fontStr = CommonUtils.getFontStr("#1E5F96", "@" + transfer.getUname() + ":");
                fontStr += transfer.getText();
                mContentTransfer.setText(Html.fromHtml(fontStr));

            }
            // Only the last row, and only when the list holds at least 16 posts (the count both
            // requests ask for), gets the "more" control; a shorter list shows none.
            if (position == getCount() - 1) {// 最后一个item
                if (getCount() >= 16) {
                    setMoreView(position, mWeiboLt);
                }
            }
            return mWeiboLt;
        }

        /**
         * 设置加载更多的View
         * 
         * @param position 最后一个item的位置
         * @param mWeiboLt 加载更多的View所在的容器
         */
        private void setMoreView(final int position, LinearLayout mWeiboLt) {
            LinearLayout mWeiboMoreLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_home_weibo_more); // 加载框
            mWeiboMoreLt.setVisibility(View.VISIBLE);
            mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // weibos here is the adapter's copy, so position indexes the rows on screen. A
                    // logged-in load asks for IDs up to the last post's ID minus one, so for a
                    // last ID of 120 it sends max_id 119, and isUpdate true appends the result to
                    // the list.
                    weiboPosition = position - 1; // 记录加载更多数据之前的位置
                    if (UserChangeListener.getUser().isLogin()) {
                        getWeibo(-1, true, false, weibos.get(position).getId() - 1);
                    } else {
                        // Logged-out lists page by index instead of by ID. pageIndex grows here;
                        // a refresh or a fresh start sets it back to 1.
                        pageIndex++;
                        getKankan(true, false);
                    }
                }
            });
        }
    }
    /***************************** 内部类 HomeWeiboAdapter end ****************************/
}
