/*
 * Shows the posts that match a search term passed in the launching intent, loads them page by page
 * from the data center, and opens a post's detail screen when one is tapped. getWeibo shows a
 * loading dialog and runs the search on a background thread. parserWeiboResult fills weibos on
 * that thread. searchHandler, on the UI thread, then copies weibos into shownWeibos, which is what
 * the adapter reads, and dismisses the dialog. pageIndex and position tie the adapter's more-row
 * click to the request and the handler: a fresh load resets the page to 1, while a more click
 * advances it and later brings the scroll back. The header shows the term, cut to fit, and a
 * button for writing a post on it.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lt.econimics.R;
import com.lt.econimics.adapter.AdapterCallBack;
import com.lt.econimics.adapter.WeiboAdapter;
import com.lt.econimics.datacenter.HttpManager;
import com.lt.econimics.datacenter.IDataCenter;
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.CompareWeibo;
import com.lt.econimics.utils.ResolutionUtil;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：搜索热词微博的相关详情
 */
public class HotTopicDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private Context mContext;

    /**
     * Set once in onCreate from the "name" extra. It is sent with every search request, shown as
     * the header title, and handed to the post editor as the topic; initFrameHead calls length and
     * substring on it, so it must be non-null by then.
     */
    private String condition; //搜索条件

    private PullToRefreshListView mTopicWeiboLv;

    /**
     * Each getWeibo call replaces it, and the handler dismisses whichever dialog is current when
     * its message arrives.
     */
    private ProgressDialog mLoadingDialog;

    /**
     * Codes sent from the loading thread to searchHandler: a first-page load, a more-page load
     * that also restores the scroll position, and a failed request or parse.
     */
    private static final int CONTENT_SUCCESS = 3;

    private static final int CONTENT_UPDATE_SUCCESS = 2;

    private static final int MSG_CONNECT_ERROR = 4;

    /**
     * 1-based page asked for next. A fresh load resets it to 1, and each more click adds one
     * before its request is built.
     */
    private int pageIndex = 1;

    private WeiboAdapter weiboAdapter;

    /**
     * Filled by parserWeiboResult on the loading thread: cleared on a fresh load and appended to
     * on a more load.
     */
    private List<Weibo> weibos = new ArrayList<Weibo>();

    /**
     * The rows the adapter shows: the handler copies weibos into it on the UI thread once a load
     * has parsed, so the loading thread never changes what the list view reads.
     */
    private List<Weibo> shownWeibos = new ArrayList<Weibo>();

    /**
     * Row to scroll to after a more load, one before the row that held the more button; for
     * example, lastPosition 15 gives 14.
     */
    private int position;

    /**
     * Both success cases copy the parsed list into shownWeibos and set the adapter again so the
     * list view is rebuilt from the new rows; only the update case then scrolls.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONTENT_UPDATE_SUCCESS :
                    shownWeibos.clear();
                    shownWeibos.addAll(weibos);
                    mTopicWeiboLv.setAdapter(weiboAdapter);
                    // Returns the user to the end of the earlier page after the list has been
                    // rebuilt with the appended rows.
                    mTopicWeiboLv.setSelection(position);
                    mLoadingDialog.dismiss();
                    break;
                case CONTENT_SUCCESS :
                    shownWeibos.clear();
                    shownWeibos.addAll(weibos);
                    mTopicWeiboLv.setAdapter(weiboAdapter);
                    mLoadingDialog.dismiss();
                    break;
                case MSG_CONNECT_ERROR :
                    mLoadingDialog.dismiss();
                    Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The search term is read before super.onCreate. The adapter is built over shownWeibos with a
     * callback that turns a given row into a more button; loading itself is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*
             * 获取Intent传递的参数
             */
        condition = (String)getIntent().getSerializableExtra("name");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_topic_detail);
        mContext = this;
        mTopicWeiboLv = (PullToRefreshListView)findViewById(R.id.lv_search_topic_weibo);
        // The adapter decides which row gets setMoreView; the callback only shows that row's more
        // area and wires its click to load the next page.
        weiboAdapter = new WeiboAdapter(mContext,shownWeibos,
                new AdapterCallBack() {
                    @Override
                    public void setMoreView(final int lastPosition, View convertView) {
                        LinearLayout mWeiboMoreLt = (LinearLayout) convertView.findViewById(R.id.lt_home_weibo_more);
                        mWeiboMoreLt.setVisibility(View.VISIBLE);
                        mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position and pageIndex must be set before getWeibo(true),
                                // because an update keeps pageIndex as it is and the handler reads
                                // position when the page arrives.
                                position = lastPosition -1;
                                pageIndex ++;
                                getWeibo(true);
                            }
                        });
                    }
                });
        mTopicWeiboLv.setAdapter(weiboAdapter);
        /*
        设置微博详情监听事件
         */
        mTopicWeiboLv.setOnItemClickListener(this);
    }
    
    @Override
    protected void onStart() {
        // The request runs on every onStart, not only the first, so returning to this screen
        // fetches the first page again.
        getWeibo(false);
        super.onStart();
    }

    /**
     * 请求微博
     * @param isUpdate
     * 参数说明:是更新还是刷广场微博
     */
    private void getWeibo(final boolean isUpdate){
        // A fresh load resets pageIndex to 1 before the thread reads it; an update keeps the page
        // the more click set. Only the dialog text differs between the two.
        Resources resources = mContext.getResources();
        String dailogTitle;
        if(isUpdate){
            dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
        }else{
            dailogTitle = resources.getString(R.string.home_weibo_loading_title);
            pageIndex = 1;
        }
        // The dialog is indeterminate and cancelable, so back can close it while the request goes
        // on; the handler dismisses it again when a message arrives.
        mLoadingDialog = ProgressDialog.show(mContext, null,dailogTitle,true,true);
        mLoadingDialog.show();
        new Thread(){
            public void run() {
                // The callbacks are invoked on this worker thread, so it is given its own Looper.
                // It is quit once the request has answered, so Looper.loop() runs what is queued
                // and returns. All list view and dialog updates go through searchHandler, which
                // was created on the UI thread.
                Looper.prepare();
                try {
                    // Sends the user's access token, the term, the number 16 and the current page.
                    // Success is reported only when parsing returns true; any other outcome
                    // becomes MSG_CONNECT_ERROR.
                    HttpManager.getDataCenter().searchWeibo(new IDataCenter.IDataCenterEvent() {
                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            //判断是否解析成功
                            if(parserWeiboResult(jsonStr,isUpdate)){
                                //返回消息，刷新列表
                                if(isUpdate){
                                    searchHandler.sendEmptyMessage(CONTENT_UPDATE_SUCCESS);
                                }else{
                                    searchHandler.sendEmptyMessage(CONTENT_SUCCESS);
                                }
                            }else{//解析失败
                                searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            searchHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                    }, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),condition,16,pageIndex);
                } catch (Exception e) {
                    // An exception here is only printed. If no callback has sent a message yet,
                    // the dialog stays up until the user cancels it.
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Returns false only on a JSONException, for example a body that is not JSON, a missing code,
     * or a post without a user object. A reply whose code is not 200, or that lacks result,
     * returns true without touching weibos, so the handler shows the current rows again.
     */
    private boolean parserWeiboResult(String jsonStr,boolean isUpdate) {
        try {
            JSONObject result = new JSONObject(jsonStr);
            if(result.getInt("code") == 200 && result.has("result")){

                JSONObject jsonRes = result.getJSONObject("result");
                if(!isUpdate){
                    // Clearing waits until the code check has passed, so a rejected reply keeps
                    // the earlier rows; a parse error further down leaves the list partly
                    // refilled.
                    weibos.clear();
                }
                // Here result is an object with one entry per post rather than an array, so the
                // key order does not matter once the list is sorted below.
                Iterator<String> iterator = jsonRes.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    // This entry is skipped before the cast, since every other value is read as a
                    // post object.
                    if(key.equals("seach_weibo_num")){
                        continue;
                    }
                    JSONObject jsonWeibo = (JSONObject) jsonRes.get(key);
                    //取出weibo的属性
                    Weibo weibo = new Weibo();
                    weibo.setCreateTime(jsonWeibo.optString("created_at"));
                    weibo.setId(jsonWeibo.optInt("weibo_id"));
                    weibo.setText(jsonWeibo.optString("text"));
                    weibo.setThumburl(jsonWeibo.optString("thumburl"));
                    weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
                    weibo.setFrom(jsonWeibo.optInt("weibo_from"));
                    // The original post is attached only when tr_weibo is present; otherwise the
                    // Weibo keeps whatever transfer it was created with.
                    if(jsonWeibo.has("tr_weibo")){//判断是否有转发对象
                        //是转发的微博，设置原微博
                        JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
                        Transfer tran = new Transfer();
                        tran.setText(tranObj.optString("text"));
                        tran.setTime(tranObj.optString("created_at"));
                        tran.setUname(tranObj.optString("uname"));
                        tran.setUid(tranObj.optInt("uid"));
                        weibo.setTran(tran);
                    }
                    User user = new User();
                    // getJSONObject throws when user is missing, which makes the whole parse
                    // return false.
                    JSONObject jsonUser = jsonWeibo.getJSONObject("user");
                    user.setUid(jsonUser.optInt("uid"));
                    user.setUserName(jsonUser.optString("uname"));
                    user.setPicUrl(jsonUser.optString("middle_pic"));
                    weibo.setUser(user);
                    // A fresh load replaced the list above; a "more" page is appended to it.
                    weibos.add(weibo);

                }
                // The whole list is sorted, earlier pages included, so rows from an appended page
                // can end up among the earlier ones.
                Collections.sort(weibos, new CompareWeibo()); //对数据进行排序
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 初始化界面头部
     */
    @Override
    void initFrameHead() {
        //step1. 获得头部对象实例
        RelativeLayout mHeadRt = FrameActivity.getFrameHead();
        // These views belong to the frame's shared header, so this screen overwrites what other
        // screens set on them.
        Button mHeadLeftBtn = (Button)mHeadRt.findViewById(R.id.btn_head_left);
        TextView mHeadTitleTv = (TextView)mHeadRt.findViewById(R.id.tv_head_title);
        Button mHeadRightBtn = (Button)mHeadRt.findViewById(R.id.btn_head_right);
        //step2.配置背景，文字内容以及事件响应
        //返回事件
        mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
        mHeadLeftBtn.setText(R.string.head_back);
        mHeadLeftBtn.setVisibility(View.VISIBLE);
        mHeadLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameActivity.back();
            }
        });
        //设置标题，因为是搜索的热词，所以将设置为搜索的名字
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // breakText counts how many characters of the term fit in 9/50 of the screen width, using
        // integer pixels; for example, 720 px gives 720*9/50 = 129 px. The paint uses its default
        // text size, not the title view's.
        int end = paint.breakText(condition, true, (ResolutionUtil.getWPx()*9/50), null);
        if(condition.length()>end){
            // When fewer characters fit than the term has, the title shows the first end
            // characters followed by "..".
            mHeadTitleTv.setText(condition.substring(0,end) + "..");
        }else{
            mHeadTitleTv.setText(condition);
        }
        //设置发布话题微博事件
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setText("");
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_edit);
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor with the term as the topic and the TOPIC type id, through
                // startActivity rather than inside the frame as the detail screen is.
                Intent intent = new Intent(mContext,SendWeiboActivity.class);
                intent.putExtra("topic",condition);
                intent.putExtra("type", SendWeiboActivity.SendType.TOPIC.id);
                startActivity(intent);
            }
        });
    }

    /**
     * 列表项的点击事件监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position goes straight to the adapter, so it must match the adapter's row index; the
        // post is sent as the "weibo" extra and the detail screen opens inside the frame.
        Intent intent = new Intent(mContext,WeiboDetailActivity.class);
        intent.putExtra("weibo", (Weibo)weiboAdapter.getItem(position));
        FrameActivity.startActInFrame(intent,"WeiboDetailActivity");
    }
}
