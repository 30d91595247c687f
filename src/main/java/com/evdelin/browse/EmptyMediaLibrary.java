/*
 * A BrowseSource that holds no library, created under one shared "EMPTY" device ID. It returns
 * null for key and path. Every browse, search and display-name method calls
 * BaseApplication.assertFail before returning a "Not Implemented" LoadResult or the text "0".
 */
package com.evdelin.browse;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model2.ServiceId;

public class EmptyMediaLibrary extends BrowseSource {

    /**
     * Static, so every instance shares this one ID, built from the parts "EMPTY" and "0".
     */
    public static final DeviceId EMPTY_DESCRIPTOR = ServiceId.of("EMPTY", "0");

    public EmptyMediaLibrary() {
        super(EMPTY_DESCRIPTOR, "EmptyMediaLibrary", "EmptyMediaLibrary");
    }

    @Override
    public String getKey() {
        // Key and path are both null, so callers that read them must handle null.
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public LoadResult browse(ContainerEntry container, int skipCount, int maxItems,
                             boolean refreshMetadata, QueryOptions queryOptions) {
        // If assertFail returns rather than throwing, the caller still gets a LoadResult built
        // from the message.
        BaseApplication.assertFail();
        return new LoadResult("Not Implemented");
    }

    @Override
    protected LoadResult browseInternal(ContainerEntry container, int skipCount, int maxItems,
                             boolean refreshMetadata, QueryOptions queryOptions) {
        BaseApplication.assertFail();
        return new LoadResult("Not Implemented");
    }

    @Override
    public LoadResult searchItems(String query, int skipCount, int maxItems,
                                  boolean refreshMetadata, QueryOptions queryOptions) {
        BaseApplication.assertFail();
        return new LoadResult("Not Implemented");
    }

    @Override
    public LoadResult searchInternal(String query, int skipCount, int maxItems, boolean refreshMetadata, QueryOptions queryOptions) {
        BaseApplication.assertFail();
        return new LoadResult("Not Implemented");
    }

    @Override
    public LoadResult searchSuggestions(String query, int skipCount, int maxItems,
                                        boolean refreshMetadata, QueryOptions queryOptions) {
        BaseApplication.assertFail();
        return new LoadResult("Not Implemented");
    }

    @Override
    public String getDisplayName() {
        BaseApplication.assertFail();
        return "0";
    }

    /**
     * Returns "087" when getAppName is non-null and "001" otherwise; the body reads only the app
     * name and changes no state.
     */
    public static String clearAllCaches() {
        if (BaseApplication.getAppName() != null) {
            return "087";
        } else {
            return "001";
        }
    }

}
