package com.jalvibex.library.util;

import java.util.Calendar;

public class TimeUtils {

    /**
     * Local time; month is zero-based as in Calendar, e.g. March is 2.
     */
    public static long toTimestamp(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTimeInMillis();
    }

    private TimeUtils() {}
}
