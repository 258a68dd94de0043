package com.hp.ov.activator.util;

public class Truncate {
    /** @return the string cut to at most size characters */
    public static String truncateString(String s, int size) {
        return s == null || s.length() <= size ? s : s.substring(0, size);
    }
}
