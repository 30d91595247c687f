/*
 * Holds two strings stored as "first:second", parsed from that text and written back to it.
 */
package com.evdelin.util;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;

public class NameValuePair {
    final private String first;
    final private String second;

    public static NameValuePair parse(String text) {
        // Split limit 2 keeps later colons in the value, so "a:b:c" gives a and "b:c"; an empty
        // half calls assertFail and returns null.
        String[] parts = text.split(":", 2);
        if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            BaseApplication.assertFail();
            return null;
        }
        return new NameValuePair(parts[0], parts[1]);
    }

    public NameValuePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    public String serialize() {
        return first + ":" + second;
    }

    /**
     * Builds the same text as serialize, without checking for empty parts.
     */
    public static String join(String name, String value) {
        return name + ":" + value;
    }
}
