/*
 * True when two millisecond timestamps differ by less than one minute, in either order.
 */
package app.clock;

// 计算毫秒时间戳的接近程度

public class TimeProximity {
	
	public static boolean isWithinMinute(long left, long right) {
		long delta = left - right;
		if(delta < 0) {
			delta = -delta;
		}
		
		long minuteMillis = 1000L * 60L;
		return delta < minuteMillis;
	}
}
