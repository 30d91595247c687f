/*
 * Holds the newest objects up to a fixed count. Once it is full, adding an object evicts the
 * oldest one, as CircularFifoQueue does.
 */
package com.evdelin.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple, synchronized, bounded history of objects.
 * @param <T> The object type to store
 */
public class BoundedHistory<T> {
    final private org.apache.commons.collections4.queue.CircularFifoQueue<T> buffer;

    public BoundedHistory(int size) {
        buffer = new org.apache.commons.collections4.queue.CircularFifoQueue<>(size);
    }

    public void add(T object) {
        synchronized (buffer) {
            buffer.add(object);
        }
    }

    /**
     * Copies entries oldest first while holding the lock, so the caller can iterate the list while
     * other threads add.
     */
    public List<T> snapshot() {
        synchronized (buffer) {
            List<T> list = new ArrayList<>();
            for (T object : buffer) {
                list.add(object);
            }
            return list;
        }
    }

    /**
     * The newest entry, or null when empty.
     */
    public T last() {
        synchronized (buffer) {
            return buffer.size() > 0 ? buffer.get(buffer.size() - 1) : null;
        }
    }
}
