/*
 * The base paging cursor whose rows carry MediaNode objects in column 0. It keeps the BrowseSource
 * that subclasses use to fetch further pages, and it can collect the loaded entries by walking
 * positions from the start position to the last loaded position. Error cursors are built from a
 * message or an error code and have no library.
 */
package com.evdelin.h.loaders;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.MediaNode;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.window.Row;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SeededRandom;

import java.util.ArrayList;
import java.util.List;

public class EntryCursorBase extends PagingDataSource {
	private static final String TAG = "d";

	private SeededRandom.Generator listener3;

	private BrowseSource library;

	public EntryCursorBase(BrowseSource library, Row[] rows, int totalCount) {
		super(null, null, rows, totalCount);
		this.library = library;
	}

	public EntryCursorBase(String message) {
		super(message);
	}

	public EntryCursorBase(int errorCode) {
		super(errorCode);
	}

	public BrowseSource getLibrary() {
		return library;
	}

	/**
	 * Reads the object in column 0 at the current cursor position.
	 */
	public MediaNode getEntry() {
		return (MediaNode) getObject(0);
	}

	public SeededRandom.Generator getListener() {
		return listener3;
	}

	public void setListener(SeededRandom.Generator listener) {
		this.listener3 = listener;
	}

	@Override
	protected Row[] fetchRows(int startPos, int requestNumRows, Holders.Holder<QuerySource.LoadResult> resultHolder) {
		Logger2.error(TAG, "getMoreRowsFromProvider() not implemented for this cursor");
		BaseApplication.assertFail();
		return new Row[0];
	}

	/**
	 * Returns the entries of all loaded rows
	 */
	public List<MediaNode> getAllLoadedEntities2() {
		List<MediaNode> list = new ArrayList<>();
		// Walks start to last loaded inclusive. For example, start 10 and last loaded 14 give five
		// entries. A negative start position gives an empty list. Each step moves the cursor, so
		// the position is left at the last entry visited.
		for (int i = getStartPos(); i >= 0; i++) {
			if (i < 0 || i > getLastLoadedPos()) {
				break;
			}

			if (moveToPosition(i)) {
				list.add(getEntry());
			}
			else {
				Logger2.error(TAG, "getAllLoadedEntities(): moveToPosition() Failed");
				BaseApplication.assertFail();
			}
		}
		return list;
	}

	/**
	 * Returns the entries of at most enqueueCount loaded rows
	 */
	public List<MediaNode> startLoadTask(int enqueueCount) {
		// count starts at 1 and is post-incremented. With enqueueCount 3, three positions are
		// visited and the fourth check (4 > 3) stops the loop. A failed move still uses up one
		// slot, and 0 or less gives an empty list.
		int count = 1;
		List<MediaNode> list = new ArrayList<>();
		for (int i = getStartPos(); i >= 0; i++) {
			if (i < 0 || i > getLastLoadedPos()) {
				break;
			}
			if (count++ > enqueueCount) {
				break;
			}

			if (moveToPosition(i)) {
				list.add(getEntry());
			}
			else {
				Logger2.error(TAG, "getLoadedEntities(): moveToPosition() Failed");
				if (BaseApplication.isDebugBuild()) {
					BaseApplication.showMessage("moveToPosition() Failed");
				}
			}
		}
		BaseApplication.assertCondition(list.size() <= enqueueCount);
		return list;
	}
}
