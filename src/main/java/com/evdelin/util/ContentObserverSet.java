package com.evdelin.util;

import android.database.ContentObservable;

public class ContentObserverSet extends ContentObservable {
    /**
     * Returns whether there are no registered observers.
     * @return true if the observers list is empty
     */
    public boolean hasObservers() {
        // Holds the base class's observer-list lock so the check does not interleave with register
        // or unregister.
        synchronized(mObservers) {
            return mObservers.isEmpty();
        }
    }
};
