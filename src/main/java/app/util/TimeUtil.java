package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

    /** A start time in Unix seconds as the match rows show it: "HH:mm". */
    public static String format(int timestamp) {
        return new SimpleDateFormat("HH:mm").format(new Date(timestamp * 1000L));
    }
}
