/*
 * Declares access to a result's cursor, its PagingDataSource view and its row count.
 */
package com.evdelin.cache.wrap;

import android.database.Cursor;

import com.evdelin.cache.window.PagingDataSource;

public interface QueryResult {

    Cursor getCursor();

    PagingDataSource getRowCursor();

    int getCount();

}
