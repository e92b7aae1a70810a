/*
 * Turns times into display strings; the input is either a seconds-since-epoch string or yyyy-MM-dd
 * HH:mm:ss text. getSubTimeBySec and getSubTime feed getBeforeTimeStr. It picks a full date, a
 * relative count with a fixed suffix, or a clock time by comparing now with the given time one
 * calendar field at a time through getDevTime. All formatters and the Calendar are static and
 * shared by every call.
 */
package com.lt.econimics.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static final SimpleDateFormat dataFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    //在声明次一保不变。static修饰符，不用每次都去创建一个这样的对象。
    private static final SimpleDateFormat dataFmtSec = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat defFormatter = new SimpleDateFormat("HH:mm");//小时和分
    private static final SimpleDateFormat msgFormatter = new SimpleDateFormat("MM-dd HH:mm");
    private static Calendar calendar = Calendar.getInstance();
    /**
     * 获取用户时间度量
     * @param secTime
     * @return String
     */
    public static final  String getSubTimeBySec(String secTime)  {
    	// Appending "000" turns seconds into milliseconds, e.g. "12" becomes 12000.
    	Date dateBefore = new Date(Long.parseLong(secTime + "000"));
    	return getBeforeTimeStr(dateBefore);
     }
    /**
     * 获取短信时间度量
     * @param ctime
     * @return String
     */
    public static final  String getTimeMsg(String ctime)  {
    	Date dateBefore = new Date(Long.parseLong(ctime + "000"));
    	return msgFormatter.format(dateBefore);
     }
    
    /**
     * 将秒的ctime转为指定格式的时间
     * @param ctime
     * @return 
     */
    public static final  String getFormateData(String ctime )  {
    	Date dateBefore = new Date(Long.parseLong(ctime + "000"));
		return dataFormatter.format(dateBefore);
     }
    
    public static final  String getSubTime(String strTime) throws Exception  {
        Date dateBefore = dataFormatter.parse(strTime);
        return getBeforeTimeStr(dateBefore);
     }
    
    /**
     * Each step compares a single field, not the whole span. A year difference above 0 gives the
     * full date; otherwise the month, day, hour, minute and second fields are checked in that
     * order. E.g. a time three minutes earlier in the same hour has zero differences down to
     * MINUTE and yields 3 with the minutes suffix. A time earlier in the same minute with no
     * second difference shows HH:mm.
     */
    private static String getBeforeTimeStr(Date dateBefore) {
        int subDate = getDevTime(Calendar.YEAR, dateBefore);
        if (subDate > 0) {// 跨年
            return dataFmtSec.format(dateBefore);
        } else {
            subDate = getDevTime(Calendar.MONTH, dateBefore);
            if (subDate > 0) {// 月前
                return subDate + "\u6708\u524d";
            } else {
            	subDate = getDevTime(Calendar.DAY_OF_MONTH, dateBefore);
                if (subDate > 0) {// 天前
                    return subDate + "\u5929\u524d";
                } else {
                	
                	// Calendar.HOUR is the 12-hour field.
                	subDate = getDevTime(Calendar.HOUR, dateBefore);
                    if (subDate > 0) {// 小时前
                        return defFormatter.format(dateBefore);
                    } else {
                    	
                    	subDate = getDevTime(Calendar.MINUTE, dateBefore);
                    	 if (subDate > 0) {// 分钟前
                             return subDate + "\u5206\u949f\u524d";
                         } else {
                        	 
                        	  subDate = getDevTime(Calendar.SECOND, dateBefore);
                        	  return subDate > 0 ? subDate + "\u79d2\u524d" : defFormatter.format(dateBefore);
                        		  
                         }
                    	
                    }
                }
            }
        }
    }
    
    
    private static int getDevTime(int datetype, Date dateBefore) {
        calendar.setTime(new Date());
        int now = calendar.get(datetype);
        calendar.setTime(dateBefore);
        return now - calendar.get(datetype);
    }
}
