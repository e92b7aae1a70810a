/*
 * Serves rows of the area table through a content provider. onCreate sets up the database helper,
 * query turns the URI into a WHERE clause on pid or area_id, and the static helpers turn the
 * resulting cursor into Area objects. The URI patterns come from Tables.Area. The helpers read
 * columns by position, so they expect the order of COMMON_PROJECTION. Only query reads data; the
 * other operations change nothing and return null or 0.
 */
package com.lt.econimics.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lt.econimics.model.Area;

import java.util.ArrayList;
import java.util.List;

public class AreaProvider extends ContentProvider {

    /**
     * Qualified names in the order area_id, title, pid; getAreaInfo and getAreaList read columns
     * 0, 1 and 2 in exactly this order, so reordering this array breaks both.
     */
    public static final String[] COMMON_PROJECTION = new String[]{
            Tables.Area.TABLE_NAME + "." + Tables.Area.Columns.AREA_ID,
            Tables.Area.TABLE_NAME + "." + Tables.Area.Columns.TITLE,
            Tables.Area.TABLE_NAME + "." + Tables.Area.Columns.PID,
    };

    private static final int URI_MATCH_AREA_ALL_PROVINCE = 0;
    private static final int URI_MATCH_AREA_PROVINCE_ID = 1;
    private static final int URI_MATCH_AREA_AREA_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The '#' wildcard matches only digits, so any path segment that query copies into its
        // WHERE clause is numeric.
        URI_MATCHER.addURI(Tables.Area.AUTHORITY, Tables.Area.TABLE_NAME, URI_MATCH_AREA_ALL_PROVINCE);
        URI_MATCHER.addURI(Tables.Area.AUTHORITY, Tables.Area.TABLE_NAME + "/#", URI_MATCH_AREA_AREA_ID);
        URI_MATCHER.addURI(Tables.Area.AUTHORITY, Tables.Area.TABLE_NAME + "/" + Tables.Area.CITIES_TYPE + "/#", URI_MATCH_AREA_PROVINCE_ID);
    }

    private SQLiteOpenHelper mOpenHelper;


    @Override
    public boolean onCreate() {
        Context context = getContext();
        mOpenHelper = new Storage(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = URI_MATCHER.match(uri);

        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Stays empty for a URI that matches no pattern; an empty selection puts no WHERE clause
        // on the query, so every row comes back.
        StringBuffer whereClause  = new StringBuffer("");
        Cursor c = null;
        switch (match) {
            case URI_MATCH_AREA_ALL_PROVINCE:
                // The bare table URI selects the rows whose pid is 0.
                whereClause.append("(pid = ").append("0").append(")");

                break;
            case URI_MATCH_AREA_PROVINCE_ID:
                whereClause.append("(pid = ").append(uri.getPathSegments().get(2)).append(")");

                break;
            case URI_MATCH_AREA_AREA_ID:
                // For .../area/7 the segments are area and 7, so index 1 gives (area_id = 7).
                whereClause.append("(area_id = ").append(uri.getPathSegments().get(1)).append(")");

                break;
        }
        c = db.query(Tables.Area.TABLE_NAME, projection, whereClause.toString(), selectionArgs, null, null, sortOrder, null);

        return c;


    }

    /**
     * Reads only the next row. With a null cursor or no row left it returns an Area whose fields
     * keep their defaults, so the result is never null. The cursor stays open with its position
     * advanced.
     */
    public static Area getAreaInfo (Cursor cursor){
        Area area = new Area();
        int index = 0;
        if(cursor != null && cursor.moveToNext()){
            area.setArea_id(cursor.getInt(index++));
            area.setTitle(cursor.getString(index++));
            area.setPid(cursor.getInt(index++));
        }
        return area;
    }

    /**
     * Walks every remaining row from the cursor's current position and resets index to 0 each
     * time, so every Area reads columns 0 to 2. A null or exhausted cursor gives an empty list,
     * never null.
     */
    public static List<Area> getAreaList (Cursor cursor){
        List<Area> areaList = new ArrayList<Area>();

        int index = 0;
        while(cursor != null && cursor.moveToNext()){
            index = 0;
            Area area = new Area();
            area.setArea_id(cursor.getInt(index++));
            area.setTitle(cursor.getString(index++));
            area.setPid(cursor.getInt(index++));
            areaList.add(area);
        }
        return areaList;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
