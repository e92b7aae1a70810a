/*
 * Shows the signed-in user's favorite posts in a pull-to-refresh list, loaded page by page from
 * the data center on a background thread. getWeibo shows a loading dialog and starts a worker
 * thread that sends the request. Its callback runs parserResult, which fills the static shared
 * list, then posts a message code to weiboHandler. On the main thread, weiboHandler builds a new
 * adapter, restores the scroll position after a "more" load, and dismisses the dialog or shows an
 * error toast. A full page's last row gets a "more" link that advances pageIndex and calls
 * getWeibo(true), which appends the next page instead of replacing the list.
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
 * 收藏界面
 * 
 *
 */
public class FavoriteActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Message codes the loading thread sends to weiboHandler; each one chooses how the list is
     * refreshed.
     */
    private static final int HOME_WEIBO_UPDATE_SUCCESS = 2;
    private static final int HOME_WEIBO_SUCCESS = 3;
    private static final int MSG_CONNECT_ERROR = 4;
    /**
     * Row to select after a "more" load; setMoreView sets it. It is static, so every instance
     * shares it and it survives reopening the screen.
     */
    private static int weiboPosition = 0;
    /**
     * Page number sent with each request. It starts at 1, getWeibo(false) resets it, and the more
     * link increments it.
     */
    private static int pageIndex = 1;
    
    private Context mContext;
    private EditText mSearchEt;
    private PullToRefreshListView mFavoriteWeiboLv;
    /**
     * Static; parserResult fills it on the worker thread, and the handler then gives the list view
     * a new adapter holding a copy of it.
     */
    private static final List<Weibo> weibos = new ArrayList<Weibo>();
    private ProgressDialog mLoadingDialog;
    private FavoriteWeiboAdapter weiboAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_favorite);
        mContext = this;
        mFavoriteWeiboLv = (PullToRefreshListView)findViewById(R.id.lv_more_favorite);
        mSearchEt = (EditText) findViewById(R.id.et_search);
        // The static list may still hold rows from an earlier visit, so those show until the load
        // started in onStart replaces them.
        weiboAdapter = new FavoriteWeiboAdapter(mContext, weibos);
        mFavoriteWeiboLv.setAdapter(weiboAdapter);
        mFavoriteWeiboLv.setOnItemClickListener(this);
        
        // Not focusable, so a tap opens no keyboard and reaches onClick, which opens the search
        // screen instead.
        mSearchEt.setFocusable(false);
        mSearchEt.setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        // onStart runs every time the screen becomes visible, so favorites reload from the first
        // page each time.
        getWeibo(false);
        super.onStart();
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.equals(mSearchEt))
        {
            // Search is hosted inside FrameActivity's frame rather than started as a separate
            // activity.
            FrameActivity.startActInFrame(new Intent(mContext, SearchGroupActivity.class), "SearchGroupActivity");
        }
    }

    @SuppressWarnings("deprecation")
    private void getWeibo(final boolean isUpdate)
    {
        Resources resources = mContext.getResources();
        String dailogTitle = isUpdate ? resources.getString(R.string.home_weibo_loading_update_title) : resources.getString(R.string.home_weibo_loading_title);
        // a fresh load (first open, reopen) starts again at the first page
        if (!isUpdate)
            pageIndex = 1;
        // Indeterminate and cancelable, so the back key can hide the dialog while the request
        // keeps running.
        mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);
        mLoadingDialog.show();
        // The request runs off the UI thread. Its results reach the views only through messages to
        // weiboHandler.
        new Thread(){
            @Override
            public void run()
            {
                Looper.prepare();
                try
                {
                    // After the callback come the POST method, the logged-in user's access token,
                    // a count of 16 and the current page; getView tests the same 16 before
                    // offering the more link.
                    HttpManager.getDataCenter().getFavoriteWeibos(new IDataCenter.IDataCenterEvent()
                    {
                        @Override
                        public void onDataRequestSucc(String jsonStr)
                        {
                            // Parsing happens here on the worker thread. A false result, meaning
                            // malformed JSON, shows the same error toast as a failed request.
                            if (parserResult(jsonStr, isUpdate))
                            {
                                if (isUpdate)
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
                                else
                                    weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
                            }
                            else
                                weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                        
                        @Override
                        public void onDataRequestFail(int errorCode, String jsonStr)
                        {
                            // Every failure code is handled the same way: the dialog closes and a
                            // generic connection-error toast appears.
                            weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                        }
                    }, HttpManager.HttpMethod.POST, UserChangeListener.getUser().getAccessToken(), 16, pageIndex); 
                }
                catch (Exception e)
                {
                    // An exception here is only logged and sends no message, so the loading dialog
                    // stays until the user cancels it.
                    e.printStackTrace();
                }
                // The request has answered by now; quitSafely lets loop() deliver what is queued
                // and return, so the thread ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }.start();
    }
    
    /**
     * Fills the shared weibos list from the server response. A true result means only that the
     * JSON parsed: a code other than 200 or a missing "result" key still return true and leave
     * the list unchanged. Any JSONException returns false, and items added before
     * the failing entry stay in the list.
     */
    private boolean parserResult(String jsonStr, boolean isUpdate){
        try
        {
            JSONObject result = new JSONObject(jsonStr);
            // Example: {"code":200,"result":[...]} fills the list, while {"code":500} returns true
            // untouched, so the handler redraws the old rows with no error shown.
            if(result.getInt("code") == 200 && result.has("result")){
                JSONArray jsonWeibos = result.getJSONArray("result");
                if (jsonWeibos!= null)
                {
                    // A fresh load replaces the list. An update appends, so page 2's rows follow
                    // page 1's.
                    if (!isUpdate)
                        weibos.clear();
                    
                    for (int i = 0; i < jsonWeibos.length(); i++)
                    {
                        JSONObject jsonWeibo = (JSONObject)jsonWeibos.get(i);
                        Weibo weibo = new Weibo();
                        weibo.setCreateTime(jsonWeibo.optString("created_at"));
                        weibo.setId(jsonWeibo.optInt("weibo_id"));
                        weibo.setText(jsonWeibo.optString("text"));
                        weibo.setThumburl(jsonWeibo.optString("thumburl"));
                        weibo.setThumbmiddleurl(jsonWeibo.optString("thumbmiddleurl"));
                        weibo.setFrom(jsonWeibo.optInt("weibo_from"));
                        // Defaults to 0 when the key is absent.
                        weibo.setIs_favorite(jsonWeibo.optInt("is_favorite", 0));
                        // Only entries with a tr_weibo object get a Transfer; getView shows the
                        // repost box only for those.
                        if (jsonWeibo.has("tr_weibo"))
                        {
                            JSONObject tranObj = jsonWeibo.getJSONObject("tr_weibo");
                            Transfer tran = new Transfer();
                            tran.setText(tranObj.optString("text"));
                            tran.setTime(tranObj.optString("created_at"));
                            tran.setUname(tranObj.optString("uname"));
                            tran.setUid(tranObj.optInt("uid"));
                            weibo.setTran(tran);
                        }
                        User user = new User();
                        // "user" is required: getJSONObject throws JSONException when it is
                        // missing, which ends parsing with false.
                        JSONObject jsonUser = jsonWeibo.getJSONObject("user");
                        user.setUid(jsonUser.optInt("uid"));
                        user.setUserName(jsonUser.optString("uname"));
                        user.setPicUrl(jsonUser.optString("middle_pic"));
                        weibo.setUser(user);
                        weibos.add(weibo); 
                    }
                }
            }
            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Created by the no-argument constructor while the activity is built on the main thread, so it
     * is bound to the main looper and all view changes here run on the UI thread.
     */
    Handler weiboHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            { 
                case HOME_WEIBO_SUCCESS:
                    // A new adapter with a copy of the updated shared list makes the list redraw.
                    weiboAdapter = new FavoriteWeiboAdapter(mContext, weibos);
                    mFavoriteWeiboLv.setAdapter(weiboAdapter);
                    mLoadingDialog.dismiss();
                    break;
                // Setting a new adapter moves the list back to the top, so setSelection returns
                // the user to the row just above the old last row.
                case HOME_WEIBO_UPDATE_SUCCESS:
                    weiboAdapter = new FavoriteWeiboAdapter(mContext, weibos);
                    mFavoriteWeiboLv.setAdapter(weiboAdapter);
                    mFavoriteWeiboLv.setSelection(weiboPosition);
                    mLoadingDialog.dismiss();
                    break;
                // Both a failed request and a parse failure end here.
                case MSG_CONNECT_ERROR:
                    mLoadingDialog.dismiss();
                    Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    break;
            } 
        }
    };

    @Override
    void initFrameHead()
    {
        // The header belongs to FrameActivity and is shared by the screens it hosts, so each
        // screen resets its buttons, texts and listeners here.
        RelativeLayout mHeadRt = FrameActivity.getFrameHead();
        Button mHeadLeftBtn = (Button) mHeadRt.findViewById(R.id.btn_head_left);
        TextView mHeadTitleTv = (TextView) mHeadRt.findViewById(R.id.tv_head_title);
        Button mHeadRightBtn = (Button) mHeadRt.findViewById(R.id.btn_head_right);
        //head left
        mHeadLeftBtn.setBackgroundResource(R.drawable.btn_headback_selector);
        mHeadLeftBtn.setText(R.string.reg_back);
        mHeadLeftBtn.setVisibility(View.VISIBLE);
        mHeadLeftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FrameActivity.back();
            }
        });
        //head title
        mHeadTitleTv.setText(R.string.more_favorite_title);
        //head right
        mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_edit);
        mHeadRightBtn.setText("");
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike search and detail, composing a post starts as a normal activity outside
                // the frame.
                startActivity(new Intent(mContext, SendWeiboActivity.class));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(mContext, WeiboDetailActivity.class);
        // The item comes from the adapter's own copy, so the index matches the rows on screen even
        // if the shared list has changed since.
        intent.putExtra("weibo", (Weibo)weiboAdapter.getItem(position));
        intent.putExtra("favorite", true);
        FrameActivity.startActInFrame(intent, "WeiboDetailActivity");
    }
    
    /**
     * 微博列表adapter
     * 
     *
     */
    private class FavoriteWeiboAdapter extends BaseAdapter
    {
        private List<Weibo> weibos;
        private Context mContext;
        /**
         * The loader is obtained from AsyncImageLoader.getImageLoader() rather than constructed
         * here.
         */
        private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        /**
         * Takes a snapshot of _weibos at construction; later changes to the shared list show only
         * after a new adapter is set.
         */
        public FavoriteWeiboAdapter(Context context, List<Weibo> _weibos){
            mPaint.setTextAlign(Paint.Align.LEFT);
            mContext = context;
            // a copy: the loading thread's changes to the shared list don't touch the rows shown
            weibos = new ArrayList<Weibo>(_weibos);
        }
        
        @Override
        public int getCount()
        {
            return weibos.size();
        }
        @Override
        public Object getItem(int position)
        {
            return weibos.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is ignored. Because the repost
            // box and more link are only ever made visible, never hidden, this keeps them from
            // leaking onto other items.
            LinearLayout mWeiboLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_weibo_item, null);
            Weibo weibo = weibos.get(position);
            TextView mNameTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_username);
            mNameTv.setText(weibo.getUser().getUserName());
            
            TextView mContentTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_content);
            mContentTv.setText(SpannableTool.txtToImg(weibo.getText(), mContext));
            
            TextView mFromTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_from);
            mFromTv.setText(weibo.getFrom());
            
            ImageView mContentIv = (ImageView) mWeiboLt.findViewById(R.id.iv_weibo_detail_content);
            
            // The repost box is switched on only for posts with a Transfer; other rows keep the
            // layout's own state.
            if (weibo.getTran() != null)
            {
                Transfer transfer = weibo.getTran();
                ((LinearLayout)mWeiboLt.findViewById(R.id.lt_weibo_transfer_content)).setVisibility(View.VISIBLE);
                TextView mContentTransfer = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_transfer_content);
                // Prefixes the reposted text with "@name:" coloured #1E5F96 through a font tag
                // from CommonUtils, rendered by Html.fromHtml.
                mContentTransfer.setText(Html.fromHtml(CommonUtils.getFontStr("#1E5F96", "@" + transfer.getUname() + ":") + transfer.getText()));
            }
            
            ImageView mPortraitIv = (ImageView) mWeiboLt.findViewById(R.id.iv_home_weibo_portrait);
            
            // A failure in image loading or time formatting is logged and the row is still
            // returned, possibly without its time text.
            try
            {
                asyncImageLoader.loadPortrait(mPortraitIv, weibo.getUser().getPicUrl());
                
                // The content image loads only when both thumbnail URLs are non-empty. The row
                // position goes to the loader along with them.
                if (!TextUtils.isEmpty(weibo.getThumburl()) && !TextUtils.isEmpty(weibo.getThumbmiddleurl()))
                {
                    asyncImageLoader.loadContentImage(position, weibo.getThumburl(), weibo.getThumbmiddleurl(), mContentIv);
                }
                
                TextView mTimeTv = (TextView) mWeiboLt.findViewById(R.id.tv_home_weibo_time);
                mTimeTv.setText(DateUtils.getSubTime(weibo.getCreateTime()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The more link goes only on the last row and only when there are at least 16 rows.
            // Example: a first page of 10 gets no link; 16 rows put it on row 15; after a second
            // full page, 32 rows put it on row 31.
            if (position == getCount() - 1 && getCount() >= 16)
                setMoreView(position, mWeiboLt);
            return mWeiboLt;
        }

        private void setMoreView(final int position, LinearLayout mWeiboLt){
            LinearLayout mWeiboMoreLt = (LinearLayout) mWeiboLt.findViewById(R.id.lt_home_weibo_more);
            mWeiboMoreLt.setVisibility(View.VISIBLE);
            mWeiboMoreLt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the link on row 15 stores 14 for setSelection. pageIndex rises
                    // before getWeibo(true), which skips the reset, so the request asks for the
                    // next page.
                    weiboPosition = position - 1;
                    pageIndex ++;
                    getWeibo(true);
                }
            });
        }
        
    }
}
