package com.evdelin.h.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

/**
 * Loads one container through the renderer of the request's parent. It caches the delivered cursor
 * and reloads when that library notifies the registered observer.
 */
public class MediaLoader extends AsyncTaskLoader<EntryCursorBase> {
	private static final String TAG = "f";
	private static final boolean DEBUG = BaseApplication.isDebugBuild();

	/**
	 * Volatile so that getCachedResult callers on other threads see the latest delivered result.
	 */
	private volatile EntryCursorBase cachedResult = null;

	private final ContainerEntry request;
	private final BrowseSource.QueryOptions options;

	private final Loader<EntryCursorBase>.ForceLoadContentObserver observer;
	/**
	 * Ensures the observer is registered at most once, and that onReset undoes it.
	 */
	private volatile boolean registered;
	private final boolean withHeaders;

	public MediaLoader(Context context, ContainerEntry request, BrowseSource.QueryOptions options, boolean withHeaders) {
		super(context);
		this.request = request;
		this.options = options;
		observer = new ForceLoadContentObserver();
		registered = false;

		this.withHeaders = withHeaders;
	}

	public BrowseSource.QueryOptions getOptions() {
		return options;
	}

	public EntryCursorBase getCachedResult() {
		return cachedResult;
	}

	@Override
	public EntryCursorBase loadInBackground() {
		if (DEBUG) Logger2.verbose(TAG, "Entering loadInBackground(): " + describe());
		BrowseSource library = RendererManager.getRendererByDescriptor(request.getDeviceId());
		// A missing library becomes an error cursor instead of a null result.
		if (library == null) {
			return new EntryCursorBase("Internal Error: Media library not available");
		}
		// Overwrites query on the shared options object with the stored sort order, so getOptions
		// callers see the change too.
		if (withHeaders && options != null) {
			String sortOrder = MediaLibraryStore.getSortOrder(getContext(), request);
			options.query = sortOrder;
		}

		EntryCursorBase result;
		// Exceptions from the library become an error cursor rather than escaping the background
		// load.
		try {
			result = loadFromLibrary(library);
		} catch (Exception e) {
			if (BaseApplication.isDebugBuild()) {
				Logger2.errorWithThrowable(TAG, e, new Object[0]);
			}
			result = new EntryCursorBase("Media server error: " + e.toString());
		}

		return result;
	}

	public EntryCursorBase loadFromLibrary(BrowseSource library) {
		return library.loadWithCache(request, options);
	}

	protected String describe() {
		return request.getTitle();
	}

	/** Handles a request to start the Loader. */
	@Override
	protected void onStartLoading() {
		if (DEBUG) Logger2.verbose(TAG, "Entering onStartLoading(): " + describe());

		// If we have cached data, use it immediately
		EntryCursorBase aCachedResult = cachedResult;
		if (aCachedResult != null && !takeContentChanged()) {
			if (DEBUG) Logger2.verbose(TAG, "... delivering result immediately");
			deliverResult(aCachedResult);
		} else {
			// The loader hasn't been started, or needs to be reloaded
			cachedResult = null;
		}

		// Registration is retried on each start until the library is available.
		if (!registered) {
			// Only register for this renderer.
			BrowseSource library = RendererManager.getRendererByDescriptor(request.getDeviceId());
			if (library != null) {
				library.registerObserver(observer, request);
				registered = true;
			}
		}

		if (cachedResult == null) {
			forceLoad();
		}
	}

	/** Handles a request to completely reset the Loader. */
	@Override
	protected void onReset() {
		if (DEBUG) Logger2.verbose(TAG, "Entering onReset(): " + describe());

		super.onReset();

		onStopLoading();

		cachedResult = null;

		// If the library is gone at reset, registered stays true and unregistering is tried again
		// at the next reset.
		if (registered) {
			BrowseSource library = RendererManager.getRendererByDescriptor(request.getDeviceId());
			if (library != null) {
				library.unregisterObserver(observer, request);
				registered = false;
			}
		}
	}

	/** Handles a request to stop the Loader. */
	@Override
	protected void onStopLoading() {
		if (DEBUG) Logger2.verbose(TAG, "Entering onStopLoading(): " + describe());
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/** Handles a request to cancel a load. */
	@Override
	public void onCanceled(EntryCursorBase data) {
		if (DEBUG) Logger2.verbose(TAG, "Entering onCanceled(): " + describe());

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

	/**
	 * Called when the observed content has changed.
	 */
	@Override
	public void onContentChanged() {
		if (DEBUG) {
			Logger2.verbose(TAG, "Entering onContentChanged(): " + describe());

			Logger2.verbose(TAG, "   isRunningOnMainThread=" + ThreadUtils.isMainThread());
			// Debug builds assert that content changes arrive on the main thread.
			ThreadUtils.assertMainThread();
		}
		super.onContentChanged();
	}
}
