/*
 * Keeps one large and one small album-art Bitmap per URI in two in-memory LRU caches and hands
 * them to a listener, loading them through Glide when neither is cached. fetch2 checks the caches
 * on the calling thread first. On a miss it starts 320x320 and 128x128 Glide requests and runs an
 * AsyncTask that waits for them in the background and fills the caches in onPostExecute.
 * Background loads are chained through pendingLatch: each task waits up to ten seconds for the
 * previous task's latch, then counts down its own before calling the listener. A shared default
 * bitmap is decoded from a drawable on demand and reused until it is recycled.
 */
package com.evdelin.mediarenderer.playback3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Cache for Bitmaps associated with URIs, for providing small and large album art images.
 */
public final class AlbumArtCache {

    private static final String logTag = Logger2.tagFor(AlbumArtCache.class);
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    private static final AlbumArtCache instance = new AlbumArtCache();
    /**
     * Read and written only while holding defaultArtLock.
     */
    private static Bitmap defaultArt;
    private static final Object defaultArtLock = new Object();

    /**
     * Latch of the most recently started background load, or null when none is pending; it is read
     * and replaced only while holding the instance lock.
     */
    private CountDownLatch pendingLatch = null;

    /**
     * With a max size of 1 and the default per-entry size of 1, each cache holds only the last
     * bitmap put, so caching a second URI evicts the first.
     */
    private final LruCache<String, Bitmap> largeCache = new LruCache<>(1);
    private final LruCache<String, Bitmap> smallCache = new LruCache<>(1);

    public static AlbumArtCache getInstance() {
        return instance;
    }

    private AlbumArtCache() {
    }

    public Bitmap getLargeBitmap(String uri) {
        return getFromCache(largeCache, uri);
    }

    public Bitmap getSmallBitmap(String uri) {
        return getFromCache(smallCache, uri);
    }

    /**
     * A recycled bitmap counts as a miss and is evicted so it is not handed out again; returns
     * null on a miss.
     */
    private Bitmap getFromCache(LruCache<String, Bitmap> cache, String uri) {
        Bitmap bitmap = cache.get(uri);
        if (bitmap != null && bitmap.isRecycled()) {
            bitmap = null;
            cache.remove(uri);
        }

        return bitmap;
    }

    /**
     * Only numbers the debug log lines; it is read and incremented inside the synchronized fetch2.
     */
    private static volatile int fetchCounter = 0;

    /**
     * Gets the images associated with the {@code artUri}, from the cache or asynchronously
     * through Glide, and sends them to the {@code listener}.
     */
    public synchronized void fetch2(
            final Context context,
            final Uri artUri,
            final AlbumArtFetchListener listener) {

        final int requestId = fetchCounter;
        fetchCounter = fetchCounter + 1;
        if (debugEnabled) Logger2.debug(logTag, requestId + ". Entering fetch(): uri=" + artUri);

        final String key = artUri.toString();
        // On a hit the listener is called synchronously and no Glide request is started.
        if (deliverCachedArt(artUri, key, listener)) {
            if (debugEnabled) Logger2.verbose(logTag, requestId + ".  cache hit on main thread");
            return;
        }

        if (debugEnabled) Logger2.verbose(logTag, requestId + ".  cache miss on main thread");

        // Takes the two Glide futures as parameters and yields a {large, small} array whose
        // entries may be null.
        final AsyncTask task = new AsyncTask<FutureTarget<Bitmap>, Void, Bitmap[]>() {

            // Latch this task publishes as pendingLatch; it is set in the background step and
            // released in deliverBitmaps.
            private CountDownLatch ownLatch;

            @Override
            protected Bitmap[] doInBackground(FutureTarget<Bitmap>... images) {
                return fetchImages(images);
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                deliverBitmaps(bitmaps);
            }

            protected Bitmap[] fetchImages(FutureTarget<Bitmap>[] images) {

                if (debugEnabled) Logger2.verbose(logTag, requestId + ".  doInBackground()");

                CountDownLatch latch;
                // Swapping under the instance lock gives each task exactly the latch that was
                // current before it, so two tasks cannot wait on the same predecessor.
                synchronized (AlbumArtCache.this) {
                    latch = pendingLatch;
                    ownLatch = new CountDownLatch(1);
                    pendingLatch = ownLatch;
                }
                if (latch != null) {
                    if (debugEnabled) Logger2.verbose(logTag, requestId + ".    waiting for previous request to complete");
                    try {
                        // The timeout lets the load go ahead after ten seconds even if the
                        // predecessor never counts down; an interrupt also ends the wait.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (debugEnabled) Logger2.verbose(logTag, requestId + ".    finished waiting");
                }

                // Index order matches the array built at the end of fetch2.
                FutureTarget<Bitmap> largeImageFuture = images[0];
                FutureTarget<Bitmap> smallImageFuture = images[1];

                Bitmap largeBitmap = null;
                Bitmap smallBitmap = null;
                try {

                    // Rechecks the cache because the task just waited for may have stored art for
                    // this same key.
                    largeBitmap = getLargeBitmap(key);
                    smallBitmap = getSmallBitmap(key);

                    if (largeBitmap != null || smallBitmap != null) {

                        // there's a cache hit in doInBackground. Unlikely -- but it can happen in
                        // exotic code paths/race conditions
                        if (debugEnabled) Logger2.verbose(logTag, requestId + ".    cache hit in doInBackground");

                        return new Bitmap[] { largeBitmap, smallBitmap };

                    } else {

                        if (debugEnabled) Logger2.verbose(logTag, requestId + ".    cache miss in doInBackground: getting images from glide");
                        // Each get blocks for up to ten seconds. If the large load fails, the
                        // small one is never requested and both stay null; if only the small
                        // fails, the result is {large, null}.
                        largeBitmap = largeImageFuture.get(10, TimeUnit.SECONDS);
                        smallBitmap = smallImageFuture.get(10, TimeUnit.SECONDS);

                    }

                } catch (InterruptedException | ExecutionException | TimeoutException e) {

                    if (debugEnabled) Logger2.warn(logTag, e.toString());

                } catch (Exception e) {

                    // Unlike the expected failures above, these are logged in release builds too.
                    Logger2.error(logTag, "AAC:150: " + e.toString());

                } finally {

                    // Release both glide requests
                    Glide.clear(largeImageFuture);
                    // Runs on every path, including the early return on a cache hit, so both Glide
                    // requests are always released.
                    Glide.clear(smallImageFuture);

                }
                return new Bitmap[] { largeBitmap, smallBitmap };
            }

            // Runs on the main thread, so cache writes and listener calls happen there.
            protected void deliverBitmaps(Bitmap[] bitmaps) {

                if (debugEnabled) Logger2.verbose(logTag, requestId + ".  onPostExecute():");

                CountDownLatch latch = ownLatch;

                // A null array still releases the latch, so the next task is not held up, and
                // reports an error instead of art.
                if (bitmaps == null) {
                    if (latch != null) {
                        synchronized (AlbumArtCache.this) {
                            if (pendingLatch == latch) pendingLatch = null;
                        }
                        latch.countDown();
                    }
                    listener.onFetchError(artUri,
                            new IllegalArgumentException("got null bitmaps"));
                    if (debugEnabled) Logger2.verbose(logTag, requestId + ". Leaving fetch()");
                    return;
                }

                Bitmap largeBitmap = bitmaps[0];
                Bitmap smallBitmap = bitmaps[1];
                // Recycled bitmaps are dropped here so they are neither cached nor delivered.
                if (largeBitmap != null && largeBitmap.isRecycled()) {
                    largeBitmap = null;
                }
                if (smallBitmap != null && smallBitmap.isRecycled()) {
                    smallBitmap = null;
                }

                if (largeBitmap != null) {
                    largeCache.put(key, largeBitmap);
                }
                if (smallBitmap != null) {
                    smallCache.put(key, smallBitmap);
                }

                // Invariant: at this point there will be a largeBitmap available for display, if we have a smallBitmap
                if (largeBitmap == null && smallBitmap != null) {
                    /*
                    Substitute a copy of the small Bitmap for the large one so that the user sees
                    at least something, and each cache holds its own bitmap.
                     */
                    largeBitmap = smallBitmap.copy(smallBitmap.getConfig(), false);
                    largeCache.put(key, largeBitmap);
                }
                // The latch is released before the listener runs, so a waiting task can start.
                // pendingLatch is cleared only if it is still this task's, so a newer task's latch
                // is left in place.
                if (latch != null) {
                    synchronized (AlbumArtCache.this) {
                        if (pendingLatch == latch) pendingLatch = null;
                    }
                    latch.countDown();
                }
                // If both loads failed, the listener gets onArtFetched(uri, null, null) rather
                // than onFetchError.
                listener.onArtFetched(artUri, largeBitmap, smallBitmap);
                if (debugEnabled) Logger2.verbose(logTag, requestId + ". Leaving fetch()");
            }
        };

        // Both Glide requests start on the calling thread; the returned futures are what the
        // background step blocks on.
        FutureTarget<Bitmap> largeImageFuture =
                Glide.with(context).load(artUri)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(320, 320);

        FutureTarget<Bitmap> smallImageFuture =
                Glide.with(context).load(artUri)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(128, 128);

        // The thread pool can run several tasks at once, and the latch chain is what orders their
        // cache checks and loads.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new FutureTarget[] { largeImageFuture, smallImageFuture });

    }

    /**
     * Returns false on a full miss. If only the small bitmap is cached, it is passed as both
     * images, e.g. onArtFetched(uri, small, small).
     */
    private boolean deliverCachedArt(
            Uri artUri,
            String uri,
            AlbumArtFetchListener listener) {

        Bitmap largeBitmap = AlbumArtCache.getInstance().getLargeBitmap(uri);
        Bitmap smallBitmap = AlbumArtCache.getInstance().getSmallBitmap(uri);

        if (largeBitmap == null && smallBitmap == null) {
            // cache miss
            return false;
        }

        if (largeBitmap == null) {
            largeBitmap = smallBitmap;
        }
        listener.onArtFetched(artUri, largeBitmap, smallBitmap);

        return true;
    }

    /**
     * Decodes the drawable again only when there is no bitmap yet or the old one was recycled. It
     * returns null if the context has no resources.
     */
    public static Bitmap getDefaultArt(Context context) {
        synchronized (defaultArtLock) {
        if (defaultArt == null || defaultArt.isRecycled()) {
            defaultArt = null;
            Resources resources = context.getResources();

            if (resources != null) {
                defaultArt =
                        BitmapFactory.decodeResource(resources, R.drawable.ic_default_art);
            }

        }
        return defaultArt;
        }
    }

    /**
     * Callback receiver for {@link AlbumArtCache#fetch2(Context, Uri, AlbumArtFetchListener)}.
     */
    public static abstract class AlbumArtFetchListener {

        /**
         * Called with the fetched bitmaps.
         *
         * @param bitmap Large bitmap
         * @param icon Small icon
         */
        public abstract void onArtFetched(Uri artUri, Bitmap bitmap, Bitmap icon);

        /**
         * Default handling only logs the exception with the URI; subclasses may override it.
         */
        public void onFetchError(Uri artUri, Exception e) {
            Logger2.errorWithThrowable(logTag, e,
                    "AlbumArtFetchListener: error while downloading " +
                            artUri.toString());
        }
    }
}
