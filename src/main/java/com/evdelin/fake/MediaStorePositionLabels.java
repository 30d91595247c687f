/*
 * Loads pages of MediaStore rows through a ContentResolver and wraps each row's MediaNode in a
 * one-value Row inside a LoadResult. Rows come either in sort order, paged with a
 * "limit=offset,count" query parameter, or in shuffled order, one single-row query per index drawn
 * from a seeded generator. For an unshuffled first page of a list larger than the caller's page
 * limit, it also builds fast-scroll labels: a sparse map from list position to the first character
 * of the sort key wherever that character changes. Labels are looked up in a three-entry in-memory
 * LRU cache, then in a cache file, and otherwise queried in batches of 1000, synchronously for
 * small lists or on a background thread for large ones. A cached label set is reused only if its
 * stored name equals the current list size.
 */
package com.evdelin.fake;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.cache.window.SparseStrings;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.IoUtil;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SeededRandom;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;

public class MediaStorePositionLabels {
    private final static String LOG_TAG = "d";
    private final static boolean D = BaseApplication.isDebugBuild();

    /**
     * Holds at most three label sets, keyed by the URL-encoded query key; both the caller's thread
     * and the background build in buildAndCacheLabels put into it, and android.util.LruCache
     * synchronizes its own methods.
     */
    private final LruCache<String,SparseStrings> labelCache = new LruCache<>(3);


    /**
     * Only chooses the path; sortOrder is ignored when shuffled, because each shuffled row is
     * fetched by its own unordered one-row query.
     */
    protected <COLUMNS_INDEXES> QuerySource.LoadResult runQuery(MediaStoreProvider provider, Uri contentUri,
                                                                String[] projection, String selection, String[] selectionArgs,
                                                                SortOrder sortOrder, int offset, int limit, boolean isShuffled,
                                                                BrowseSource.QueryOptions queryOptions,
                                                                RowMapper<COLUMNS_INDEXES> rowMapper) throws FindHdException {
        return (isShuffled) ?
                runShuffledQuery2(provider, contentUri, projection, selection, selectionArgs,
                        offset, limit, queryOptions, rowMapper) :
                runUnshuffledQuery2(provider, contentUri, projection, selection, selectionArgs,
                        sortOrder, offset, limit, queryOptions, rowMapper);
    }


    /**
     * Builds exactly limit rows by drawing one index per row from the generator and fetching that
     * single row; the generator is attached to the result so the caller can pass it back in
     * queryOptions.callback and the next page continues the same sequence.
     */
    protected <COLUMNS_INDEXES> QuerySource.LoadResult runShuffledQuery2(
            MediaStoreProvider provider, Uri contentUri,
            String[] projection, String selection, String[] selectionArgs,
            int offset, int limit, BrowseSource.QueryOptions queryOptions,
            RowMapper<COLUMNS_INDEXES> rowMapper)
            throws FindHdException {
        if (D)
            Logger2.verbose(LOG_TAG, "  runShuffledQuery(): offset=" + offset + ", limit=" + limit);

        if (queryOptions == null) {
            Logger2.error(LOG_TAG, "Could not get QueryOptions, returning nothing");
            BaseApplication.assertFail();
            return new QuerySource.LoadResult(new Row[0], 0);
        }

        // The position field is read as an already known total count; only a negative value makes
        // this method run a count query.
        int totalCount = queryOptions.position;
        if (totalCount < 0) {
            totalCount = CursorUtils.queryCount(provider.getContext().getContentResolver(), contentUri,
                    projection, selection, selectionArgs);
            if (totalCount < 0) {
                return new QuerySource.LoadResult("Error getting count");
            }
        }

        SeededRandom.Generator generator = queryOptions.callback;
        // With a total of zero no generator is created, and resolveOffset then falls back to the
        // plain logical index offset + x.
        if (generator == null && totalCount > 0) {
            generator = new SeededRandom.Generator(totalCount);
        }

        Row[] rows = new Row[limit];
        for (int x = 0; x < limit; x++) {
            int li = offset + x;
            // generator.next() ignores li and advances once per call, so the index fetched depends
            // on how many rows were drawn before, not on the requested offset.
            int ri = resolveOffset(generator, li);

            // A null sortOrder leaves the order to the provider, and null queryOptions keeps this
            // one-row query from building position labels.
            QuerySource.LoadResult lr = runUnshuffledQuery2(provider, contentUri,
                    projection, selection, selectionArgs, null, ri, 1, null, rowMapper);

            if (lr.isFailed()) {
                return lr;
            }

            // A one-row query that returns its row meets count >= limit and so reports the full
            // count from queryCount; keeping the largest value seen lets the total grow if the
            // data grew.
            if (lr.getCount() > totalCount) {
                totalCount = lr.getCount();
            }

            Row[] lrRows = lr.getRows();
            // Each slot is filled even when the index yields no row, with a placeholder node, so
            // the returned array never holds nulls.
            if (lrRows.length <= 0 || lrRows[0] == null) {
                Row row = new Row(1);
                ContainerEntryImpl node = new ContainerEntryImpl(ServiceId.of("UNKNOWN", "???"),
                        ContainerEntry.ContainerType.NONE, "???", 1, "?");
                row.setValue(0, node);
                rows[x] = row;
            } else {
                rows[x] = lrRows[0];
            }
        }

        QuerySource.LoadResult lr = new QuerySource.LoadResult(rows, totalCount);
        // Hands the generator back so the next page keeps using the same shuffle.
        lr.setListener(generator);
        return lr;
    }


    /**
     * Runs one paged query, maps every returned row through rowMapper, and works out the total
     * count. It builds position labels only when queryOptions is given and the total exceeds its
     * limit. The cursor is closed in all cases before a negative count is turned into a failed
     * result.
     */
    protected <COLUMNS_INDEXES> QuerySource.LoadResult runUnshuffledQuery2(
            MediaStoreProvider provider, Uri contentUri,
            String[] projection, String selection, String[] selectionArgs,
            SortOrder sortOrder, int offset, int limit, BrowseSource.QueryOptions queryOptions,
            RowMapper<COLUMNS_INDEXES> rowMapper)
            throws FindHdException {
        if (D) Logger2.verbose(LOG_TAG, "  runUnshuffledQuery(): offset=" +
                offset + ", limit=" + limit);

        ContentResolver resolver = provider.getContext().getContentResolver();

        Cursor cursor = null;

        try {
            String orderClause = null;
            if (sortOrder != null) {
                orderClause = sortOrder.buildOrderClause();
            }
            // Paging goes through the URI query string; for example offset 40 and limit 20 give
            // "limit=40,20".
            Uri u = contentUri.buildUpon()
                    .encodedQuery("limit=" + offset + "," + limit)
                    .build();

            // A null orderClause leaves the row order to the provider.
            cursor = resolver.query(u, projection, selection, selectionArgs, orderClause);
        } catch (SecurityException ex) {
            throw new FindHdException(ex);
        }

        if (cursor == null) {
            return new QuerySource.LoadResult("Null cursor");
        }

        int count = cursor.getCount();
        if (D) Logger2.verbose(LOG_TAG, "  cursor.getCount()=" + cursor.getCount());

        int totalCount;
        Row[] rows;
        SparseStrings positionLabels = null;
        try {
        // An empty cursor yields no rows and a total of 0, with no count query.
        if (cursor.moveToFirst()) {
            // Column indexes are resolved once and reused for every row of this cursor.
            COLUMNS_INDEXES idx = rowMapper.readColumnIndexes(cursor);

            rows = new Row[cursor.getCount()];

            // Reads the current row of the Cursor
            for (int x = 0; x < cursor.getCount(); x++) {
                cursor.moveToPosition(x);
                MediaNode node = rowMapper.readRow(provider, cursor, idx);

                Row row = new Row(1);
                row.setValue(0, node);
                rows[x] = row;
            }

            // If there were more results than we asked for, ask for the total count
            if (count >= limit) {
                // A full page means more rows may exist, so the total comes from a separate count
                // query, which may be negative on error; that case is handled after the cursor is
                // closed.
                totalCount = CursorUtils.queryCount(resolver,
                        contentUri, projection, selection, selectionArgs);
            } else {
                // The number of tracks received was < limit, so this is all we got
                totalCount = count;
            }

            // If needed, also query the data to build FastScroll labels
            if (queryOptions != null && totalCount > queryOptions.limit) {
                // Labels cover the whole list and are built only from the first page; a request at
                // any other offset only reports an assertion failure and returns no labels.
                if (offset != 0) {
                    BaseApplication.assertFail();
                } else {
                    // A failure while building labels does not fail the page; the result simply
                    // carries null strings.
                    try {
                        positionLabels = loadLabelsSafely(provider, contentUri, projection,
                                selection, selectionArgs, sortOrder, totalCount);
                    } catch (Exception ex) {
                        BaseApplication.assertFailWith(ex);
                    }
                }
            }

        } else {
            rows = new Row[0];
            totalCount = 0;
        }
        if (D) Logger2.verbose(LOG_TAG, "  totalCount=" + totalCount);
        } finally {
            cursor.close();
        }

        if (totalCount < 0) {
            return new QuerySource.LoadResult("Error getting count");
        }

        QuerySource.LoadResult lr = new QuerySource.LoadResult(rows, totalCount);
        // positionLabels is null when labels were not needed, failed, or are still being built in
        // the background.
        lr.setStrings(positionLabels);
        return lr;
    }

    /**
     * readColumnIndexes is called once per cursor after moveToFirst, and readRow once per row with
     * the cursor already positioned, getting back the indexes from that first call.
     */
    interface RowMapper<COLUMNS_INDEXES> {
        COLUMNS_INDEXES readColumnIndexes(Cursor cursor);

        MediaNode readRow(MediaStoreProvider mediaStoreProvider, Cursor cursor,
                          COLUMNS_INDEXES idx) throws FindHdException;
    }

    /**
     * Describes an ORDER BY clause and also feeds the label cache key, so two lists sorted
     * differently never share labels.
     */
    protected static class SortOrder {
        private final String[] columns;
        private final boolean ascending;

        public SortOrder(String[] columns, boolean ascending) {
            this.columns = columns;
            this.ascending = ascending;
        }

        public SortOrder(String[] columns) {
            this(columns, true);
        }

        public String[] getColumns() {
            return columns;
        }

        public boolean getAscending() {
            return ascending;
        }

        /**
         * Joins columns with commas and appends a single " desc", which in SQL reverses only the
         * last column; for example {"artist","title"} descending gives "artist,title desc". No
         * columns give null, leaving the order to the provider.
         */
        public String buildOrderClause() {
            if (columns.length == 0) {
                return null;
            }
            String x = Strings.joinArray(",", columns);
            if (!ascending) {
                x = x + " " + "desc";
            }
            return x;
        }
    }

    private int resolveOffset(SeededRandom.Generator generator, int i) {
        // Without a generator the logical index is used as is; with one the index comes from the
        // generator's sequence.
        return (generator == null) ? i : generator.next();
    }

    @SuppressLint("DefaultLocale")
    protected Uri buildMspUri(String path, long id, String fieldName, String ext) {
        String authority = MediaStoreProvider.remoteBaseUrl();
        if (authority == null) {
            authority = "127.0.0.1:0";
        }

        String extFiltered = org.apache.commons.io.FilenameUtils.getExtension(ext);
        if (extFiltered == null || TextUtils.isEmpty(extFiltered)) {
            return new Uri.Builder()
                    .scheme(MediaStoreProvider.scheme)
                    .encodedAuthority(authority)
                    .appendEncodedPath(String.format("%s/%s/%d/%s",
                            "msp", path, id, fieldName))
                    .build();
        }

        return new Uri.Builder()
                .scheme(MediaStoreProvider.scheme)
                .encodedAuthority(authority)
                .appendEncodedPath(String.format("%s/%s/%d/%s/%d.%s",
                        "msp", path, id, fieldName, id, extFiltered))
                .build();
    }

    /**
     * Turns any exception from label lookup into a logged error and a null result.
     */
    private SparseStrings loadLabelsSafely(MediaStoreProvider provider, Uri contentUri, String[] projection,
                                           String selection, String[] selectionArgs, SortOrder sortOrder, int totalCount) {
        try {
            return getPositionLabels(provider, contentUri, projection, selection, selectionArgs, sortOrder, totalCount);
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, "MSPD[323]: " + ex.toString());
            return null;
        }
    }

    /**
     * Requires projection to be null or a single "DISTINCT " column and sortOrder to be non-null,
     * otherwise reports an assertion failure and returns null. Looks in memory first, then in the
     * cache file, and only then builds labels. Lists above threshold2 return null now and are
     * built on a background thread, so labels appear on a later call.
     */
    private SparseStrings getPositionLabels(final MediaStoreProvider provider, final Uri contentUri,
                                            final String[] projection, final String selection,
                                            final String[] selectionArgs, final SortOrder sortOrder,
                                            final int listSize) throws FindHdException {

        if (projection != null) {
            if (projection.length != 1) {
                BaseApplication.assertFail();
                return null;
            }
            if (!projection[0].startsWith("DISTINCT ")) {
                BaseApplication.assertFail();
                return null;
            }
        }

        if (sortOrder == null) {
            BaseApplication.assertFail();
            return null;
        }

        // The list size is the only check of freshness: a set built for 2500 rows is named "2500"
        // and is dropped once the list has 2501.
        String listHash = "" + listSize;

        // A null selection becomes the text "null" through string concatenation, so the key stays
        // defined.
        String queryKey = contentUri.toString() + "-" + selection + "-" + Strings.joinArray(",", selectionArgs);

        queryKey = queryKey + "-" + Strings.joinArray(",", sortOrder.getColumns());
        if (!sortOrder.getAscending()) {
            queryKey = queryKey + "," + "desc";
        }

        if (D) Logger2.verbose("POSITION_LABELS", "queryKey=" + queryKey);

        // URL encoding lets the key double as a cache file name.
        String lruCacheKey = IoUtil.urlEncode(queryKey);

        if (D) Logger2.verbose("POSITION_LABELS", "lruCacheKey=" + lruCacheKey
                + ", length=" + lruCacheKey.length());

        SparseStrings positionLabels = labelCache.get(lruCacheKey);

        if (positionLabels != null) {
            if (D) Logger2.verbose("POSITION_LABELS", "Loaded positionLabels object from lruCache");
            if (positionLabels.getName().equals(listHash)) {
                if (D) Logger2.verbose("POSITION_LABELS", "LruCache Hit");
                return positionLabels;
            }
            if (D) Logger2.verbose("POSITION_LABELS", "... listHash is different");
            positionLabels = null;
        }

        if (D) Logger2.verbose("POSITION_LABELS", "LruCache Miss");

        // Keys longer than 127 chars are replaced by their hash to keep the file name short
        String md5Fname = null;
        // Only the file name is shortened to a hex hash; the memory cache still uses the full
        // encoded key.
        if (lruCacheKey.length() > 127) {
            if (D) Logger2.verbose(LOG_TAG, "POSITION_LABELS: fname too long to create position labels");
            md5Fname = AppSignature.getInstance().hashToHex(lruCacheKey.getBytes());
            if (D) Logger2.verbose(LOG_TAG, "POSITION_LABELS: md5Fname=" + md5Fname);
            if (md5Fname == null || md5Fname.isEmpty()) {
                Logger2.error(LOG_TAG, "POSITION_LABELS: failed to create md5");
                BaseApplication.assertFail();
                return null;
            }
        }

        String cacheFileName = (md5Fname != null) ? md5Fname : lruCacheKey;

        String dirName = "mspdposlabels";
        long threshold = 100000;
        Context ctx = BaseApplication.getAppContext();
        byte[] cachedBytes = AndroidUtils.readCacheFile(ctx, dirName, cacheFileName, threshold);
        if (cachedBytes != null) {
            // Bytes that fromBytes cannot read give null and are treated as a file cache miss.
            positionLabels = SparseStrings.fromBytes(cachedBytes);
            if (positionLabels != null) {
                if (D) Logger2.verbose("POSITION_LABELS", "Loaded PositionLabels object from File Cache");
                if (positionLabels.getName().equals(listHash)) {
                    if (D) Logger2.verbose("POSITION_LABELS", "File Cache Hit");
                    // A file hit is copied into memory so the next call avoids reading the file.
                    labelCache.put(lruCacheKey, positionLabels);
                    return positionLabels;
                }
                if (D) Logger2.verbose("POSITION_LABELS", "... listHash is different");
                positionLabels = null;
            }
        }

        if (D) Logger2.verbose("POSITION_LABELS", "File Cache Miss");

        // Captures the same arguments as the synchronous build, so both paths fill the same file
        // and memory entry.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                buildAndCacheLabels(provider, contentUri, projection, selection, selectionArgs,
                        sortOrder, listSize, listHash, "mspdposlabels",
                        cacheFileName, lruCacheKey);
            }
        };

        // Example: in a release build a 25000-row list exceeds 10000 and is built in the
        // background, while 8000 rows are built before this method returns.
        int threshold2 = (D) ? 1000 : 10000;
        ctx = BaseApplication.getAppContext();

        // Remove any stale cache file before rebuilding the labels
        AndroidUtils.deleteCacheFile(ctx, dirName, cacheFileName);

        // The stale file was deleted just before, so buildAndCacheLabels' check for an existing
        // file does not keep an outdated set written for another list size.
        if (listSize > threshold2) {
            ThreadUtils.executeBackground(task);
        } else {
            positionLabels = buildAndCacheLabels(provider, contentUri, projection, selection,
                    selectionArgs, sortOrder, listSize, listHash,
                    "mspdposlabels", cacheFileName, lruCacheKey);
        }

        return positionLabels;
    }

    /**
     * Queries the labels, writes their bytes to the cache file only when no file exists yet, and
     * always stores them in memory. provider.clearCache() is called only after a new file is
     * written. Any exception results in null.
     */
    private SparseStrings buildAndCacheLabels(MediaStoreProvider provider, Uri contentUri,
                                              String[] projection, String selection, String[] selectionArgs,
                                              SortOrder sortOrder, int listSize, String listHash, String dirName,
                                              String cacheFileName, String lruCacheKey) {
        SparseStrings positionLabels;

        try {
            positionLabels = queryPositionLabels(provider, contentUri, projection, selection,
                    selectionArgs, sortOrder, listSize, listHash);

            if (positionLabels != null) {
                if (D) Logger2.verbose("POSITION_LABELS", "Got labels from MediaStore");

                // write positionLabels to cache.
                org.apache.commons.io.output.ByteArrayOutputStream writeTo = new org.apache.commons.io.output.ByteArrayOutputStream();
                // If serializing fails nothing is written to disk, but the set still goes into the
                // memory cache.
                if (positionLabels.writeTo(writeTo)) {
                    if (!AndroidUtils.hasCacheFile(BaseApplication.getAppContext(), dirName, cacheFileName)) {
                        AndroidUtils.writeCacheFile(BaseApplication.getAppContext(), dirName, cacheFileName, writeTo.toByteArray());
                        provider.clearCache();
                    } else {
                        Logger2.warn("POSITION_LABELS", "Not writing PL cache file...already exists");
                    }
                }
                labelCache.put(lruCacheKey, positionLabels);
            } else {
                Logger2.error("POSITION_LABELS", "Failed to get labels from MediaStore");
            }
        } catch (Exception ex) {
            BaseApplication.assertFailWith(ex);
            positionLabels = null;
        }

        return positionLabels;
    }


    /**
     * Builds the label set by scanning the sorted list in batches of 1000; for 2500 rows that
     * means offsets 0, 1000 and 2000. A "DISTINCT x" projection whose column differs from the
     * first sort column needs an id-to-sort-key map, because each row then holds an id rather than
     * the text to label.
     */
    private SparseStrings queryPositionLabels(MediaStoreProvider provider, Uri contentUri,
                                              String[] projection, String selection, String[] selectionArgs,
                                              SortOrder sortOrder, int listSize, String listHash) throws Exception {
        if (sortOrder == null) {
            return null;
        }
        String[] sortColumns = sortOrder.getColumns();
        if (sortColumns.length < 1) {
            return null;
        }

        String[] projectionToUse = null;
        String distinctColumn = null;
        if (projection != null && projection.length == 1) {
            String name = projection[0];
            // Splitting on any whitespace, at most twice, turns "DISTINCT album_id" into
            // {"DISTINCT", "album_id"}.
            String[] s = name.split("\\s+", 2);
            if (s.length == 2 && "DISTINCT".equals(s[0])) {
                distinctColumn = s[1];
                projectionToUse = projection;
            }
        }

        SparseArray<String> titleMap = null;
        if (distinctColumn != null && !TextUtils.equals(distinctColumn, sortColumns[0])) {
            titleMap = queryIdToSortKeyMap(provider, contentUri, selection, selectionArgs, distinctColumn, sortColumns[0]);
        }

        try {
            int batchSize = 1000;
            SparseStrings positionLabels = new SparseStrings(listHash);
            // Every batch is written into the same set under absolute positions.
            for (int i = 0; i < listSize; i = i + batchSize) {
                if (!fillPositionLabels(positionLabels, provider, contentUri, projectionToUse, selection,
                        selectionArgs, sortOrder, i, batchSize, titleMap, distinctColumn)) {
                    // A false return from a batch discards all labels gathered so far.
                    return null;
                }

                // If nothing has been labeled after a batch, for example because the column type
                // was unsupported and the set was cleared, the empty set is returned without
                // scanning more.
                if (positionLabels.getSize() == 0) {
                    return positionLabels;
                }
            }

            // Debug builds flag more than 72 labels, a sign that the sort key's first characters
            // vary too much for fast scroll.
            if (D && positionLabels.getSize() > 72) {
                BaseApplication.showMessage("Too many puts in positionLabels");
            }

            if (D && positionLabels != null) {
                Logger2.error("POSITION_LABELS", "Created PositionLabels from MediaStore: numPuts=" + positionLabels.getSize());
            }
            return positionLabels;
        } catch (Exception ex) {
            BaseApplication.assertFailWith(ex);
            return null;
        }
    }

    /**
     * Labels one batch: the distinct column is read when a distinct projection is given, otherwise
     * the first sort column becomes the only projected column. Returns false only when the sort
     * order is unusable or the cursor is null; an empty batch still returns true.
     */
    private boolean fillPositionLabels(SparseStrings positionLabels, MediaStoreProvider provider,
                                       Uri contentUri, String[] projection, String selection,
                                       String[] selectionArgs, SortOrder sortOrder, int offset,
                                       int limit, SparseArray<String> idToSortKeyMap, String distinctColumn) {
        if (sortOrder == null) {
            return false;
        }
        String[] sortColumns = sortOrder.getColumns();
        if (sortColumns.length < 1) {
            BaseApplication.assertFail();
            return false;
        }

        ContentResolver resolver = provider.getContext().getContentResolver();

        String orderClause = sortOrder.buildOrderClause();

        String columnToUse;
        if (projection != null && distinctColumn != null) {
            columnToUse = distinctColumn;
        } else {
            columnToUse = sortColumns[0];
            projection = new String[]{columnToUse};
        }

        Uri u = contentUri.buildUpon()
                .encodedQuery("limit=" + offset + "," + limit)
                .build();
        try (Cursor cursor = resolver.query(u, projection, selection, selectionArgs, orderClause)) {
            if (cursor == null) {
                BaseApplication.assertFail();
                return false;
            }
            if (cursor.moveToFirst()) {
                // The column type is taken from the first row only; if that value is NULL the type
                // is FIELD_TYPE_NULL, so the else branch runs and clears every label gathered so
                // far.
                int colIdx = cursor.getColumnIndex(columnToUse);
                int colType = cursor.getType(colIdx);

                if (colType == Cursor.FIELD_TYPE_STRING) {

                    // The previous initial starts empty in each batch, so the first labeled row of
                    // a batch always gets a label, for example at position 1000 even if position
                    // 999 had the same initial.
                    String lastInitialStr = "";
                    for (int x = 0; x < cursor.getCount(); x++) {
                        cursor.moveToPosition(x);
                        String value = cursor.getString(colIdx);

                        // Might be null for different reasons....blank titles, folders without files
                        if (value != null && value.length() > 0) {
                            // Comparison is on one UTF-16 char and is case-sensitive, so "a" and
                            // "A" give separate labels.
                            String initialStr = value.substring(0, 1);
                            if (!initialStr.equals(lastInitialStr)) {
                                positionLabels.put(offset + x, initialStr);
                                lastInitialStr = initialStr;
                            }
                        }
                    }

                } else if (colType == Cursor.FIELD_TYPE_INTEGER && idToSortKeyMap != null) {

                    String lastInitialStr = "";
                    for (int x = 0; x < cursor.getCount(); x++) {
                        cursor.moveToPosition(x);
                        // Ids that cannot be read come back as -1 and are skipped, leaving that
                        // position unlabeled.
                        int id = CursorUtils.getIntegerOrDefault(cursor, colIdx, -1);
                        if (id == -1) {
                            BaseApplication.assertFail();
                            continue;
                        }

                        // SparseArray.get returns null for an id missing from the map, and such
                        // rows get no label.
                        String value = idToSortKeyMap.get(id);

                        // Might be null for different reasons....blank titles, folders without files
                        if (value != null && value.length() > 0) {
                            String initialStr = value.substring(0, 1);
                            if (!initialStr.equals(lastInitialStr)) {
                                positionLabels.put(offset + x, initialStr);
                                lastInitialStr = initialStr;
                            }
                        }
                    }

                } else {
                    // Column Type unsupported
                    positionLabels.clear();
                }
            }
        }

        return true;
    }

    /**
     * Reads the whole id and sort-key columns without paging or order into a map from id to
     * sort-key text. Returns null when the cursor is null or empty, when the first row's column
     * types are not integer and string, or when a move fails. A null map sends integer columns in
     * fillPositionLabels to the clearing branch.
     */
    private SparseArray<String> queryIdToSortKeyMap(MediaStoreProvider provider,
                                                    Uri contentUri, String selection, String[] selectionArgs,
                                                    String column, String sortKeyColumn) throws Exception {
        SparseArray<String> result = new SparseArray<>(100);

        String[] projection = new String[2];
        projection[0] = column;
        projection[1] = sortKeyColumn;

        ContentResolver resolver = provider.getContext().getContentResolver();

        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);

        if (cursor == null) {
            BaseApplication.assertFail();
            return null;
        }

        try {
            if (!cursor.moveToFirst()) {
                BaseApplication.assertFail();
                return null;
            }

            final int colIdx0 = cursor.getColumnIndex(column);
            int colType = cursor.getType(colIdx0);
            if (colType != Cursor.FIELD_TYPE_INTEGER) {
                BaseApplication.assertFail();
                return null;
            }

            final int colIdx1 = cursor.getColumnIndex(sortKeyColumn);
            colType = cursor.getType(colIdx1);
            if (colType != Cursor.FIELD_TYPE_STRING) {
                BaseApplication.assertFail();
                return null;
            }

            for (int x = 0; x < cursor.getCount(); x++) {
                // A single failed move discards the whole map rather than returning part of it.
                if (!cursor.moveToPosition(x)) {
                    return null;
                }
                int id = CursorUtils.getIntegerOrDefault(cursor, colIdx0, -1);
                if (id == -1) {
                    continue;
                }

                String value = CursorUtils.readString(cursor, colIdx1, null);
                // Rows with a null sort key are left out of the map, so their positions get no
                // label.
                if (value != null) {
                    result.put(id, value);
                }
            }
        } finally {
            cursor.close();
        }

        return result;
    }
}
