package com.ctc.apps.util;

public class MessageFormatter {
    /** A stored body as a list row shows it: on one line, line breaks turned into spaces. */
    public static String format(String body) {
        return body.replace('\n', ' ');
    }
}
