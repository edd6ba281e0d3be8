package com.ai.aif.log4x.util;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class Strings {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private Strings() {
    }

    public static boolean isBlank(final String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(final String str) {
        return !isBlank(str);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true when the string is not empty and holds only digits
     */
    public static boolean isNumeric(final String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String dquote(final String str) {
        return "\"" + str + "\"";
    }

    /**
     * Splits on the separator and keeps empty tokens, e.g. "a##b" gives ["a", "", "b"].
     */
    public static String[] splitPreserveAllTokens(final String str, final String separator) {
        return str.split(Pattern.quote(separator), -1);
    }

    /**
     * Joins the elements with the separator; a null element is written as empty.
     */
    public static String join(final Iterator<?> iterator, final char separator) {
        final StringBuilder buf = new StringBuilder();
        while (iterator.hasNext()) {
            final Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
            if (iterator.hasNext()) {
                buf.append(separator);
            }
        }
        return buf.toString();
    }
}
