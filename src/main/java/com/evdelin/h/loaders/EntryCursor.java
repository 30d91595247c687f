/*
 * A query result that also exposes its Android Cursor and the media node or nodes held in its
 * rows.
 */
package com.evdelin.h.loaders;

import android.database.Cursor;

import com.evdelin.media.model.MediaNode;
import com.evdelin.cache.wrap.QueryResult;

import java.util.List;

public interface EntryCursor extends QueryResult {
	@Override
	Cursor getCursor();

	MediaNode getEntry();
	List<MediaNode> getEntries();
}
