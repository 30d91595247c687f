/*
 * Declares what a renderer controller offers for a device: loading, queueing and enqueueing media,
 * reading its current and next URIs and its names, playing its queue, and exposing its media
 * library containers. Load and queue calls return a PlaybackResult that carries rows and the view
 * position to bind them to. ControllerHolder lets another object keep, replace and clear the
 * controller in use.
 */
package com.evdelin.upnp.service2;

import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.media.model.DeviceId;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;

public interface RendererController extends UpnpServiceDao {

    interface ControllerHolder {
        RendererController getController();
        void setController(RendererController controller);
        void clear();
    }

    /**
     * Load result of a playback request.
     */
    class PlaybackResult extends QuerySource.LoadResult {
        /**
         * Adds nothing to LoadResult; it only gives playback loads their own type.
         */
        public PlaybackResult(Row[] rows, int bindToViewPosition) {
            super(rows, bindToViewPosition);
        }
    }

    PlaybackResult load(DeviceId deviceId,
                        String displayName,
                        int bindToViewPosition,
                        int maxLoadCount) throws UpnpDaoException;

    /**
     * Adds a shuffle flag and query options to load; loadFromLibrary and queueFromLibrary take the
     * same parameters plus library settings.
     */
    PlaybackResult loadWithOptions(DeviceId deviceId,
                        String displayName,
                        int bindToViewPosition,
                        int maxLoadCount,
                        boolean shuffleAllQueue,
                        QueryOptions qo) throws UpnpDaoException;

    PlaybackResult loadFromLibrary(DeviceId deviceId,
                        String displayName,
                        int bindToViewPosition,
                        int maxLoadCount,
                        boolean shuffleAllQueue,
                        QueryOptions qo,
                        UpnpMediaLibrary.LibrarySettings librarySettings) throws UpnpDaoException;

    /**
     * Every method except getDisplayName, getRenderedName and getMediaLibrary declares
     * UpnpDaoException.
     */
    String getCurrentUri(DeviceId deviceId) throws UpnpDaoException;

    PlaybackResult queue(DeviceId deviceId,
                         String displayName,
                         int bindToViewPosition,
                         int maxLoadCount,
                         boolean shuffleAllQueue,
                         QueryOptions qo) throws UpnpDaoException;

    PlaybackResult queueFromLibrary(DeviceId deviceId,
                         String displayName,
                         int bindToViewPosition,
                         int maxLoadCount,
                         boolean shuffleAllQueue,
                         QueryOptions qo,
                         UpnpMediaLibrary.LibrarySettings librarySettings) throws UpnpDaoException;

    String getNextUri(DeviceId deviceId) throws UpnpDaoException;

    /**
     * Here the shuffle flag is named shuffleQuery, where the other variants use shuffleAllQueue.
     */
    PlaybackResult enqueue(DeviceId deviceId,
                           String displayName,
                           int bindToViewPosition,
                           int maxLoadCount,
                           boolean shuffleQuery,
                           QueryOptions qo) throws UpnpDaoException;

    String getDisplayName(DeviceId deviceId);

    String getRenderedName(DeviceId deviceId);

    /**
     * Takes only the device, unlike the load and queue variants.
     */
    PlaybackResult playQueue(DeviceId deviceId) throws UpnpDaoException;

    UpnpMediaLibrary.ContainerRefs getMediaLibrary(DeviceId deviceId);
}
