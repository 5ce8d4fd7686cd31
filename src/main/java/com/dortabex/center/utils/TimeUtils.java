package com.dortabex.center.utils;

import com.dortabex.center.R;
import com.dortabex.center.application.ZApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A wrapper for Time module
 */
public class TimeUtils {
    /**
     * Time unit for second minute hour day month year
     */
    public enum TimeUnit {
        SEC,
        MIN,
        HOUR,
        DAY,
        MONTH,
        YEAR
    }

    /**
     * Get current time (in millisecond)
     * @return current time (in millisecond)
     */
    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Get current time (in second)
     * @return current time (in second)
     */
    public static long getCurrentSeconds() {
        // Integer division truncates, so 1999 ms since the epoch counts as 1 second.
        return System.currentTimeMillis()/1000;
    }

    /**
     * format duration time in second to human friendly timer string
     * @param duration duration time in second
     * @return string that is friendly with human
     */
    public static String formatDuration(long duration) {
        // Example: 90061 gives 1 day, 1 hour, 1 minute and 1 second, each followed by its resource
        // unit text. Zero gives "1" plus a hard-coded unit. A negative duration gives an empty
        // string, because every quotient and remainder is then not positive.
        StringBuilder sb = new StringBuilder();
        if (duration==0) {
            sb.append("1"+"\u79d2");
        }
        long v = duration / (24*3600);
        if (v>0) {
            sb.append(v + ZApplication.getAppContext().getResources().getText(R.string.day).toString());
            duration %= (24*3600);
        }
        v = duration / 3600;
        if (v>0) {
            sb.append(v+ZApplication.getAppContext().getResources().getText(R.string.hour).toString());
            duration %= 3600;
        }
        // Minutes are not subtracted here; the remainder below uses % 60 instead.
        v = duration / 60;
        if (v>0) {
            sb.append(v+ZApplication.getAppContext().getResources().getText(R.string.minute).toString());
        }
        v = duration % 60;
        if (v>0 ) {
            sb.append(v+ZApplication.getAppContext().getResources().getText(R.string.second).toString());
        }
        return sb.toString();
    }

    /**
     * Formats the current time with the given pattern
     * @param format the formatter:"mm:ss"
     * @return formatted String
     */
    public static String formatDate(String format) {
        Date date = new Date();
        // A new formatter on each call, using the default locale and time zone, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf=new SimpleDateFormat(format);
        return sdf.format(date);
    }
}
