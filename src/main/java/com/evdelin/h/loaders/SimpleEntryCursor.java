/*
 * Adapts a CursorHolder to EntryCursor by reading MediaNode objects from its underlying row
 * cursor.
 */
package com.evdelin.h.loaders;

import android.database.Cursor;

import com.evdelin.media.model.MediaNode;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.wrap.CursorHolder;

import java.util.ArrayList;
import java.util.List;

public class SimpleEntryCursor extends CursorHolder implements EntryCursor {
	public SimpleEntryCursor(Cursor cursor) {
		super(cursor);
	}

	@Override
	public int getCount() {
		// A holder with no cursor reports zero rows instead of failing.
		if (cursor == null) {
			return 0;
		}
		else {
			return cursor.getCount();
		}
	}

	@Override
	public MediaNode getEntry() {
		PagingDataSource rows = getRowCursor();
		if (rows != null) {
			return (MediaNode) rows.getObject(0);
		}
		return null;
	}

	@Override
	public List<MediaNode> getEntries() {
		List<MediaNode> list = new ArrayList<MediaNode>();
		PagingDataSource rows = getRowCursor();
		if (rows == null) {
			return list;
		}
		// Returns early when the source has no rows or nothing is loaded yet.
		if (rows.getCount() == 0 || rows.getLoadedCount() == 0) {
			return list;
		}
		// Covers loaded positions only, start through last loaded inclusive. The result of
		// moveToPosition is not checked, and the cursor is left at the last position.
		for (int i = rows.getStartPos(); i <= rows.getLastLoadedPos(); i++) {
			rows.moveToPosition(i);
			list.add((MediaNode) rows.getObject(0));
		}
		return list;
	}

}
