/*
 * Presents a query as an Android cursor whose rows sit in a sliding window, filled on demand one
 * page at a time from a QuerySource. Each move goes through onMove, which calls ensureLoaded:
 * computeLoadRange picks an offset and limit, fetchRows gets the page, and mergeRows splices it
 * into the window, trimming old rows once maxRows would be exceeded. startPos and rows together
 * define the window, so a position p maps to rows[p - startPos]. The total count is set separately
 * through setRowCount, which notifies a CountListener, and two constructors create empty cursors
 * that only carry an error code or extra text.
 */
package com.evdelin.cache.window;

import android.annotation.SuppressLint;
import android.database.AbstractCursor;
import android.net.Uri;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;

import java.util.Arrays;

public class PagedCursor extends AbstractCursor {

    private static final String TAG = "b";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();
    /**
     * Absolute position of rows[0], or -1 when nothing is loaded; getLastLoadedPos and
     * isPositionLoaded derive the window bounds from it.
     */
    private int startPos;
    private Row[] rows;
    /**
     * Rows requested per page by computeLoadRange; once rows are loaded, mergeRows requires
     * maxRows to be larger than this.
     */
    int batchSize                   = 50;
    /**
     * When a merge would take the window past this size, mergeRows drops part of the existing
     * rows; the new page itself is never cut.
     */
    int maxRows                     = 500;
    private QuerySource source      = null;
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private CountListener listener;

    /**
     * Total number of rows reported by getCount, independent of how many are loaded; volatile so a
     * value written by setRowCount on one thread is seen by readers on another.
     */
    private volatile int rowCount;
    private volatile SparseStrings strings;

    private boolean notifying = false;
    private String extra;
    private final String[] columnNames;
    private int errorCode = 0;
    private boolean fullyLoaded;

    public interface CountListener {
        void onCountChanged(int oldCount, int newCount);
    }

    public void setListener(CountListener listener) {
        this.listener = listener;
    }

    /**
     * With rowCount 0, AbstractCursor refuses every move before onMove is reached, so this cursor
     * only carries its error code.
     */
    public PagedCursor(int errorCode) {
        rows = new Row[0];
        columnNames = null;
        this.rowCount = 0;
        this.startPos = -1;
        this.errorCode = errorCode;
    }

    public PagedCursor(String extra) {
        rows = new Row[0];
        columnNames = null;
        this.rowCount = 0;
        this.startPos = -1;
        this.extra = extra;
    }

    /**
     * Seeds the window with the given rows at position 0, or leaves it empty with startPos -1;
     * each row must be non-null because the getters index the array directly.
     */
    public PagedCursor(QuerySource source, String[] columnNames, Row[] rows, int rowCount) {
        this.source = source;
        this.rows = rows;
        this.columnNames = columnNames;
        this.rowCount = rowCount;
        this.startPos = rows.length == 0 ? -1 : 0;
        this.extra = null;

        for (Row r : rows) {
            if (r == null) throw new IllegalStateException("Row data is null");
        }
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** Non-zero if there was an error during the most recent data load
     * attempt. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The cursor is maintaining state information
     * besides its rows (an {@link #getErrorCode() error code}
     * or {@link #getExtra() extra information}). */
    public boolean hasState() {
        return extra != null || errorCode != 0;
    }

    /** Clears any state information besides its rows
     * (the {@link #getErrorCode() error code}
     * and {@link #getExtra() extra information}). */
    public void clearState() {
        errorCode = 0;
        extra = null;
    }

    //--------------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------------

    public SparseStrings getStrings() {
        return strings;
    }

    public void setStrings(SparseStrings strings) {
        this.strings = strings;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getLoadedCount() {
        return rows.length;
    }

    public int getStartPos() {
        return this.startPos;
    }

    public int getLastLoadedPos() {
        // With no rows and startPos -1 this gives -2, clamped to -1; with startPos 10 and 50 rows
        // it gives 59.
        int pos = startPos + rows.length - 1;
        return pos < -1 ? -1 : pos;
    }

    public boolean isPositionLoaded(int pos) {
        // An empty window contains no position, because the upper bound startPos + 0 is never
        // above the lower bound.
        return pos >= startPos && pos < startPos + rows.length;
    }

    /**
     * Returns {offset, limit} for the page needed to reach pos, which must be below rowCount and
     * not already loaded. A forward page continues straight after the window when pos is within
     * one batch of it; otherwise the page starts at pos. A backward page ends just before
     * startPos. Either way the page is clipped so it neither overlaps loaded rows nor runs past
     * rowCount.
     */
    protected int[] computeLoadRange(int pos) {
        if (pos >= rowCount) throw new IndexOutOfBoundsException();
        if (isPositionLoaded(pos)) throw new IllegalStateException();

        if (DEBUG) Logger2.verbose(TAG, "Checking if we need to load more rows to move to position=" + pos);

        int offset;
        int pageEndPosition;
        int lastLoadedRowPos = getLastLoadedPos();
        if (lastLoadedRowPos < 0) lastLoadedRowPos = -1;
        if (DEBUG) Logger2.verbose(TAG, "  mRows includes positions " + startPos + " to " + lastLoadedRowPos);

        // Needs to load more data above lastLoadedRowPosition
        if (pos > lastLoadedRowPos) {
            int firstPositionToInclude = lastLoadedRowPos + 1;
            pageEndPosition = firstPositionToInclude + batchSize - 1;
            // Example: window 0..49, batchSize 50 and pos 70 give firstPositionToInclude 50 and
            // pageEndPosition 99, so the page is 50..99, cut to rowCount - 1 if the data is
            // shorter.
            if (pos >= firstPositionToInclude && pos <= pageEndPosition) {
                // New row is immediately adjacent to existing rows
                offset = firstPositionToInclude;
                if (pageEndPosition >= rowCount) {
                    // To avoid failure, set the end position to the last row
                    pageEndPosition = rowCount - 1;
                }
            } else {
                // Far jump: the page starts at pos. With rowCount 200, batchSize 50 and pos 180,
                // the end 229 is clipped to 199 and the start moves back to 150, so a full batch
                // is still read.
                offset = pos;
                // Window end position
                pageEndPosition = pos + batchSize - 1;
                if (pageEndPosition >= rowCount) {
                    // To avoid failure, end at the last row and move the start back
                    pageEndPosition = rowCount - 1;
                    offset = pageEndPosition - batchSize + 1;
                    if (offset <= lastLoadedRowPos) {
                        // Should never get here
                        throw new IllegalStateException();
                    }
                }
            }
        }
        // Needs to load more data below the first row
        else {
            // Reaching here means pos is not after the window, so it must lie before startPos.
            if (pos >= startPos) throw new IllegalStateException();
            int pageBeginPosition = startPos - 1;
            int lastPositionToInclude = pageBeginPosition;
            pageBeginPosition = pageBeginPosition - batchSize + 1;
            // Example: startPos 100 and batchSize 50 give the adjacent page 50..99; a pos of 60
            // falls inside it and loads that page.
            if (pos >= pageBeginPosition) {
                offset = pageBeginPosition;
            } else {
                // Farther back, the page starts batchSize - 1 rows before pos (not below 0) and
                // ends at most batchSize rows after pos, capped at startPos - 1; startPos 300 and
                // pos 100 give 51..150.
                offset = Math.max(0, pos - batchSize + 1);
                lastPositionToInclude = pos + batchSize;
                // Avoid including an existing row
                lastPositionToInclude = Math.min(startPos -  1, lastPositionToInclude);
            }
            pageEndPosition = lastPositionToInclude;
        }

        // Clamps backward pages near the start of the data: startPos 20 with batchSize 50 yields
        // offset -30, which becomes 0, giving the page 0..19.
        if (offset < 0) offset = 0;
        if (pageEndPosition < offset) throw new IllegalStateException();
        // Inclusive range, so the page 51..150 gives limit 100.
        int limit = pageEndPosition - offset + 1;
        if (limit == -1 || offset == -1) throw new IllegalStateException();

        return new int[] {offset, limit};
    }



    /**
     * Ensures that a row is loaded at the specified position.
     * Uses the source data provider to obtain the data,
     * and integrates it with previously loaded rows.
     * @param pos position requiring loading
     */
    protected void ensureLoaded(int pos) {
        if (isPositionLoaded(pos)) return;

        int[] loadRange = computeLoadRange(pos);
        int offset = loadRange[0];
        int limit = loadRange[1];
        if (DEBUG) Logger2.verbose(TAG, "Loading more rows: limit=" + limit + ", offset=" + offset);

        // Load rows
        Row[] newRows = fetchRows(offset, limit, null);
        // A null page (no source, or a null or failed result) leaves the window unchanged; onMove
        // then reports the move as failed because the position is still not loaded.
        if (newRows == null) return;

        mergeRows(newRows, offset);
    }

    protected Row[] fetchRows(int offset,
                              int limit,
                              Holders.Holder<QuerySource.LoadResult> statusHolder) {

        // Cleared on every fetch so getErrorCode reflects only the latest attempt.
        errorCode = 0;

        if (source == null) {
            return null;
        }

        QuerySource.LoadResult queryResult = source.query(uri, projection, selection, selectionArgs, sortOrder, offset, limit);
        if (queryResult == null) {
            return null;
        }

        // Only the numeric code is copied, so a failure carried by a message alone leaves
        // errorCode at 0.
        if (queryResult.isFailed()) {
            errorCode = queryResult.getErrorCode();
            return null;
        }

        // The page may hold fewer than limit rows; mergeRows works from the actual array length.
        return queryResult.getRows();
    }

    @SuppressLint("DefaultLocale")
    protected void mergeRows(Row[] newRows, int offset) {
        if (newRows.length == 0) {
            return;
        }
        // Nothing loaded yet: the new rows are taken as they are
        else if (rows.length == 0) {
            rows = newRows;
            startPos = offset;
            return;
        }

        if (startPos < 0) throw new IllegalStateException();
        // The cap must exceed one batch so that trimming leaves room; this is only checked once
        // rows are already loaded.
        if (maxRows <= batchSize) throw new IllegalStateException();

        int last = offset + newRows.length - 1;
        int numNewRows = newRows.length;
        final int lastLoadedRowPos = getLastLoadedPos();

        if (offset == lastLoadedRowPos + 1) {
            // Append after the existing rows; if the total would exceed
            // maxRows, drop the first two thirds of the existing ones.
            int keepCount = rows.length;
            int totalCount = numNewRows + keepCount;
            int offsetCleanStart;
            // Example: 500 rows loaded from startPos 0, 50 new rows at offset 500 and maxRows 500
            // give offsetCleanStart 333 and keepCount 167, so startPos moves to 333 and the window
            // holds 217 rows covering 333..549.
            if (totalCount > maxRows) {
                offsetCleanStart = rows.length * 2 / 3;
                keepCount = rows.length - offsetCleanStart;
                totalCount = numNewRows + keepCount;
                int excessCount = rows.length - keepCount;
                if (excessCount + keepCount != rows.length) throw new IllegalStateException();
                this.startPos += excessCount;
            } else {
                offsetCleanStart = 0;
            }
            Row[] loadedRows = new Row[totalCount];
            System.arraycopy(rows, offsetCleanStart, loadedRows, 0, keepCount);
            System.arraycopy(newRows, 0, loadedRows, keepCount, numNewRows);
            rows = loadedRows;

        }

        // Insert before existing loaded rows
        else if (last == startPos - 1) {
            // If the total would exceed maxRows, keep only the first third
            // of the existing rows.
            int keepCount = rows.length;
            int totalCount = numNewRows + keepCount;
            if (totalCount > maxRows) {
                // A backward trim keeps the rows nearest the new page: 500 rows loaded from
                // startPos 500 plus 50 new at offset 450 give keepCount 166, and the window
                // becomes 450..665.
                keepCount = rows.length / 3;
                totalCount = numNewRows + keepCount;
            }
            // copyOf puts newRows first and pads with nulls up to totalCount; the next arraycopy
            // fills that tail with the kept rows.
            Row[] loadedRows = Arrays.copyOf(newRows, totalCount);
            System.arraycopy(rows, 0, loadedRows, numNewRows, keepCount);
            rows = loadedRows;
            this.startPos = offset;

        } else if (offset >= startPos && offset <= lastLoadedRowPos) {

            // A page that starts inside the window replaces it instead of being merged, so loaded
            // rows outside the new page are dropped.
            if (DEBUG) Logger2.info(TAG, String.format("Discarding loaded rows (1): firstLoadedPos=%d, lastLoadedRowPos=%d, offset=%d, numNewRows=%d", startPos, lastLoadedRowPos, offset, numNewRows));
            rows = newRows;
            this.startPos = offset;

        } else {

            // A page that neither touches nor starts inside the window, for example after a far
            // jump, also replaces it.
            if (DEBUG) Logger2.info(TAG, String.format("Discarding loaded rows (2): firstLoadedPos=%d, lastLoadedRowPos=%d, offset=%d, numNewRows=%d", startPos, lastLoadedRowPos, offset, numNewRows));
            rows = newRows;
            this.startPos = offset;

        }

        // Confirms that the copies above filled the last slot.
        if (rows.length > 0 && rows[rows.length - 1] == null) throw new IllegalStateException();
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // ensureLoaded does not signal failure, so the loaded check supplies the result; a false
        // return makes AbstractCursor refuse the move.
        ensureLoaded(newPosition);
        return isPositionLoaded(newPosition);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getCount() {
        // The total set by a constructor or setRowCount, not the number of loaded rows.
        return rowCount;
    }

    @Override
    public String getString(int column) {
        int i = getRowIndex();
        // Relies on the current position being loaded, which onMove ensured when the cursor moved
        // there.
        return rows[i].getString(column);
    }

    @Override
    public short getShort(int column) {
        // Only string, long and object reads are backed by Row; the other typed getters and isNull
        // throw.
        throw new IllegalStateException();
    }

    @Override
    public int getInt(int column) {
        throw new IllegalStateException();
    }

    @Override
    public long getLong(int column) {
        int i = getRowIndex();
        // A null long value reads as -1 through Row.getLong.
        return rows[i].getLong(column);
    }

    @Override
    public float getFloat(int column) {
        throw new IllegalStateException();
    }

    @Override
    public double getDouble(int column) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isNull(int column) {
        throw new IllegalStateException();
    }

    //-------------------------------------------
    // Row cursor
    //-------------------------------------------

    private int getRowIndex() {
        int rowPos = getPosition();
        // Turns the absolute position into a window index: position 75 with startPos 50 is
        // rows[25].
        int index = rowPos - startPos;
        return index;
    }

    public Object getObject(int column) {
        int i = getRowIndex();
        return rows[i].getObject(column);
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    public boolean isNotifying() {
        return notifying;
    }

    public void setNotifying(boolean notifying) {
        this.notifying = notifying;
    }

    //-------------------------------------------
    // Misc
    //-------------------------------------------

    @Override
    public void close() {
        super.close();
        // Dropping the listener stops setRowCount from notifying after close.
        listener = null;
    }

    public void setRowCount(int rowCount) {
        // The listener gets the old and new totals on the caller's thread, even when the count
        // does not change.
        int old = this.rowCount;
        this.rowCount = rowCount;
        if (listener != null) {
            listener.onCountChanged(old, rowCount);
        }
    }

}
