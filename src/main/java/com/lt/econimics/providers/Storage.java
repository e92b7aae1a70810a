/*
 * SQLite helper that owns the local database and its one table of provinces and cities. On first
 * open, onCreate creates the table and then fills it from the bundled raw text resource, so the
 * table is never left empty by a successful creation. onUpgrade discards the table and rebuilds it
 * from the same file, so the rows always match the resource shipped with the installed build.
 */
package com.lt.econimics.providers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.lt.econimics.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 本地数据库：地区表area，首次创建时从res/raw/area.txt导入省份和城市
 */
class Storage extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "econimics.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Kept so that insertAreas, which runs long after construction, can open the raw resource.
     */
    private Context mContext;

    Storage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // area_id is the INTEGER PRIMARY KEY, so a duplicate id in the resource makes
        // executeInsert throw and aborts the whole creation.
        db.execSQL("CREATE TABLE " + Tables.Area.TABLE_NAME + " ("
                + Tables.Area.Columns.AREA_ID + " INTEGER PRIMARY KEY, "
                + Tables.Area.Columns.TITLE + " TEXT, "
                + Tables.Area.Columns.PID + " INTEGER)");
        // The table must exist before the import, because the compiled INSERT in insertAreas
        // refers to it.
        insertAreas(db);
    }

    /**
     * area.txt每行一条：area_id,title,pid（UTF-8）；省份pid为0，城市pid为所属省份的area_id。
     * SQLiteOpenHelper在一个事务中调用onCreate，读取失败时整个建库回滚，下次打开再试。
     */
    private void insertAreas(SQLiteDatabase db) {
        // The statement is compiled once and bound again for every line, which avoids parsing the
        // SQL once per row.
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + Tables.Area.TABLE_NAME + " ("
                + Tables.Area.Columns.AREA_ID + ", " + Tables.Area.Columns.TITLE + ", "
                + Tables.Area.Columns.PID + ") VALUES (?, ?, ?)");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    mContext.getResources().openRawResource(R.raw.area), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first lets blank or whitespace-only lines, such as a trailing newline,
                // be skipped instead of failing to parse.
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // A line with fewer than three fields, or a non-numeric id, throws a runtime
                // exception here. That exception leaves onCreate like the IOException does.
                String[] fields = line.split(",");
                insert.bindLong(1, Long.parseLong(fields[0].trim()));
                insert.bindString(2, fields[1].trim());
                insert.bindLong(3, Long.parseLong(fields[2].trim()));
                // Binding the same statement again replaces the previous row's values, so no
                // clearBindings call is needed between rows.
                insert.executeInsert();
            }
        } catch (IOException e) {
            // SQLException is unchecked, so the failure can leave onCreate, whose signature allows
            // no checked exceptions.
            throw new SQLException("area.txt read failed", e);
        } finally {
            // Runs on success and on failure, so the compiled statement is released either way.
            insert.close();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before onCreate keeps the CREATE TABLE from failing on an existing table. Any
        // upgrade therefore rebuilds the table from the resource.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.Area.TABLE_NAME);
        onCreate(db);
    }
}
