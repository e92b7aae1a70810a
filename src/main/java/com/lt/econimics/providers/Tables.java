/*
 * Names the area table, its columns and its content URIs in one place, so AreaProvider's URI
 * patterns and callers building URIs share the same strings.
 */
package com.lt.econimics.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p/>
 * 数据库表
 */
public interface Tables {


    interface Area {

        String AUTHORITY = "com.lt.econimics.area";

        String TABLE_NAME = "area";

        String CITIES_TYPE = "cities";

        /**
         * Matches the provider's whole-table pattern, which returns rows with pid 0.
         */
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Append a numeric id, as in .../area/cities/12, to select the rows whose pid equals it.
         */
        Uri CONTENT_CITIES_URL = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + CITIES_TYPE);


        /**
         * Extending BaseColumns adds the _ID and _COUNT names.
         */
        interface Columns extends BaseColumns{

            String AREA_ID = "area_id";

            String TITLE = "title";

            String PID = "pid";

        }

    }


}
