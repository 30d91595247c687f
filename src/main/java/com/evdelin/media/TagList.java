/*
 * Collects key–value tag pairs in insertion order, keeping duplicate keys. Each add locks on the
 * list, so concurrent adds do not interleave.
 */
package com.evdelin.media;

import com.evdelin.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TagList {
    private final List<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();

    public void add(String key, String value) {
        synchronized (entries) {
            entries.add(new Pair(key, value));
        }
    }
}
