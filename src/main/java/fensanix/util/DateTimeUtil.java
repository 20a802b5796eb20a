/*
 * Converts and compares date-time strings in two text layouts: a Chinese-style one with year,
 * month and day markers down to minutes, and a dash-separated one down to seconds. Each method
 * builds its own SimpleDateFormat, so no formatter object is shared between calls or threads. The
 * comparisons print any parse error and return false. Every method answers an empty string with
 * false or an empty string.
 */
package fensanix.util;

import android.text.format.Time;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {
	private Time time;
	
	/**
	 * Returns true only when the first time is strictly earlier than the second, both in the
	 * Chinese-style minute layout; equal times, an empty argument or text that fails to parse give
	 * false.
	 */
	public static boolean compare_date_one(String mStartTime, String mExpireTime) {
		boolean after = false;
	   if(!"".equals(mStartTime) && !"".equals(mExpireTime)){
		   DateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		   try {
    	       Date startTime = df.parse(mStartTime);
    	       Date expireTime = df.parse(mExpireTime);
    	       Log.e("sendTime", startTime.getTime()+":"+expireTime.getTime());
    	       if (startTime.getTime() < expireTime.getTime()) {
    	    	   Log.e("sendTime", "true");
    	               after = true;
    	       }
    	   } catch (Exception exception) {
    	       exception.printStackTrace();
    	   }
	   }
	   return after;
	}
	
	/**
	 * Same strict earlier-than test as compare_date_one for the dash layout with seconds, e.g.
	 * 10:00:00 against 10:15:00 on the same day gives true and the reverse gives false.
	 */
	public static boolean compare_date_two(String mStartTime, String mExpireTime) {
		boolean before = false;
		if(!"".equals(mStartTime) && !"".equals(mExpireTime)){
		   DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   try {
			   Date startTime = df.parse(mStartTime);
			   Date expireTime = df.parse(mExpireTime);
			   Log.e("sendTime", startTime.getTime()+":"+expireTime.getTime());
			   if (startTime.getTime() < expireTime.getTime()) {
				   Log.e("sendTime", "true");
		               before = true;
		       }
		   } catch (Exception exception) {
		       exception.printStackTrace();
		   }
		}
		return before;
	}
	
	/**
	 * Rewrites a Chinese-style minute time into the dash layout; the seconds always come out as 00
	 * because the input carries none.
	 */
	public String convert_date_one(String date){
		String strDate;
		if("".equals(date)) {
			strDate = "";
		}else {
			Date startTime = null;
			DateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			try {
				startTime = df.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			strDate = sdf.format(startTime);
		}
		    
		return strDate;   
	}
	
	public String convert_date_two(String date){
		String strDate;
		if("".equals(date)) {
			strDate = "";
		}else {
			Date startTime = null;
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				startTime = df.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm"); 
			strDate = sdf.format(startTime);
		}
			
		return strDate;   
	}
	
	public static String nextTime(String date) {
		String sDate;
		if("".equals(date)) {
			sDate = "";
		}else{
			Date startTime = null;
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				startTime = df.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Adds 15 minutes in milliseconds, 15*60*1000 = 900000, so 10:50:00 becomes 11:05:00,
			// rolling over the hour and, near midnight, the day.
			long newStartTime = startTime.getTime()+15*60*1000;
			Date newDate = new Date(newStartTime);
			sDate = df.format(newDate);
		}
		return sDate;
	}
}
