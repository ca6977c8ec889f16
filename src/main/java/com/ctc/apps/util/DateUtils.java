/*
 * Formats times as text in the device's default time zone.
 */
package com.ctc.apps.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** "HH:mm" when the time is today, else "MM-dd". */
    public static String formatTime(long millis) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
        // A time counts as today when now() starts with its date, so a time from this morning
        // shows as 09:05 and one from yesterday shows its MM-dd.
        boolean today = now().startsWith(day);
        return new SimpleDateFormat(today ? "HH:mm" : "MM-dd", Locale.CHINA).format(new Date(millis));
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
