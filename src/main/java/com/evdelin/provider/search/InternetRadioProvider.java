/*
 * Offers internet radio search as a browse source whose menu tree lives in container ids made of
 * serialized name/value pairs. browse parses the parent id. PRNT 0 builds the search menu and PRNT
 * 1 the genre menu. SRCH and GENRE ids pass their value, with the offset and adjusted limit, to a
 * DarFmStationSearch built on the same root id. The menu builders serialize the same pairs that
 * browse parses, so the two sides must stay in step. Most other overrides return empty results or
 * fixed flags; configureDownload and detachItem adjust audio entries.
 */
package com.evdelin.provider.search;

import android.content.Context;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.PreferenceSchema;
import com.evdelin.browse.SearchForm;
import com.evdelin.genre.Genre;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.util.NameValuePair;

public class InternetRadioProvider extends BrowseSource {
    /**
     * Replaces any limit under minPageSize in browse. It is also the batch size, and six times it
     * (600) is the search limit.
     */
    private final int defaultPageSize = 100;
    /**
     * Limits below 51 are raised to defaultPageSize; getPageSize reports 51, so a request using it
     * passes the check unchanged.
     */
    private final int minPageSize = 51;
    private final DarFmStationSearch radioQueries;


    /**
     * Used as this source's id, as the device id of menu containers, and stamped onto entries by
     * configureDownload.
     */
    public static final DeviceId rootId = ServiceId.of("DARFM", "0");
    /**
     * Id of the top menu; getDisplayName returns its serialized form.
     */
    private static final NameValuePair prntRootId = new NameValuePair("PRNT", "0");
    /**
     * Each SRCH value reaches searchByConfiguredKeyword unchanged as entityId.
     */
    private static final NameValuePair searchByStationId = new NameValuePair("SRCH", "0");
    private static final NameValuePair searchRootId = new NameValuePair("SRCH", "1");
    private static final NameValuePair searchByAlbumId = new NameValuePair("SRCH", "2");
    private static final NameValuePair searchByCityId = new NameValuePair("SRCH", "3");
    private static final NameValuePair searchByArtistId = new NameValuePair("SRCH", "10");
    private static final NameValuePair searchBySongId = new NameValuePair("SRCH", "11");

    public InternetRadioProvider(Context context) {
        super(rootId, "OnRad.io", "Internet Radio Search");
        radioQueries = new DarFmStationSearch(rootId);
    }

    @Override
    public LoadResult browse(ContainerEntry parent, int offset, int limit, boolean refresh, QueryOptions options) {
        // A null result means the id could not be read as a pair.
        NameValuePair nameValuePair = NameValuePair.parse(parent.getInternalId());
        if (nameValuePair == null) {
            return new LoadResult("Invalid containerId=" + parent);
        }
        // For example, a limit of 20 or 0 becomes 100, while 51 or more is kept.
        if (limit < minPageSize) {
            limit = defaultPageSize;
        }

        final String entityType = nameValuePair.getFirst();
        final String entityId = nameValuePair.getSecond();
        switch (entityType) {
            case "SRCH":
                // entityId here is the SRCH value from the menu, such as "3" for the city search.
                return radioQueries.searchByConfiguredKeyword(entityId, offset, limit, options);

            case "GENRE":
                // entityId is the genre code as decimal text, produced by createFooter.
                return radioQueries.searchByGenre(entityId, offset, limit, options);

            case "PRNT":
                // Only "0" and "1" are known; any other value falls through to the error below.
                switch (entityId) {
                    case "0":
                        return buildSearchMenu();

                    case "1":
                        return buildGenreMenu();
                }

                return new LoadResult("Invalid entityId=" + entityId);
        }

        return new LoadResult("Invalid entityType=" + entityType);
    }

    @Override
    protected LoadResult browseInternal(ContainerEntry parent, int offset, int limit, boolean refresh, QueryOptions options) {
        // This method, loadQuery and the three search methods all return an empty result whatever
        // their arguments.
        return LoadResult.empty();
    }

    @Override
    public LoadResult loadQuery(String query, int offset, int limit) {
        return LoadResult.empty();
    }


    @Override
    public LoadResult searchItems(String queryText, int offset, int limit, boolean refresh, QueryOptions options) {
        return LoadResult.empty();
    }

    @Override
    public LoadResult searchInternal(String queryText, int offset, int limit, boolean refresh, QueryOptions options) {
        return LoadResult.empty();
    }

    @Override
    public LoadResult searchSuggestions(String suggestionText, int offset, int limit, boolean refresh, QueryOptions options) {
        return LoadResult.empty();
    }

    @Override
    public String getDisplayName() {
        // Returns the serialized top-menu pair, not readable text. clearAllCaches uses it as the
        // root container's internal id, so browsing that container yields the search menu.
        return prntRootId.serialize();
    }


    public ContainerEntryImpl clearAllCaches() {
        // The container is built on rootId with type 1 and takes its title and subtitle from the
        // superclass values passed to the constructor.
        final ContainerEntryImpl container = new ContainerEntryImpl(rootId, getDisplayName(), 1, getTitle());
        container.setSubtitle(getSubtitle());
        return container;
    }

    protected LoadResult buildSearchMenu() {
        // Four search entries followed by Genres. Genres is PRNT 1, so browsing it returns the
        // genre menu.
        return combineItems(new MediaNode[]{
                createSearchItem(searchByStationId, "By Station Name"),
                createSearchItem(searchByCityId, "By City"),
                createSearchItem(searchByArtistId, "By Artist"),
                createSearchItem(searchBySongId, "By Song Title"),
                createBrowseItem("1", 19, "Genres")});
    }

    protected LoadResult buildGenreMenu() {
        // Entries keep this order. A null title means the genre's own name is used; only the
        // electronic entry gives its own title.
        return combineItems(new MediaNode[]{
                createFooter(Genre.DECADES__70S, null),
                createFooter(Genre.DECADES__80S, null),
                createFooter(Genre.DECADES__90S, null),
                createFooter(Genre.DECADES__00S, null),
                createFooter(Genre.POP_ADULT_CONTEMPORARY, null),
                createFooter(Genre.ALTERNATIVE, null),
                createFooter(Genre.INSPIRATIONAL_CHRISTIAN, null),
                createFooter(Genre.SEASONAL_AND_HOLIDAY_CHRISTMAS, null),
                createFooter(Genre.CLASSICAL, null),
                createFooter(Genre.COUNTRY, null),
                createFooter(Genre.ELECTRONIC_DANCE, "Electronic / Dance"),
                createFooter(Genre.RAP_HIP_HOP, null),
                createFooter(Genre.INTERNATIONAL, null),
                createFooter(Genre.JAZZ, null),
                createFooter(Genre.LATIN, null),
                createFooter(Genre.METAL, null),
                createFooter(Genre.POP_OLDIES, null),
                createFooter(Genre.ROCK, null),
                createFooter(Genre.ROOTS, null),
                createFooter(Genre.R_B_AND_URBAN_SOUL, null),
                createFooter(Genre.POP_TOP_40, null)});
    }

    private ContainerEntryImpl createSearchItem(NameValuePair nameValuePair, String title) {
        // Type 22 is the type getInfo answers with a search form, so each of these entries prompts
        // for text.
        final ContainerEntryImpl containerEntry = new ContainerEntryImpl(getSource(), nameValuePair.serialize(), 22, title);
        containerEntry.setExpandable(false);
        return containerEntry;
    }

    private ContainerEntryImpl createBrowseItem(String parentId, int entityType, String title) {
        return createEntityItem("PRNT", parentId, entityType, title);
    }

    private ContainerEntryImpl createFooter(Genre genre, String title) {
        // Concatenating with an empty string turns the numeric code into the text that browse
        // later passes to searchByGenre.
        String footerTitle = title == null ? genre.getName() : title;
        return createEntityItem("GENRE", genre.getCode() + "", 18, footerTitle);
    }

    private ContainerEntryImpl createEntityItem(String entityType, String entityId, int containerType, String title) {
        final NameValuePair nameValuePair = new NameValuePair(entityType, entityId);
        // The pair is serialized here and parsed back by NameValuePair.parse in browse, so both
        // must use the same format.
        final ContainerEntryImpl containerEntry = new ContainerEntryImpl(getSource(), nameValuePair.serialize(), containerType, title);
        containerEntry.setExpandable(false);
        return containerEntry;
    }


    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean canMove(MediaNode item, MediaNode item2, int offset) {
        // entity types 51 and 52 cannot be moved
        int entityType = item.getEntityType();
        return entityType != 51 && entityType != 52;
    }

    @Override
    public boolean isVisibleItem(MediaNode item) {
        return true;
    }

    @Override
    public boolean isDeletable(MediaNode item) {
        return false;
    }

    @Override
    public boolean isCacheable(ContainerEntry container) {
        return false;
    }

    @Override
    public PreferenceSchema getInfo(ContainerEntry node) {
        // Only search entries (type 22) get a form; every other node gets null.
        if (node.getEntityType() == 22) {
            return SearchForm.create("Search...");
        }
        return null;
    }

    @Override
    public boolean supportsPaging() {
        return false;
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public int getPageSize() {
        return minPageSize;
    }

    @Override
    public int getBatchSize() {
        return defaultPageSize;
    }

    @Override
    public int getSearchLimit() {
        // With the default of 100 this is 600.
        return 6 * defaultPageSize;
    }

    public static void configureDownload(AudioEntry audioEntry) {
        // Precondition: an AudioEntryImpl whose composer field holds the media URL. If either
        // check fails, assertFail is called and the entry is left unchanged.
        if (!(audioEntry instanceof AudioEntryImpl)) {
            BaseApplication.assertFail();
            return;
        }

        AudioEntryImpl entry = (AudioEntryImpl) audioEntry;
        final String mediaUrl = entry.getComposer();
        if (TextUtils.isEmpty(mediaUrl)) {
            BaseApplication.assertFail();
            return;
        }

        // Rewrites the entry to a DFS id built from the URL and moves it under this source's root,
        // with entity type 102, explicit set and subtitle2 cleared.
        entry.setInternalId(NameValuePair.join("DFS", mediaUrl));
        entry.setDeviceId(rootId);
        entry.setEntityType(102);
        entry.setExplicit(true);
        entry.setSubtitle2(null);
    }

    @Override
    public void detachItem(MediaNode item) {
        // Details are loaded only for audio entries flagged as missing metadata. The flag is then
        // cleared on every item, so a later call does not load again.
        if (item instanceof AudioEntryImpl && item.isMissingMetadata()) {
            final AudioEntryImpl audioEntry = (AudioEntryImpl) item;
            radioQueries.loadDetails(audioEntry);
        }

        item.setMissingMetadata(false);
    }
}
