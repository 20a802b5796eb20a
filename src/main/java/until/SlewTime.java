/*
 * Turns a dash-separated year-month-day hour:minute string into epoch milliseconds, returning 0 if
 * parsing fails, and reads the current clock in the same unit.
 */
package until;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class SlewTime {
	// 传入参数 时间（年-月-日-时-分） 返回毫秒
	public static long GetSlewTime (String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long date = 0;
		try {
			date = sdf.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date;
	}
	public static long  GetCurrentTime() {
		return System.currentTimeMillis();
	}
	

}
