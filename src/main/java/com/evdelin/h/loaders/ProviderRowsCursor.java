/*
 * A paging cursor for one container's children. Each page comes from prepareItems on the stored
 * library, with the same request and preview flag every time.
 */
package com.evdelin.h.loaders;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.util2.Holders;

/**
 * Holds a set of rows, along with methods to fetch more rows from the provider
 */
public class ProviderRowsCursor extends EntryCursorBase {
	private ContainerEntry request;
	private boolean isPreview;

	public ProviderRowsCursor(BrowseSource library, Row[] rows, int totalCount,
			ContainerEntry request, boolean isPreview) {
		super(library, rows, totalCount);
		this.request = request;
		this.isPreview = isPreview;
	}

	@Override
	protected Row[] fetchRows(int startPos, int requestNumRows, Holders.Holder<QuerySource.LoadResult> resultHolder) {
		// In: startPos, numRows
		// Out: Rows[]
		clearState();
		// Preview cursors are not meant to page. The flag is still passed on as the verbose
		// argument below.
		if (isPreview) {
			BaseApplication.assertFail();
		}

		BrowseSource renderer = getLibrary();
		if (renderer == null) {
			setExtra("Internal error: 668575");
			return null;
		}

		// Options are always null here, so no query or filter is applied to later pages.
		QuerySource.LoadResult result = renderer.prepareItems(request, startPos, requestNumRows, isPreview, null);
		// On failure the message and error code are kept on the cursor and no rows are returned.
		if (result.isFailed()) {
			setExtra(result.getMessage());
			setErrorCode(result.getErrorCode());
			return null;
		}

		// rows will be loaded
		return result.getRows();
	}
}
