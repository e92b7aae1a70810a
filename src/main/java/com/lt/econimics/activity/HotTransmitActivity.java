/*
 * Shows a list of popular reposted posts, fetched page by page, with a search box that opens the
 * search screen and a header button that reloads the first page. getWeibo shows a loading dialog
 * and requests the posts on a background thread. parserResult fills the static weibos list there.
 * weiboHandler, on the UI thread, then builds a new TransmitWeiboAdapter over a snapshot of that
 * list. The inner adapter draws each row with the user, text, repost count, images and any
 * original post, and puts a more button on the last row once enough rows are shown. That button
 * advances the static page index and scroll position and requests a page to append.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.lt.econimics.model.Transfer;
import com.lt.econimics.model.User;
import com.lt.econimics.model.Weibo;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.CommonUtils;
import com.lt.econimics.utils.DateUtils;
import com.lt.econimics.utils.SpannableTool;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：热门转评
 * 说明：搜索页面的子页面
 */
public class HotTransmitActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

    private Context mContext;

    private ProgressDialog mLoadingDialog;

    private PullToRefreshListView mSquareWeiboLv;

    /**
     * Made non-focusable so a tap reaches onClick and opens the search screen instead of taking
     * text input.
     */
    private EditText mSearchEt;

    /**
     * Row to scroll to after a more load, one before the row that held the button; for example, a
     * last row of 15 gives 14.
     */
    private static int weiboPosition = 0;

    /**
     * 1-based page asked for next. onStart and the refresh button reset it to 1, and each more
     * click adds one first.
     */
    private static int pageIndex = 1;
    
    /**
     * The handler replaces this after each successful load, and onItemClick reads from whichever
     * adapter is current.
     */
    private TransmitWeiboAdapter weiboAdapter;

    /**
     * The list, pageIndex and weiboPosition are static. They outlive this activity instance and
     * are shared by every instance. The handler gives the list view a new adapter holding a copy
     * of it once a load has parsed into it.
     */
    private static final List<Weibo> weibos = new ArrayList<Weibo>();

    /**
     * Codes from the loading thread to weiboHandler: an appended page, a first page, or a failed
     * request or parse.
     */
    private static final int HOME_WEIBO_UPDATE_SUCCESS = 2;

    private static final int HOME_WEIBO_SUCCESS = 3;

    private static final int MSG_CONNECT_ERROR = 4;

    // 热门转发微博处理Handler
    Handler weiboHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HOME_WEIBO_UPDATE_SUCCESS :
                    // A new adapter takes its copy of weibos as it stands now, and the list view
                    // shows that snapshot until the next load.
                    weiboAdapter = new TransmitWeiboAdapter(mContext, weibos);
                    mSquareWeiboLv.setAdapter(weiboAdapter);
                    // Brings the view back to the end of the earlier page after the list is
                    // rebuilt with the appended rows.
                    mSquareWeiboLv.setSelection(weiboPosition);
                    mLoadingDialog.dismiss();
                    break;
                case HOME_WEIBO_SUCCESS :
                    weiboAdapter = new TransmitWeiboAdapter(mContext, weibos);
                    mSquareWeiboLv.setAdapter(weiboAdapter);
                    mLoadingDialog.dismiss();
                    break;
                case MSG_CONNECT_ERROR :
                    mLoadingDialog.dismiss();
                    // The dialog is dismissed first, so the toast shows over the unchanged list.
                    Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The first adapter is built from the static list, so rows kept from an earlier instance show
     * before the first load answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_category);
        mContext = this;
        mSquareWeiboLv = (PullToRefreshListView)findViewById(R.id.lv_search_subitem_weibo);
        weiboAdapter = new TransmitWeiboAdapter(mContext,weibos);
        mSearchEt = (EditText)findViewById(R.id.et_search);
        mSearchEt.setFocusable(false);
        /*
        初始化事件监听
         */
        mSearchEt.setOnClickListener(this);
        /*
        设置列表适配器
         */
        mSquareWeiboLv.setAdapter(weiboAdapter);
        /*
        设置微博详情监听事件
         */
        mSquareWeiboLv.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        // Each start runs a fresh load, which resets the page to 1 and replaces the list with the
        // first page.
        getWeibo(false);
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Only the search box uses this listener, but the check keeps other views from opening the
        // search screen if they are ever wired to it.
        if(v.equals(mSearchEt)){ //切换到搜索框
            FrameActivity.startActInFrame(new Intent(mContext,SearchGroupActivity.class),"SearchGroupActivity");
        }
    }
    
    /**
     * A fresh load resets pageIndex to 1 before the thread reads it; an update keeps the page the
     * more click set.
     */
    private void getWeibo(final boolean isUpdate){
        Resources resources = mContext.getResources();
        String dailogTitle;
        if(isUpdate){
            dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);
        }else{
            dailogTitle = resources.getString(R.string.home_weibo_loading_title);
            pageIndex = 1;
        }
        // The dialog is indeterminate and cancelable; back can close it while the request
        // continues, and the handler dismisses it again.
        mLoadingDialog = ProgressDialog.show(mContext, null,dailogTitle,true,true);
        mLoadingDialog.show();
        new Thread(){
            public void run() {
                // The callbacks run on this thread, which prepares its own Looper and quits it once
                // the request has answered, so Looper.loop() runs what is queued and returns. UI
                // work is handed to weiboHandler, which was created on the UI thread.
                Looper.prepare();
                try {
                    // Unlike a search, this request carries only the access token, the number 16
                    // and the current page.
                    HttpManager.getDataCenter().getTransmitWeibos(new IDataCenter.IDataCenterEvent() {
                        @Override
                        public void onDataRequestSucc(String jsonStr) {
                            //判断是否解析成功
                            if(parserResult(jsonStr,isUpdate)){
                                //返回消息，刷新列表
                                if(isUpdate){
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
                                }else{
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
                                }
                            }else{//解析失败
                                weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                            }
                        }

                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr) {
                            weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                    }, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(),16,pageIndex);
                } catch (Exception e) {
                    // An exception here is only printed; if no callback has sent a message, the
                    // dialog remains until the user cancels it.
                    e.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Returns false only on a JSONException, for example when result is not an array or a post
     * lacks its user object. A non-200 code or a missing result returns true and leaves the list
     * as it was.
     */
    private boolean parserResult(String jsonStr,boolean isUpdate) {
        try {
            JSONObject result = new JSONObject(jsonStr);
            if(result.getInt("code") == 200 && result.has("result")){
                JSONArray jsonWeibos = result.getJSONArray("result");
                // An empty array changes nothing. The list is not cleared even on a fresh load, so
                // the rows already held are shown again.
                if(jsonWeibos != null && jsonWeibos.length() > 0){
                    if(!isUpdate){
                        weibos.clear();
                    }
                    for(int i = 0;i < jsonWeibos.length();i++){
                        // Each array element is cast to JSONObject, so the reply must hold post
                        // objects only.
                        JSONObject jsonWeibo = (JSONObject)jsonWeibos.get(i);
                        //取出weibo的属性
                        Weibo weibo = new Weibo();
                        weibo.setCreateTime(jsonWeibo.optString("created_at"));
                        weibo.setId(jsonWeibo.optInt("weibo_id"));
                        weibo.setText(jsonWeibo.optString("text"));
                        weibo.setThumburl(jsonWeibo.optString("thumburl"));
                        weibo.setFrom(jsonWeibo.optInt("weibo_from"));
                        // Repost count, which each row shows in its number button.
                        weibo.setTranspond(jsonWeibo.optInt("transpond"));
                        weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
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
                        JSONObject jsonUser = jsonWeibo.getJSONObject("user");
                        user.setUid(jsonUser.optInt("uid"));
                        user.setUserName(jsonUser.optString("uname"));
                        user.setPicUrl(jsonUser.optString("middle_pic"));
                        weibo.setUser(user);
                        // There is no sort, so rows keep the reply's order and each more page is
                        // appended after the earlier ones.
                        weibos.add(weibo);
                    }
                }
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
        // These are the frame's shared header views, so this screen overwrites what other screens
        // set on them.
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
        mHeadTitleTv.setText(R.string.search_transmit_title);
        //设置刷新事件
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
        mHeadRightBtn.setText("");
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh runs a fresh load: page 1, with the list replaced by the first
                // page's rows.
                getWeibo(false);
            }
        });
    }

    /**
     * 列表项的点击事件监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position goes straight to the current adapter's getItem, and the post opens in the
        // detail screen inside the frame.
        Intent intent = new Intent(mContext,WeiboDetailActivity.class);
        intent.putExtra("weibo", (Weibo)weiboAdapter.getItem(position));
        FrameActivity.startActInFrame(intent,"WeiboDetailActivity");
    }
    
    /**
     * Builds rows from its own copy of the posts, so changes the loading thread makes to the
     * shared list never reach the rows on screen until a new adapter is made.
     */
    private class TransmitWeiboAdapter extends BaseAdapter{

        /**
         * Portraits and content images are loaded through this loader instead of in getView
         * itself.
         */
        private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private Context mContext;

        private List<Weibo> weibos;

        /**
         * Left alignment is set on the paint before the copy of the list is taken.
         */
        public TransmitWeiboAdapter(Context context,List<Weibo> _weibos) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            mContext = context;
            // a copy: the loading thread's changes to the shared list don't touch the rows shown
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
            // Row ids are just row positions, so they change whenever the list is rebuilt.
            return position;
        }

        /**
         * Each call inflates a new row and does not reuse convertView. The original-post area and
         * the more area therefore start in the layout's default state and are turned on only for
         * the rows that need them.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            /*
            获得自定义布局
             */
            LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext)
                    .inflate(R.layout.search_reply_item, null);
            //缓存微博
            final Weibo weibo = weibos.get(position);
            /*
             * 将所获得的微博的数据赋值给相应的组建
             */
            TextView mUserNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
            mUserNameTv.setText(weibo.getUser().getUserName());
            /*
             *设置微博内容
             */
            TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
            /*
             *设置来源
             */
            TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
            /*
             *转发数量
             */
            Button mCommentNum = (Button) mWeiboLt.findViewById(R.id.btn_search_num);
            /*
             *数量类型名称
             */
            Button mCommentName = (Button) mWeiboLt.findViewById(R.id.btn_search_type);
            /*
             *赋值
             */
            mContentTv.setText(SpannableTool.txtToImg(weibo.getText(),mContext));
            mFromTv.setText(weibo.getFrom());
            // Concatenating with "" hands setText a String, so the repost count is shown as text.
            mCommentNum.setText(weibo.getTranspond() + "");
            mCommentName.setText(R.string.search_comment_type_transpond);
            /*
             *设置微博内容图片
             */
            ImageView mContentIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content);
            /*
             *设置用户头像
             */
            ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);
            // An exception while loading images or formatting the time is printed, and the row is
            // still returned with those views left as inflated.
            try {
                asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
                // The content image is requested only when both the thumbnail and middle URLs are
                // non-empty; the row position goes to the loader along with them.
                if(!TextUtils.isEmpty(weibo.getThumburl()) && !TextUtils.isEmpty(weibo.getThumbmiddleurl())){
                    asyncImageLoader.loadContentImage(
                            position,
                            weibo.getThumburl(),
                            weibo.getThumbmiddleurl(),
                            mContentIv);
                }
                /*
                 * 设置时间
                 */
                TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
                mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            /* 检查微博是否有转发对象 */
            if(weibo.getTran() != null){ //转发的微博，显示原微博内容
                Transfer transfer = weibo.getTran();
                /*
                 * 显示转发内容区域
                 */
                LinearLayout mTransferLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_weibo_transfer_content);
                mTransferLt.setVisibility(View.VISIBLE);
                /*
                 * 设置被转发对象的文本内容,和用户名称
                 */
                TextView mContentTransfer = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_transfer_content);
                // The original author is shown as "@uname:" in colour #1E5F96 through
                // CommonUtils.getFontStr, followed by the original text. The result goes through
                // Html.fromHtml, so markup in that text is interpreted as well.
                mContentTransfer.setText(Html.fromHtml(CommonUtils.getFontStr("#1E5F96", "@" + transfer.getUname() + ":") + transfer.getText())); // 详细信息
                
            }
            /*
             *更多内容，显示更多 
             */
            if(position == getCount()-1 && getCount()>= 16){
                // The more button goes only on the last row, and only when at least 16 rows are
                // shown, the same number sent with each request. For example, 16 rows put it on
                // row 15, while 10 rows show none.
                setMoreView(position,mWeiboLt);
            }
            return mWeiboLt;
        }
        
        /**
         * Sets the static weiboPosition and pageIndex before getWeibo(true), which keeps pageIndex
         * and requests the next page to append.
         */
        private void setMoreView(final int position,LinearLayout mWeiboLt){
            LinearLayout mWeiboMoreLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_home_weibo_more);
            mWeiboMoreLt.setVisibility(View.VISIBLE);
            mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    weiboPosition = position -1;
                    pageIndex ++;
                    getWeibo(true);
                }
            });
        }
    }
    
}
