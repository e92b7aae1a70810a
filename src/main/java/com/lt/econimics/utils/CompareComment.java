/*
 * Orders comments newest first by parsing their ctime strings as yyyy-MM-dd HH:mm:ss.
 */
package com.lt.econimics.utils;

import com.lt.econimics.model.Comment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class CompareComment implements Comparator<Comment> {
    private final static SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 按时间倒序排序，较新的在前
     */
    @Override
    public int compare(Comment object1, Comment object2) {
        try {
            long c1 = dataFormatter.parse(object1.getCtime()).getTime();
            long c2 = dataFormatter.parse(object2.getCtime()).getTime();
            if (c1 > c2) {
                return -1;
            } else if (c1 == c2) {
                return 0;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached when object1 is older or when either time fails to parse; both cases place
        // object1 after object2.
        return 1;
    }

}
