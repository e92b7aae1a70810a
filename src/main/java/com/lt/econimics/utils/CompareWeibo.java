/*
 * Orders weibo entries newest first by parsing their create times as yyyy-MM-dd HH:mm:ss.
 */
package com.lt.econimics.utils;

import com.lt.econimics.model.Weibo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class CompareWeibo implements Comparator<Weibo> { 
    private final static SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    /**
     * 按时间倒序排序，较新的在前
     */
    @Override 
    public int compare(Weibo object1, Weibo object2) 
    { 
        try { 
            long c1 = dataFormatter.parse(object1.getCreateTime()).getTime();
            long c2 = dataFormatter.parse(object2.getCreateTime()).getTime();
            if (c1 > c2) {
                return -1; 
            } else if (c1 == c2) {
                return 0; 
            }
           
        } catch (ParseException e) { 
            e.printStackTrace(); 
        } 
        // Reached when object1 is older or when either time fails to parse, so both cases put
        // object1 after object2.
        return 1; 
    } 
    
}
