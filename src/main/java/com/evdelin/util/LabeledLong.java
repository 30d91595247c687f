/*
 * Stores a name with a long value and converts it to and from the text "name:value".
 */
package com.evdelin.util;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;

public class LabeledLong {
    private String name;
    private long value;

    public static LabeledLong parse(String text) {
        // Splits at the first colon only: "a:12" gives a and 12, while "a:b:1" fails the number
        // parse and returns null after assertFail.
        String[] parts = text.split(":", 2);
        if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            BaseApplication.assertFail();
            return null;
        }

        long value;
        try {
            value = Long.valueOf(parts[1]);
        } catch (NumberFormatException ignored) {
            BaseApplication.assertFail();
            return null;
        }
        return new LabeledLong(parts[0], value);
    }

    public LabeledLong(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * The result parses back the same only when the name contains no colon.
     */
    public String serialize() {
        return name + ":" + value;
    }
}
