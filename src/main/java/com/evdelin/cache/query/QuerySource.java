/*
 * Defines how one page of rows is fetched for a URI query by offset and limit, and the result
 * object that a page load returns. A LoadResult holds either a row page with a total count, an
 * error code, or a message. A non-zero code or a non-empty message marks it failed, and getCount
 * works only for results built with rows. After construction, callers can also mark a result
 * cancelled or stale and attach a requested position, a listener and a sparse string table.
 */
package com.evdelin.cache.query;

import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.cache.window.Row;
import com.evdelin.cache.window.SparseStrings;
import com.evdelin.util2.SeededRandom;

public interface QuerySource {

    /**
     * Returns up to limit rows starting at offset for the given query arguments;
     * PagedCursor.fetchRows treats a null return or a failed result as a page with no rows.
     */
    LoadResult query(Uri uri,
                     String[] projection,
                     String selection,
                     String[] selectionArgs,
                     String sortOrder,
                     int offset,
                     int limit);

    class LoadResult {

        private Row[] rows;
        private SparseStrings strings;
        private int count;
        /**
         * Set only by the rows constructor, so results built from an error code or a message make
         * getCount throw.
         */
        private boolean countRequested;
        private int errorCode = 0;
        private boolean cancelled   = false;
        private boolean stale       = false;
        /**
         * -1 means no position has been attached through setRequestedPos.
         */
        private int requestedPos    = -1;
        private SeededRandom.Generator listener;
        private String message;

        //--------------------------------------------------------------------------
        // Ctor
        //--------------------------------------------------------------------------

        public LoadResult(int errorCode) {
            this.errorCode = errorCode;
            // Failure results still get an empty row array, so getRows returns a non-null array
            // for them.
            this.rows = new Row[0];
        }

        public LoadResult(String message) {
            this.message = message;
            this.rows = new Row[0];
        }

        public LoadResult(Row[] rows, int count) {
            this.count = count;
            this.rows = rows;
            this.countRequested = true;
        }

        /**
         * A successful result with no rows and count 0: getCount is allowed and isFailed is false.
         */
        public static LoadResult empty() {
            return new LoadResult(new Row[0], 0);
        }

        //--------------------------------------------------------------------------
        // Accessors
        //--------------------------------------------------------------------------

        public int getCount() {
            if (!countRequested) throw new IllegalStateException("count not requested");
            return count;
        }

        public Row[] getRows() {
            return rows;
        }

        public String getMessage() {
            return message;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public boolean isFailed() {
            // new LoadResult(0) is not failed, while new LoadResult(5) or a result built with a
            // non-null, non-empty message is.
            return getErrorCode() != 0 || !TextUtils.isEmpty(message);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isStale() {
            return stale;
        }

        public void setStale(boolean stale) {
            this.stale = stale;
        }

        public int getRequestedPos() {
            return requestedPos;
        }

        public void setRequestedPos(int requestedPos) {
            this.requestedPos = requestedPos;
        }


        public SeededRandom.Generator getListener() {
            return listener;
        }

        public void setListener(SeededRandom.Generator listener) {
            this.listener = listener;
        }

        public SparseStrings getStrings() {
            return strings;
        }

        public void setStrings(SparseStrings indexedStrings) {
            this.strings = indexedStrings;
        }
    }
}
