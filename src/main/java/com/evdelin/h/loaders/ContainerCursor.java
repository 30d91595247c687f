/*
 * A paging cursor over the entries of one container or search request. create runs the first load
 * and builds either a data cursor or an error cursor. fetchRows later rebuilds the query options
 * from the saved query and filter and reloads the next page through the same loadEntries dispatch.
 * loadEntries picks the BrowseSource call from the container type.
 */
package com.evdelin.h.loaders;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.util2.Holders;

public class ContainerCursor extends EntryCursorBase {

	private final PreferenceStore filter;
	private ContainerEntry request;
	private boolean verbose;
	private String query;

	public ContainerCursor(BrowseSource library, ContainerEntry request, Row[] rows, int totalCount, boolean verboseErrorMessages, String query, PreferenceStore filter) {
		super(library, rows, totalCount);
		this.request = request;
		this.verbose = verboseErrorMessages;
		this.query = query;
		this.filter = filter;
	}

	/**
	 * Error cursors leave library, request and query null and assign the final filter field null.
	 * So fetchRows on them stops at the library check.
	 */
	protected ContainerCursor(String message) {
		super(message);
		filter = null;
	}

	protected ContainerCursor(int errorCode) {
		super(errorCode);
		filter = null;
	}

	/**
	 * Builds a cursor from the first page starting at startPos. The result's message is checked
	 * before its error code, so a result carrying both gives a message-only error cursor.
	 */
	public static ContainerCursor create(BrowseSource library, ContainerEntry request, boolean verbose, int startPos, int numRows, BrowseSource.QueryOptions options) {
		QuerySource.LoadResult result = loadEntries(library, request, verbose, startPos, numRows, options);

		if (result.getMessage() != null) {
			return new ContainerCursor(result.getMessage());
		}
		else if (result.getErrorCode() != 0) {
			return new ContainerCursor(result.getErrorCode());
		}

		// query may be null
		String query = options == null ? null : options.query;
		PreferenceStore filter = options != null ? options.filter : null;
		ContainerCursor cursor = new ContainerCursor(library, request, result.getRows(), result.getCount(), verbose,query, filter);
		cursor.setStrings(result.getStrings());
		// Runs after setStrings, so the library fills in the rest of the cursor from the same load
		// result.
		library.fillResult(result, cursor);
		return cursor;
	}

	@Override
	protected Row[] fetchRows(int startPos, int numRows, Holders.Holder<QuerySource.LoadResult> resultf) {
		// In: startPos, numRows
		// Out: Rows[]

		clearState();
		BrowseSource.QueryOptions options = null;
		// With no saved query and no filter, null options are passed on, the same as a first load
		// made without options.
		if (query != null || filter != null) {
			options = new BrowseSource.QueryOptions();
			options.query = query;
			options.filter = filter;
		}

		BrowseSource library = getLibrary();
		if (library == null) {
			setExtra("Internal error 6858403");
			return null;
		}
		if (request == null) {
			setExtra("Internal error 68584675");
			return null;
		}

		// The same request and verbose flag as the first load are reused, so every page comes from
		// one consistent query.
		QuerySource.LoadResult result = loadEntries(library, request, verbose, startPos, numRows, options);

		// A failure leaves the message and error code on the cursor and returns null instead of
		// rows.
		if (result.isFailed()) {
			setExtra(result.getMessage());
			setErrorCode(result.getErrorCode());
			return null;
		}

		// rows will be loaded
		if (resultf != null) {
			resultf.value = result;
		}
		return result.getRows();
	}

	private static QuerySource.LoadResult loadEntries(BrowseSource library, ContainerEntry containerEntry, boolean verbose, int startPos, int numRows, BrowseSource.QueryOptions options) {
		// In: startPos, numRows
		// Out: Rows[]
		if (verbose) {
			BaseApplication.assertFail();
		}
		QuerySource.LoadResult result;

		// A missing filter text becomes an empty search string, so the search calls never receive
		// null.
		String query =containerEntry.getFilterText() == null ? "" : containerEntry.getFilterText();

		// Only CONTAINER_CHILDREN goes through prepareItems. Each search type calls its own
		// BrowseSource method, and SEARCH_SUMMARY ignores verbose and options.
		switch (containerEntry.getContainerType()) {
			case CONTAINER_CHILDREN:
				result = library.prepareItems(containerEntry, startPos, numRows, verbose, options);
				break;
			case SEARCH_SUMMARY:
				result = library.loadQuery(query, startPos, numRows);
				break;
			case SEARCH_TRACKS:
				result = library.searchItems(query, startPos, numRows, verbose, options);
				break;
			case SEARCH_ALBUMS:
				result = library.searchInternal(query, startPos, numRows, verbose, options);
				break;
			case SEARCH_ARTISTS:
				result = library.searchSuggestions(query, startPos, numRows, verbose, options);
				break;
			// An unknown container type gives an empty result with zero rows and a count of 0.
			default:
				BaseApplication.assertFail();
				result = new QuerySource.LoadResult(new Row[0], 0);
		}

		return result;
	}
}
