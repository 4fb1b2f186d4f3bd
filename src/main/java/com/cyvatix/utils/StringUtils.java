package com.cyvatix.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class StringUtils {
    private static final String ENCODING = "UTF-8";

    /**
     * null, or a value whose text is empty. Numbers are empty only when null.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }

    public static String notNullString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Appends key=value, joined to what is there by '&'. The value is URL-encoded, so it may hold
     * '&' and '='; a null value is written as "".
     */
    public static void appendParameter(StringBuffer sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(key).append('=').append(encode(notNullString(value)));
    }

    /**
     * Reads the value of key from a string written by appendParameter, or defaultValue when the
     * string is empty or has no such key.
     */
    public static String getParseValue(String packed, String key, String defaultValue) {
        if (isNullOrEmpty(packed)) {
            return defaultValue;
        }
        for (String pair : packed.split("&")) {
            int index = pair.indexOf('=');
            if (index != -1 && pair.substring(0, index).equals(key)) {
                return decode(pair.substring(index + 1));
            }
        }
        return defaultValue;
    }

    /** Joins the items with separator; an empty list gives "". */
    public static String listToString(List<String> list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
