/*
 * Static helpers used across the app. They start activities and the APK installer, check
 * connectivity, read the app's version and pick a storage path. Others build small strings, size a
 * list view to its content, and fill a User or Area from JSON and the area content provider.
 * settingNetwork relies on isNetworkAvailable and startActivitySafely, and
 * setListViewHeightBasedOnChildren relies on getLineCount, which reads the screen width from
 * ResolutionUtil.
 */
package com.lt.econimics.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lt.econimics.R;
import com.lt.econimics.model.Area;
import com.lt.econimics.model.User;
import com.lt.econimics.providers.AreaProvider;
import com.lt.econimics.providers.Tables;
import com.lt.econimics.view.DialogTemplate;
import com.lt.econimics.view.ImageDialog;

import java.io.File;

import org.json.JSONObject;

public final class CommonUtils {
    /**
     * A null intent is ignored and a missing target activity is only logged, so the caller never
     * sees ActivityNotFoundException; REORDER_TO_FRONT brings an existing instance forward instead
     * of stacking a new one.
     */
    public static void startActivitySafely(Intent in, Context context) {
        if (in != null) {
            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                context.startActivity(in);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the network dialog only when no network is available; its positive button opens the
     * Wi-Fi picker.
     */
    public static void settingNetwork(final Context _mContext) {
        if (!isNetworkAvailable(_mContext)) {
        	new DialogTemplate(_mContext) {
                @Override
                public void psClick(int which) {
                    startActivitySafely(new Intent("android.net.wifi.PICK_WIFI_NETWORK"), _mContext);
                }
            }.createAndShowNetworkDialog();
        }
    }
    /**
     * Tries three places in turn: /private if it exists, then the external storage root if it is
     * mounted and writable, and otherwise the app's data directory.
     */
    public static String getPrivateStoragePath() {
        String path = "/private";
        File file = new File(path);
        if (!file.exists()) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)
                    && Environment.getExternalStorageDirectory().canWrite()) {
                path = Environment.getExternalStorageDirectory().getPath();
            } else {
                path = "/data/data/com.lt.econimics";
            }
        }
        return path;
    }

    /**
     * 安装APK文件
     * 
     * @param mContent
     * @param file
     */
    public static void installApk(Context mContent, File file) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContent.startActivity(i);
    }

    /**
     * 版本号
     * 
     * @param context
     * @return
     */
    public static int getVerCode(Context context) {
        // Stays -1 when the package lookup fails, so callers can tell a failed lookup from a real
        // version code.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo("com.lt.econimics", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * 版本名称
     * 
     * @param context
     * @return
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo("com.lt.econimics", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        } else {
            return false;
        }
    }

    public static View.OnClickListener getImageDigListener(final Bitmap img, final Context mContext) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap goes to scaleImage with its own width and height, and a new dialog is
                // built on each click.
                ImageDialog dialog = new ImageDialog(mContext, ImageUtil.scaleImage(img, img.getWidth(), img
                        .getHeight()));
                dialog.show();
            }
        };
    }

    public static void hiddenSoftInput(Context context) {
        InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard rather than only hiding it, and it runs only while
        // the input method manager reports an active view.
        if (m.isActive()) {
            m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static String getFontStr(final String color, final String content) {
        // Both arguments are inserted as given, e.g. ("#ff0000", "hi") gives <font
        // color='#ff0000'>hi</font>.
        return "<font color='" + color + "'>" + content + "</font>";
    }

    public static String getApkName(final String path) {
        // A null or blank path comes back unchanged, and so does a path with no slash or no dot
        // anywhere. Otherwise the text after the last slash is returned, e.g. "dl/app-1.apk" gives
        // "app-1.apk".
        if (path != null && !"".equals(path.trim())) {
            if (path.lastIndexOf("/") == -1 || path.lastIndexOf(".") == -1) {
                return path;
            }
            return path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }

    public static String getMsgTitle(final String content) {
        String title = "";
        // Keeps at most the first ten characters and then appends a fixed suffix; null or empty
        // content yields only the suffix.
        if (content != null && content.length() > 0) {
            if (content.length() > 10) {
                title = content.substring(0, 10);
            } else {
                title = content;
            }
        }
        title += "\uff08android\u5ba2\u6237\u7aef\uff09";
        return title;
    }

    /**
     * Sets the list view's height so that every row shows at once. The adapter must be a
     * BaseAdapter whose rows are LinearLayouts holding tv_weibo_detail_content with SpannedString
     * text, or the casts throw. Each row counts as that view's measured height times its estimated
     * line count, plus 60, and the divider heights are added on top.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
        	LinearLayout listItem = (LinearLayout) listAdapter.getView(i, null, listView);
            TextView tvContent = (TextView)listItem.findViewById(R.id.tv_weibo_detail_content);
            
        	int lineCount = getLineCount(mPaint, ((SpannedString)tvContent.getText()).toString());
        	tvContent.measure(0, 0);
        	totalHeight += (tvContent.getMeasuredHeight()*lineCount+60);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
    
    /**
     * Counts lines by repeatedly cutting off the longest prefix that fits in half the screen width
     * from ResolutionUtil. Empty content gives 0, and text that fills two widths plus a bit gives
     * 3.
     */
    private static int getLineCount(Paint mPaint, String content) {
    	int count = 0;
    	while (content.length() > 0) {
    		int num = mPaint.breakText(content, true, ResolutionUtil.getWPx()/2, null);
    		content = content.substring(num);
    		count++;
    	}
    	return count;
    }

    /**
     * Copies profile fields from the JSON. When a field is absent, sex defaults to 1, the counts
     * to 0 and strings to empty. The portrait comes from ImageUtil.getUrlScaleImage called with
     * picUrl and 70. Province and city are looked up by appending their ids, or 0 when absent, to
     * the area URI, and both cursors are closed after reading.
     */
    public static void initUserInfo(JSONObject jsonUserInfo, User user, Context context) {
        user.setEmail(jsonUserInfo.optString("email"));
        user.setUserName(jsonUserInfo.optString("uname"));

        user.setSex(jsonUserInfo.optInt("sex", 1));
        user.setWeiboNum(jsonUserInfo.optInt("weibo_num", 0));

        user.setFollower(jsonUserInfo.optInt("follower", 0));
        user.setFollowing(jsonUserInfo.optInt("following", 0));
        user.setSummary(jsonUserInfo.optString("summary"));
        user.setIs_create(jsonUserInfo.optInt("is_creat", 0));
        String picUrl = jsonUserInfo.optString("middle_pic");
        user.setPicUrl(picUrl);
        user.setBitPic(ImageUtil.getUrlScaleImage(picUrl, 70));
        Cursor cursor_province = context.getContentResolver().query(
                ContentUris.withAppendedId(Tables.Area.CONTENT_URI, jsonUserInfo.optInt("province", 0)),
                AreaProvider.COMMON_PROJECTION, null, null, null);
        Cursor cursor_city = context.getContentResolver().query(
                ContentUris.withAppendedId(Tables.Area.CONTENT_URI, jsonUserInfo.optInt("city", 0)),
                AreaProvider.COMMON_PROJECTION, null, null, null);
        user.setProvince(AreaProvider.getAreaInfo(cursor_province));
        user.setCity(AreaProvider.getAreaInfo(cursor_city));

        cursor_province.close();
        cursor_city.close();
    }
    
    /**
     * Queries the area provider for one id and closes the cursor after AreaProvider.getAreaInfo
     * has read it.
     */
    public static Area getAreaById(Context context, int id) {
    	Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(Tables.Area.CONTENT_URI, id),
                AreaProvider.COMMON_PROJECTION, null, null, null);
    	Area area = AreaProvider.getAreaInfo(cursor); 
    	cursor.close();
    	return area;
    }
}
