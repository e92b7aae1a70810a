/*
 * Shows a pageable list of organisations from the data center, with a follow or unfollow button on
 * each row. Every load runs on a new worker thread: the reply is parsed into the static orgs list,
 * and a message to weiboHandler on the main thread then rebuilds the adapter from a copy of that
 * list and closes the progress dialog. Each start and each header refresh reloads page 1 and
 * replaces the list, while the "more" strip on the last row of a full page asks for the next page
 * and appends it. Follow changes run the same way but post to a second handler, which restyles the
 * tapped button. The most recent progress dialog is kept in one shared field, and every case of
 * both handlers dismisses it.
 */
package com.lt.econimics.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.lt.econimics.model.Organization;
import com.lt.econimics.utils.AsyncImageLoader;
import com.lt.econimics.utils.UserChangeListener;
import com.lt.econimics.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Codes 2 to 4 are sent to weiboHandler for list loads and codes 5 to 7 to handler for follow
     * changes; each handler ignores any code it has no case for.
     */
    private static final int HOME_WEIBO_UPDATE_SUCCESS = 2;
    private static final int HOME_WEIBO_SUCCESS = 3;
    private static final int MSG_CONNECT_ERROR = 4;
    private static final int WHAT_FOLLOW_SUCCESS = 5;
    private static final int WHAT_UNFOLLOW_SUCCESS = 6;
    private static final int WHAT_FOLLOW_FAIL = 7;

    private Context mContext;
    private PullToRefreshListView mSquareWeiboLv;
    private EditText mSearchEt;
    private ProgressDialog mLoadingDialog;
    /**
     * The list is static, so every instance of this screen shares it and it outlives the activity.
     * Only a successful first-page load with a non-empty result clears it; "load more" appends to
     * it. It is filled on the worker thread; the list view shows an adapter holding a copy.
     */
    private static final List<Organization> orgs = new ArrayList<Organization>();
    private OrgAdapter orgAdapter;
    /**
     * Row index the list scrolls back to after a "load more"; only setMoreView sets it.
     */
    private int weiboPosition = 0;
    /**
     * Page number sent with each load request, starting at 1; a full load resets it to 1 and
     * setMoreView raises it by one before loading the next page.
     */
    private int pageIndex = 1;

    /**
     * Created during activity construction without a Looper argument, so it is bound to the main
     * thread's Looper and its cases can touch views even though the worker thread sends the
     * messages.
     */
    Handler weiboHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HOME_WEIBO_SUCCESS:
                    // A new adapter with a copy of the shared orgs list, which the worker thread
                    // has changed, makes the list redraw.
                    orgAdapter = new OrgAdapter(mContext, orgs);
                    mSquareWeiboLv.setAdapter(orgAdapter);
                    mLoadingDialog.dismiss();
                    break;
                // Setting a new adapter puts the list back at the top, so setSelection moves it
                // back to just above the row whose "more" strip was tapped.
                case HOME_WEIBO_UPDATE_SUCCESS:
                    orgAdapter = new OrgAdapter(mContext, orgs);
                    mSquareWeiboLv.setAdapter(orgAdapter);
                    mSquareWeiboLv.setSelection(weiboPosition);
                    mLoadingDialog.dismiss();
                    break;
                // A failed load leaves the adapter and the rows already shown as they were.
                case MSG_CONNECT_ERROR:
                    mLoadingDialog.dismiss();
                    Toast.makeText(mContext, R.string.connect_error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    };

    /**
     * For the two success codes msg.obj is the tapped Button; for WHAT_FOLLOW_FAIL it is the
     * message text for the toast.
     */
    Handler handler = new Handler() {

        Button mFollowBtn;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // After an unfollow the button offers "follow" again, using the same text and
                // background getView picks for is_following other than 1; doFollowAct later reads
                // this text to choose the next request.
                case WHAT_UNFOLLOW_SUCCESS:
                    mLoadingDialog.dismiss();
                    mFollowBtn = (Button) msg.obj;
                    mFollowBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
                    mFollowBtn.setText(R.string.btn_following);

                    break;
                // After a follow the button shows the "not following" label, which makes the next
                // tap send an unfollow.
                case WHAT_FOLLOW_SUCCESS:
                    mLoadingDialog.dismiss();
                    mFollowBtn = (Button) msg.obj;
                    mFollowBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
                    mFollowBtn.setText(R.string.btn_not_following);

                    break;
                case WHAT_FOLLOW_FAIL:
                    mLoadingDialog.dismiss();
                    Toast.makeText(mContext, (String) msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
            }

        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_category);
        mContext = this;
        mSquareWeiboLv = (PullToRefreshListView) findViewById(R.id.lv_search_subitem_weibo);
        mSearchEt = (EditText) findViewById(R.id.et_search);
        // With focus turned off, tapping the field does not start editing; the tap goes to
        // onClick, which opens the search screen.
        mSearchEt.setFocusable(false);
        mSearchEt.setOnClickListener(this);

        // Because orgs is static, this first adapter can show rows left by an earlier instance
        // until onStart's load replaces them.
        orgAdapter = new OrgAdapter(mContext, orgs);
        mSquareWeiboLv.setAdapter(orgAdapter);
        mSquareWeiboLv.setOnItemClickListener(this);


    }

    @Override
    protected void onStart() {
        // Reloads the first page every time the screen starts.
        getWeibo(false);
        super.onStart();
    }

    @Override
    public void onClick(View v) {

        if (v.equals(mSearchEt)) {
            FrameActivity.startActInFrame(new Intent(mContext, SearchGroupActivity.class), "SearchGroupActivity");
        }
    }

    /**
     * 加载机构列表
     */
    private void getWeibo(final boolean isUpdate) {

        // A full load (isUpdate false) starts again from page 1; an update uses the pageIndex that
        // setMoreView has already advanced.
        Resources resources = mContext.getResources();
        String dailogTitle;
        if (isUpdate) {
            dailogTitle = resources.getString(R.string.home_weibo_loading_update_title);

        } else {
            dailogTitle = resources.getString(R.string.home_weibo_loading_title);
            pageIndex = 1;
        }
        // The dialog can be cancelled by the user; keeping it in mLoadingDialog lets a handler
        // dismiss it later, and any newer dialog takes its place in that field.
        mLoadingDialog = ProgressDialog.show(mContext, null, dailogTitle, true, true);

        mLoadingDialog.show();

        new Thread() {

            @Override
            public void run() {

                // Gives the worker thread its own Looper. Calling quitSafely before loop() makes
                // loop() handle only the messages already due on this thread and then return, so
                // the thread finishes.
                Looper.prepare();

                try {
                    // The 16 passed here is the same value getView compares the row count with
                    // before it shows the "more" strip.
                    HttpManager.getDataCenter().getOrginizes(
                            new IDataCenter.IDataCenterEvent() {
                                @Override
                                public void onDataRequestSucc(String jsonStr) {

                                    // Text that parserResult cannot read is reported as a
                                    // connection error; otherwise the success code is picked by
                                    // isUpdate.
                                    if (parserResult(jsonStr, isUpdate)) {
                                        if (isUpdate) {
                                            weiboHandler.sendEmptyMessage(HOME_WEIBO_UPDATE_SUCCESS);
                                        } else {
                                            weiboHandler.sendEmptyMessage(HOME_WEIBO_SUCCESS);
                                        }
                                    } else {
                                        weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                                    }

                                }

                                @Override
                                public void onDataRequestFail(int errorCode, String jsonStr) {
                                    weiboHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
                                }

                            }, HttpManager.HttpMethod.POST,
                            UserChangeListener.getUser().getAccessToken(), 16, pageIndex);

                } catch (Exception e) {
                    // An exception thrown by the request call is only printed; no handler message
                    // is sent for it.
                    e.printStackTrace();
                }
                // The reply has come by now, so the looper quits and the thread ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }

        }.start();
    }

    /**
     * Fills orgs from the reply and returns false only when a JSONException is thrown, for example
     * when the text is not JSON or has no integer "code". A code other than 200, a missing
     * "result" or an empty array returns true without changing orgs. For example
     * {"code":200,"result":[]} on a full load returns true, and the old rows are shown again.
     */
    private boolean parserResult(String jsonStr, boolean isUpdate) {

        try {
            JSONObject result = new JSONObject(jsonStr);
            if (result.getInt("code") == 200 && result.has("result")) {
                JSONArray jsonWeibos = result.getJSONArray("result");

                if (jsonWeibos != null && jsonWeibos.length() > 0) {
                    // The clear sits inside the length check, so an empty first page keeps the
                    // previous rows rather than blanking the list.
                    if (!isUpdate) {
                        orgs.clear();
                    }
                    for (int i = 0; i < jsonWeibos.length(); i++) {
                        JSONObject jsonOrg = (JSONObject) jsonWeibos.get(i);
                        Organization organization = new Organization();
                        // The opt getters give 0 or an empty string for missing keys, so an entry
                        // with missing fields is still added instead of failing the whole parse.
                        organization.setUid(jsonOrg.optInt("uid"));
                        organization.setUname(jsonOrg.optString("uname"));
                        organization.setFollower(jsonOrg.optInt("follower"));
                        organization.setIs_following(jsonOrg.optInt("is_following"));
                        organization.setPicUrl(jsonOrg.optString("middle_pic"));
                        orgs.add(organization);
                    }
                }

            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sets up the shared frame header for this screen: the left button goes back through
     * FrameActivity, and the right button shows only the refresh background because its text is
     * cleared.
     */
    @Override
    void initFrameHead() {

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
                FrameActivity.back();
            }
        });

        mHeadTitleTv.setText(R.string.search_org_title);

        mHeadRightBtn.setBackgroundResource(R.drawable.btn_header_refresh);
        mHeadRightBtn.setText("");
        mHeadRightBtn.setVisibility(View.VISIBLE);
        mHeadRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh reloads the first page as a full replace.
                getWeibo(false);
            }
        });

    }

    /**
     * getItem reads the adapter's own copy, so the position matches the rows currently shown even
     * while a load is filling orgs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // A row opens the organisation's profile, as its portrait does.
        Organization organization = (Organization) orgAdapter.getItem(position);
        Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
        intent.putExtra("user_id", organization.getUid());
        intent.putExtra("user_name", organization.getUname());
        FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");

    }


    /**
     * Adapter over a snapshot of orgs. It builds each row, sends follow and unfollow requests from
     * the row buttons, and writes the new follow state back into its snapshot.
     */
    private class OrgAdapter extends BaseAdapter {
        private List<Organization> orgtns;
        private Context mContext;
        private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getImageLoader();

        public OrgAdapter(Context context, List<Organization> _users) {

            mContext = context;
            // a copy: the loading thread's changes to the shared list don't touch the rows shown
            orgtns = new ArrayList<Organization>(_users);

        }

        @Override
        public int getCount() {
            return orgtns.size();
        }

        @Override
        public Object getItem(int position) {
            return orgtns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so every row is
            // built from scratch.
            LinearLayout mUserLt = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.search_expert_item, null);

            final Organization organization = orgtns.get(position);

            TextView mUserNameTv = (TextView) mUserLt.findViewById(R.id.tv_user_name);
            TextView mFollowerTv = (TextView) mUserLt.findViewById(R.id.tv_foller_num);
            Button mIsAttentionBtn = (Button) mUserLt.findViewById(R.id.btn_is_attention);
            ImageView mPortraitIv = (ImageView) mUserLt.findViewById(R.id.iv_user_portrait);

            mUserNameTv.setText(organization.getUname());
            // The count is joined to the tip text with no separator, e.g. 12 followed by the
            // follower_tip string.
            mFollowerTv.setText(organization.getFollower() + getString(R.string.follower_tip));
            asyncImageLoader.loadPortrait(mPortraitIv, organization.getPicUrl());
            mPortraitIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, UserDetailInfoActivity.class);
                    intent.putExtra("user_id", organization.getUid());
                    intent.putExtra("user_name", organization.getUname());
                    FrameActivity.startActInFrame(intent, "UserDetailInfoActivity");
                }
            });

            // Only 1 counts as following; 0 or any other value, including the 0 given for a
            // missing field, shows the follow label.
            if (organization.getIs_following() == 1) {
                mIsAttentionBtn.setText(R.string.btn_not_following);
                mIsAttentionBtn.setBackgroundResource(R.drawable.btn_cancel_guanzhu_selector);
            } else {
                mIsAttentionBtn.setText(R.string.btn_following);
                mIsAttentionBtn.setBackgroundResource(R.drawable.btn_guanzhu_selector);
            }

            // The tag stores the row's position so the request thread can replace the right entry
            // in orgtns.
            mIsAttentionBtn.setTag(position);
            mIsAttentionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFollowAct((Button) v, organization);
                }
            });
            // The "more" strip appears only on the last row, and only when there are at least 16
            // rows. With 16 rows it is on position 15; with 10 rows there is no strip; after a
            // second full page of 32 rows it moves to position 31.
            if (position == getCount() - 1 && getCount() >= 16) {
                setMoreView(position, mUserLt);
            }

            return mUserLt;
        }

        /**
         * Handles a tap on the strip: it raises the page and loads that page as an update, so the
         * new rows are appended to orgs rather than replacing them.
         */
        private void setMoreView(final int position, LinearLayout mUserLt) {

            LinearLayout mWeiboMoreLt = (LinearLayout) mUserLt.findViewById(R.id.lt_home_weibo_more);
            mWeiboMoreLt.setVisibility(View.VISIBLE);
            mWeiboMoreLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the strip on row 15 sets weiboPosition to 14 and pageIndex from 1 to
                    // 2, so after the append the list opens just above the row that was tapped.
                    weiboPosition = position - 1;
                    pageIndex++;
                    getWeibo(true);
                }

            });
        }

        /**
         * The choice comes from the button's current text, not from org: text equal to
         * btn_not_following means the org is followed, so the tap unfollows; any other text sends
         * a follow.
         */
        private void doFollowAct(final Button mFollowBtn, final Organization org) {

            if (getString(R.string.btn_not_following).equals(mFollowBtn.getText())) {
                notFollowing(org, mFollowBtn);
            } else {
                following(org, mFollowBtn);
            }
        }

        /**
         * Shows the shared progress dialog, then sends the unfollow request on a new worker
         * thread. Every outcome posts one message to handler: WHAT_UNFOLLOW_SUCCESS with the
         * button, or WHAT_FOLLOW_FAIL with the unfollowing_fail text.
         */
        private void notFollowing(final Organization org, final Button follerBtn) {

            Resources resources = mContext.getResources();
            mLoadingDialog = ProgressDialog.show(mContext, null,
                    resources.getString(R.string.connect_update), true, true);

            mLoadingDialog.show();
            new Thread() {

                @Override
                public void run() {

                    Looper.prepare();
                    try {
                        HttpManager.getDataCenter().unFollowUser(
                                new IDataCenter.IDataCenterEvent() {
                                    @Override
                                    public void onDataRequestSucc(String jsonStr) {

                                        try {
                                            JSONObject result = new JSONObject(jsonStr);
                                            // A reply without an integer "code" throws
                                            // JSONException and goes to the catch below, which
                                            // reports the same failure.
                                            if (result.getInt("code") == 200 && result.has("result")) {
                                                String retCheck = result.getJSONObject("result").optString("unfollow");
                                                // Only an "unfollow" value of "ok" updates the row
                                                // and the button; any other answer is a failure.
                                                if ("ok".equals(retCheck)) {
                                                    // Setting 0 makes a redraw of this row show the
                                                    // follow label, matching the check in getView.
                                                    org.setIs_following(0);
                                                    // The organization object is also in the shared orgs
                                                    // list, so this change is kept across reloads.
                                                    orgtns.set((Integer) follerBtn.getTag(), org);
                                                    handler.sendMessage(
                                                            handler.obtainMessage(WHAT_UNFOLLOW_SUCCESS, follerBtn));
                                                    return;
                                                }
                                            }
                                            handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                    getString(R.string.unfollowing_fail)));

                                        } catch (JSONException e) {
                                            Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                    getString(R.string.unfollowing_fail));
                                            handler.sendMessage(msg);
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onDataRequestFail(int errorCode,
                                                                  String jsonStr) {
                                        Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                getString(R.string.unfollowing_fail));
                                        handler.sendMessage(msg);
                                    }

                                }, HttpManager.HttpMethod.POST,
                                UserChangeListener.getUser()
                                        .getAccessToken(),
                                org.getUid());
                    } catch (Exception e) {
                        Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                getString(R.string.unfollowing_fail));
                        handler.sendMessage(msg);
                        e.printStackTrace();
                    }

                    // Ends the worker thread the same way as in getWeibo: loop() handles any
                    // messages already due on this thread and then returns.
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                }

            }.start();
        }


        /**
         * Does the same as notFollowing for a follow: it reads the "follow" key, sets is_following
         * to 1 on success, and reports failures with the following_fail text.
         */
        private void following(final Organization org, final Button follerBtn) {


            Resources resources = mContext.getResources();
            mLoadingDialog = ProgressDialog.show(mContext, null,
                    resources.getString(R.string.connect_update), true, true);

            mLoadingDialog.show();
            new Thread() {

                @Override
                public void run() {

                    Looper.prepare();
                    try {
                        HttpManager.getDataCenter().followUser(
                                new IDataCenter.IDataCenterEvent() {
                                    @Override
                                    public void onDataRequestSucc(String jsonStr) {

                                        try {
                                            JSONObject result = new JSONObject(jsonStr);
                                            if (result.getInt("code") == 200 && result.has("result")) {
                                                // Only a "follow" value of "ok" counts as success; a
                                                // missing key gives an empty string and is reported
                                                // as a failure.
                                                String retCheck = result.getJSONObject("result").optString("follow");
                                                if ("ok".equals(retCheck)) {
                                                    // Setting 1 makes a redraw of this row show the "not
                                                    // following" label, so the next tap on it sends an
                                                    // unfollow.
                                                    org.setIs_following(1);
                                                    orgtns.set((Integer) follerBtn.getTag(), org);
                                                    handler.sendMessage(
                                                            handler.obtainMessage(WHAT_FOLLOW_SUCCESS, follerBtn));
                                                    return;
                                                }
                                            }
                                            handler.sendMessage(handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                    getString(R.string.following_fail)));
                                        } catch (JSONException e) {
                                            Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                    getString(R.string.following_fail));
                                            handler.sendMessage(msg);
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onDataRequestFail(int errorCode,
                                                                  String jsonStr) {
                                        Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                                getString(R.string.following_fail));
                                        handler.sendMessage(msg);
                                    }

                                }, HttpManager.HttpMethod.POST,
                                UserChangeListener.getUser()
                                        .getAccessToken(),
                                org.getUid());
                    } catch (Exception e) {
                        Message msg = handler.obtainMessage(WHAT_FOLLOW_FAIL,
                                getString(R.string.following_fail));
                        handler.sendMessage(msg);
                        e.printStackTrace();
                    }

                    // As in notFollowing, quitSafely before loop() lets the thread handle the
                    // messages already due and then end.
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                }

            }.start();

        }
    }

}
