/*
 * Holds a cursor and, when the cursor itself or the cursor it directly wraps is a
 * PagingDataSource, also keeps it as a typed reference; otherwise getRowCursor returns null. Only
 * one level of CursorWrapper is unwrapped.
 */
package com.evdelin.cache.wrap;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.evdelin.cache.window.PagingDataSource;

public abstract class CursorHolder {

    protected Cursor cursor;
    private PagingDataSource rowCursor;

    public CursorHolder(Cursor cursor) {
        this.cursor = cursor;
        if (cursor instanceof CursorWrapper) {
            Cursor wrappedCursor = ((CursorWrapper) cursor).getWrappedCursor();
            if (wrappedCursor instanceof PagingDataSource) {
                this.rowCursor = (PagingDataSource) wrappedCursor;
            }
        } else if (cursor instanceof PagingDataSource) {
            this.rowCursor = (PagingDataSource) cursor;
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public PagingDataSource getRowCursor() {
        return rowCursor;
    }

}
