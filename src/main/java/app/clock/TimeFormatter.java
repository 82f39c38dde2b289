/*
 * Turns Unix timestamps in seconds into short labels for display, and durations into clock-style
 * strings. formatTime, and its alias format, first asks dayOffset how many calendar days the
 * timestamp lies from today. It then picks a minutes-ago or hours-ago label for today, a
 * "yesterday" prefix plus hour and minute for -1, and a month, day and time string for anything
 * else. Both pattern formatters are shared static fields that formatTime uses.
 */
package app.clock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {
	
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("H点mm分");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("M月dd日 H点mm分");
    
    /**
     * Gives the calendar-day distance from now. Within the same year it subtracts day-of-year
     * values, so 23:59 yesterday gives -1. For a later year it divides the elapsed seconds into
     * days and rounds up. Any earlier year returns 100.
     */
    public static int dayOffset(int timestamp) throws ParseException {
        Calendar openDateCalendar = Calendar.getInstance();
        openDateCalendar.setTime(new Date(System.currentTimeMillis()));
        Calendar dataCalendar = Calendar.getInstance();
        try {
        	// The value is widened to long before multiplying by 1000, because an int product
        	// would overflow past about 2.1 million seconds.
        	long timestampSec = timestamp;
        	dataCalendar.setTime(new Date(timestampSec * 1000));
	        
        	int dayOffset;
	        if (dataCalendar.get(Calendar.YEAR) == openDateCalendar.get(Calendar.YEAR)) {
	            dayOffset = dataCalendar.get(Calendar.DAY_OF_YEAR) - openDateCalendar.get(Calendar.DAY_OF_YEAR);
	        } else if (dataCalendar.get(Calendar.YEAR) > openDateCalendar.get(Calendar.YEAR)) {

	        	float timeDelta = (float) (timestampSec - (System.currentTimeMillis()/1000));
	        	float timeDay = timeDelta / 60 / 60 / 24;
	        	dayOffset = (int) Math.ceil(timeDay);
	        } else {
	            dayOffset = 100;
	        }
	        return dayOffset;
        }
        catch(NumberFormatException e) {
        	e.printStackTrace();
        	return 100;
        }
    }
    
    
    /** How long ago, from the seconds since then: 刚刚, N分钟前, N小时前, N天前. */
    public static String formatTimeAgo(long seconds) {
        if (seconds < 60) return "刚刚";
        if (seconds < 3600) return seconds / 60 + "分钟前";
        if (seconds < 86400) return seconds / 3600 + "小时前";
        return seconds / 86400 + "天前";
    }

    /** The same as formatTime. */
    public static String format(int timestamp) {
        return formatTime(timestamp);
    }

    public static String formatTime(int timestamp) {
        String dayName = "";
        try {
	        int dayOffset = dayOffset(timestamp);
	        if (dayOffset == 0) {
	            // For a timestamp from today, diffSec 3000 gives 50 minutes ago. diffSec 7300 is
	            // 121 minutes, so it falls to the hours branch and gives 2 hours ago by integer
	            // division.
	            long diffSec = (System.currentTimeMillis() - timestamp * 1000L) / 1000;  // mill sec to sec
		            if (diffSec / 60 < 60) {
		                if ((diffSec / 60) == 0) {
		                    dayName = "刚刚";
		                } else {
		                    dayName += (diffSec / 60) + "分钟前";
		                }
	            } else {
	                dayName += (diffSec / 60 / 60) + "小时前";
	            }
	        } else if (dayOffset == -1) {
	              dayName = "昨天" + timeFormat.format(new Date(timestamp * 1000L));
	        } else {
	              dayName = dateTimeFormat.format(new Date(timestamp * 1000L));
	        }
	        return dayName;
        }
        catch(ParseException e) {
        	e.printStackTrace();
        	return "";
        }

    }

    /** A duration in seconds as a call shows it: "mm:ss", or "H:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        // Negative input is clamped to 0. For example, 3725 gives "1:02:05" and 125 gives "02:05".
        int s = Math.max(seconds, 0);
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
    }
}
