/*
 * Formats signed decimal degrees as degrees, minutes and seconds, split from one rounded count of
 * hundredths of a second.
 */
package com.ctc.apps.util;

import java.util.Locale;

public class CoordinateFormatter {
    /** 度分秒，如 116°23'49.66" */
    public static String toDms(double degrees) {
        // 按百分之一秒取整后再拆分，免得出现 60 秒
        long hundredths = Math.round(Math.abs(degrees) * 360000);
        return String.format(Locale.US, "%s%d°%02d'%05.2f\"", degrees < 0 ? "-" : "",
                hundredths / 360000, hundredths / 6000 % 60, hundredths % 6000 / 100.0);
    }
}
