package com.evdelin.h.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

/**
 * The result is always a cursor built through the message constructor from the query string. The
 * last delivered result is kept for reuse.
 */
public class EntryLoader extends AsyncTaskLoader<EntryCursorBase> {
	private static final String TAG = "e";
	private static final boolean DEBUG = BaseApplication.isDebugBuild();

	/**
	 * Set only in deliverResult. onStartLoading redelivers it unless the content has changed.
	 */
	private EntryCursorBase cachedResult = null;
	private String query;

	public EntryLoader(Context context, String query) {
		super(context);
		this.query = query;
	}

	/**
	 * This is where the bulk of our work is done.  This function is
	 * called in a background thread and should generate a new set of
	 * data to be published by the loader.
	 */
	@Override
	public EntryCursorBase loadInBackground() {
		return new EntryCursorBase(query);
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// If we have cached data, use it immediately
		if (cachedResult != null && !takeContentChanged()) {
			if (DEBUG) Logger2.verbose(TAG, "... delivering result immediately");
			deliverResult(cachedResult);
		}
		else {
			// The loader hasn't been started, or needs to be reloaded
			cachedResult = null;
		}

		// This also covers the first start and a pending content change, because both leave
		// cachedResult null.
		if (cachedResult == null) {
			forceLoad();
		}
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Cancels any running load before the cache is dropped.
		onStopLoading();

		cachedResult = null;


	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(EntryCursorBase data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data' if needed.
	}

	/**
	 * Called when there is new data to deliver to the client.  The
	 * super class will take care of delivering it; the implementation
	 * here just adds a little more logic.
	 */
	@Override
	public void deliverResult(EntryCursorBase data) {
		// A result arriving after a reset is neither cached nor published.
		if (isReset()) {
			// The Loader has been reset; ignore the result and invalidate the data.
			// This can happen when the Loader is reset while an asynchronous query
			// is working in the background. That is, when the background thread
			// finishes its work and attempts to deliver the results to the client,
			// it will see here that the Loader has been reset and discard any
			// resources associated with the new data as necessary.
			return;
		}

		// Cache result as field, so that we can return it immediately in the future
		cachedResult = data;

		// Call the superclass method that actually publishes the new data
		super.deliverResult(cachedResult);
	}
}
