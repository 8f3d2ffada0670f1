/*
 * Converts between strings, dates and durations. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between threads. The duration formatters split a count into units by
 * division and remainder and pad them through toTwoStr.
 */
package cn.bravalin.insaits2.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	public static Date stringToDate(String strTime, String formatType) {
		Date date = null;
		// Returns null, after printing the stack trace, when strTime does not fit the pattern.
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		try {
			date = formatter.parse(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static String formatByType(long timeMills, String formatType){
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		return formatter.format(timeMills);
	}

	/** 把时间早上9点转换为9:00*/
    public static String timeToHHmm(long time){
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(time);
    }

	/** 把时间根据时、分、秒转换为时间段,毫秒级 */
	public static String stringToMMSS(long ltimes) {
		// The input is in milliseconds: 75,430 gives 1 minute, 15 seconds and 43 hundredths,
		// printed as "01:15.43". Minutes are not capped at 59.
		int mi = (int) (ltimes / (60 * 1000));
		int ss = (int) ((ltimes % (60 * 1000)) / 1000);
		int SS = (int) ((ltimes % (60 * 1000)) % 1000 / 10);
		return toTwoStr(mi) + ":" + toTwoStr(ss) + "." + toTwoStr(SS);
	}

    /** 把时间根据时、分、秒转换为时间段,秒级 */
    public static String stringToHMIN(long ltimes) {
        // The input is in seconds and leftover seconds are dropped: 3,720 gives "1h2min" and 150
        // gives "2min".
        int hour = (int) (ltimes / (60 * 60));
        int min = (int) ((ltimes % (60 * 60) / 60));
        if (hour > 0) {
            return hour + "h" + min + "min";
        }else {
            return min + "min";
        }
    }

    /**
     * 时间转换，秒到时分秒格式
     * @param ltimes
     * @return
     */
    public static String stringToHHMMSS(long ltimes) {
        // The input is in seconds: 3,725 gives "01:02:05".
        int hh = (int) (ltimes / (60 * 60));
        int mi = (int) ((ltimes % (60 * 60)) / 60);
        int ss = (int) (ltimes % 60);
        return toTwoStr(hh) + ":" + toTwoStr(mi) + ":" + toTwoStr(ss);
    }

    private static String toTwoStr(int number) {
        return number<10?"0"+number:""+number;
    }

    public static long getToDayStart(long time){
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		// Clears every field below the day in the default time zone, which gives local midnight of
		// the same day.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
