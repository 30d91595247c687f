/*
 * Builds track lists from Android's media store audio tables for browsing, search and folder
 * views. Each public query method composes a selection, bound arguments, a sort order and paging,
 * then hands them with an anonymous RowMapper to the inherited runQuery. Each mapper reads column
 * indexes from the first row, which readColumns asserts, and turns every row into an item through
 * createTrack; createSources attaches a file source and a proxy source. When an album is known,
 * its art and label are copied onto the track; otherwise the track is flagged as missing metadata
 * until fillMetadataFromAlbum fills it. toProxyUri builds the local proxy address that carries a
 * source uri and title in its path.
 */
package com.evdelin.fake;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Genres.Members;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.http.MimeType;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.media.model2.MediaEntry;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queries Android's {@link MediaStore} for audio tracks.
 * <p/>
 * Some track metadata (album art and album title) may be missing after the initial query; it is filled in
 * from the album by {@link #fillInMissingMetadata2}.
 */
public class MediaStoreLibrary extends MediaStorePositionLabels {

	/**
	 * Tag passed to every Logger2 call here; getTag exposes the same value to the anonymous
	 * mappers.
	 */
	private static final String LOG_TAG = "g";
	/**
	 * Read once when the class loads; it turns on the id check in getTracksForGenre, which throws
	 * on a mismatch.
	 */
	private static final boolean DEBUG = BaseApplication.isDebugBuild();

	static String getTag() {
		return LOG_TAG;
	}


	/**
	 * External audio table, used by the album, all-tracks, artist, search and folder queries, by
	 * hasTracksInFolder and by the lookup by id.
	 */
	@NonNull
	private static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;


	/**
	 * Selects rows whose album_id equals albumId and whose path is not null, ordered by track
	 * number. Every row receives the album fetched on the first row, so these tracks get art and
	 * label at once. They are flagged as missing metadata only when that lookup returns null.
	 */
	public LoadResult getMediaForAlbum2(
			@NonNull final MediaStoreProvider provider,
			final long albumId,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		Logger2.verbose(LOG_TAG, "getMediaForAlbum(): albumId=" + albumId);


		// The id is bound as an argument rather than written into the selection text; for example,
		// albumId 42 binds "42".
		final String[] whereValues = new String[]{Long.valueOf(albumId).toString()};
		final SortOrder sortOrder = new SortOrder(new String[]{Media.TRACK});

		return runQuery(provider, AUDIO_URI, null,
				Media.ALBUM_ID + "=? AND " + Media.DATA + " IS NOT NULL", whereValues,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {

						// the album is looked up once, on the first row
						if (columnIndexes.cachedAlbum == null && cursor.isFirst()) {
							// If this lookup returns null, the later rows also pass a null album,
							// because isFirst is false for them. They are then flagged as missing
							// metadata.
							columnIndexes.cachedAlbum = provider.albumProvider.getAlbumById(provider, albumId);
						}

						return createTrack(provider, cursor, columnIndexes, columnIndexes.cachedAlbum);
					}
				});
	}


	/**
	 * Returns only rows marked as music that have a path, with the sort chosen by getSortColumns
	 * and title as the default. Rows are built with no album, so every track is flagged as missing
	 * metadata.
	 */
	public LoadResult getAllTracks(
			@NonNull final MediaStoreProvider provider,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		final SortOrder sortOrder = getSortColumns(queryOptions, new String[]{Media.TITLE});
		final String selection = Media.IS_MUSIC + " != 0 AND " + Media.DATA + " IS NOT NULL";

		LoadResult toReturn = runQuery(provider, AUDIO_URI, null, selection, null,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) {
						return createTrack(provider, cursor, columnIndexes, null);
					}
				});

		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	/**
	 * Maps queryOptions.query to sort columns. For example, "artist" gives ARTIST then TITLE,
	 * ascending. "dateadded" is the only descending choice. Null options, a null query or an
	 * unknown word fall back to defaultColumns, ascending.
	 */
	private SortOrder getSortColumns(@Nullable QueryOptions queryOptions, String[] defaultColumns) {
		String sortBy = queryOptions == null ? null : queryOptions.query;
		boolean ascending = true;
		String[] sortColumns = null;
		if (sortBy != null) {
			switch (sortBy) {
				case "title":
					sortColumns = new String[]{Media.TITLE, Media.ARTIST, Media.ALBUM};
					break;
				case "artist":
					sortColumns = new String[]{Media.ARTIST, Media.TITLE};
					break;
				case "fname":
					sortColumns = new String[]{Media.DATA};
					break;
				case "tracknum":
					sortColumns = new String[]{Media.TRACK, Media.ARTIST, Media.ALBUM, Media.DATA};
					break;
				case "dateadded":
					sortColumns = new String[]{Media.DATE_ADDED};
					ascending = false;
					break;
			}
		}
		sortColumns = sortColumns == null ? defaultColumns : sortColumns;
		return new SortOrder(sortColumns, ascending);
	}


	/**
	 * Reads the genre's member table, where each row carries the track id in audio_id, ordered by
	 * title. Only the first row of a page starting at offset 0 has its album art and label filled
	 * at once; the other tracks stay flagged as missing metadata.
	 */
	public LoadResult getTracksForGenre(
			@NonNull final MediaStoreProvider provider,
			final long genreId,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		final SortOrder sortOrder = new SortOrder(new String[]{Media.TITLE});

		LoadResult toReturn = runQuery(provider,
				Members.getContentUri("external", genreId), null,
				Media.IS_MUSIC + " != 0  AND " + Media.DATA + " IS NOT NULL", null,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						// member rows carry the track's id in the audio_id column
						return readColumns(cursor, Members.AUDIO_ID);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {

						MediaItem track = createTrack(provider, cursor, columnIndexes, null);
						if (DEBUG) {
							// in debug builds, _id and audio_id must agree
							long id = CursorUtils.getLongOrDefault(cursor, cursor.getColumnIndex(Media._ID), -1);
							long audioId = CursorUtils.getLongOrDefault(cursor,
									cursor.getColumnIndex(Members.AUDIO_ID), -1);
							if (id != audioId) {
								Logger2.error(getTag(), "Check id vs audioid for " + track.getTitle());
								Logger2
										.error(getTag(), " id=" + id + ", audioId=" + audioId);
								// The throw ends the whole query in debug builds; release builds
								// skip this check entirely.
								throw new RuntimeException("Check id vs audioid for " + track.getTitle() + " :  id=" + id + ", audioId=" + audioId);
							}
						}

						// Runs only for the top track of the first page; a page starting at offset
						// 20 fills none. A missing album id reads as -1, which
						// fillMetadataFromAlbum ignores.
						if (offset == 0 && cursor.isFirst() && track instanceof AudioEntryImpl) {
							fillMetadataFromAlbum(
									provider,
									(AudioEntryImpl) track,
									CursorUtils.getLongOrDefault(cursor, columnIndexes.albumIdColumn, -1));
						}

						return track;
					}
				});


		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	/**
	 * Produces one entry per distinct album id among the genre's music tracks. The entry's id and
	 * label are both the album id as text, so album 7 gives "7" for both.
	 */
	@WorkerThread
	LoadResult getAlbumsForGenre(
			@NonNull final MediaStoreProvider provider,
			final long genreId,
			final int from,
			final int to,
			final boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		final Uri uri = Members.getContentUri("external", genreId);
		final String selection = Media.IS_MUSIC + " != 0  AND " + Media.DATA + " IS NOT NULL";

		// The DISTINCT prefix is part of the projection text, so the query yields each album id
		// once instead of once per track.
		final String[] projection = { "DISTINCT " + Media.ALBUM_ID };

		String[] sortColumns = null;
		// Only "artist" changes the order, to artist then album; any other value, or no options,
		// sorts by album then artist.
		if (queryOptions != null && TextUtils.equals(queryOptions.query, "artist")) {
			sortColumns = new String[]{Media.ARTIST, Media.ALBUM};
		}
		sortColumns = sortColumns == null ? new String[]{Media.ALBUM, Media.ARTIST} : sortColumns;
		final SortOrder sortOrder = new SortOrder(sortColumns);


		LoadResult toReturn = runQuery(provider, uri, projection, selection, null,
				sortOrder, from, to, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						ColumnIndexes columnIndexes = new ColumnIndexes();
						columnIndexes.albumIdColumn = cursor.getColumnIndex(Media.ALBUM_ID);
						return columnIndexes;
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {
						// Looks the index up again by name. A missing value becomes 0, which gives
						// the id "0".
						String albumId = "" + CursorUtils.getLongOrDefault(cursor, cursor.getColumnIndex(Media.ALBUM_ID), 0L);
						return new MediaEntry(
								provider.getSource(), albumId, 0, albumId);
					}
				});


		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	/**
	 * Reads the playlist's member table ordered by play order. Like the genre query, it takes the
	 * track id from audio_id and fills the album only for the top row of offset 0.
	 */
	public LoadResult getTracksForPlaylist(
			@NonNull final MediaStoreProvider provider,
			final long playlistId,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		final SortOrder sortOrder = new SortOrder(new String[]{Playlists.Members.PLAY_ORDER});

		LoadResult toReturn = runQuery(provider,
				Playlists.Members.getContentUri("external", playlistId), null,
				Media.IS_MUSIC + " != 0  AND " + Media.DATA + " IS NOT NULL", null,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						// member rows carry the track's id in the audio_id column
						return readColumns(cursor, Playlists.Members.AUDIO_ID);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {

						MediaItem track = createTrack(provider, cursor, columnIndexes, null);

						if (offset == 0 && cursor.isFirst() && track instanceof AudioEntryImpl) {
							fillMetadataFromAlbum(
									provider,
									(AudioEntryImpl) track,
									CursorUtils.getLongOrDefault(cursor, columnIndexes.albumIdColumn, -1));
						}

						return track;
					}
				});

		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	/**
	 * Selects music rows with a path whose artist_id matches the bound artistId, sorted by title.
	 * Album data is filled at once only for the first row when offset is 0.
	 */
	public LoadResult getTracksForArtist(
			@NonNull final MediaStoreProvider provider,
			final long artistId,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {

		final String[] whereValues = new String[]{Long.valueOf(artistId).toString()};
		final SortOrder sortOrder = new SortOrder(new String[]{Media.TITLE});

		LoadResult toReturn = runQuery(provider, AUDIO_URI, null,
				Media.IS_MUSIC + " != 0 AND " + Media.ARTIST_ID + " = ?  AND " + Media.DATA + " IS NOT NULL",
				whereValues,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {

						MediaItem track = createTrack(provider, cursor, columnIndexes, null);

						if (offset == 0 && cursor.isFirst() && track instanceof AudioEntryImpl) {
							fillMetadataFromAlbum(
									provider,
									(AudioEntryImpl) track,
									CursorUtils.getLongOrDefault(cursor, columnIndexes.albumIdColumn, -1));
						}

						return track;
					}
				});

		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	/**
	 * Searches tracks whose title, artist or composer contains the given text.
	 */
	public LoadResult searchTracks(
			@NonNull MediaStoreProvider provider,
			@NonNull String searchWithoutNormalize,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {

		// The text is wrapped in % so LIKE matches it anywhere. For example, "love" becomes
		// "%love%" and is bound three times, once each for title, artist and composer. Tracks are
		// built without an album and are flagged as missing metadata.
		final SortOrder sortOrder = new SortOrder(new String[]{Media.TITLE});
		searchWithoutNormalize = "%" + searchWithoutNormalize + "%";
		String[] selectionValues = new String[]{searchWithoutNormalize, searchWithoutNormalize,
				searchWithoutNormalize};

		LoadResult toReturn = runQuery(provider, AUDIO_URI, null,
				Media.IS_MUSIC + " != 0 AND " + "(" + Media.TITLE +
						" like ? OR " + Media.ARTIST + " like ? OR " + Media.COMPOSER +
						" like ?) AND " + Media.DATA + " IS NOT NULL",
				selectionValues, sortOrder,
				offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}

					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) {
						return createTrack(provider, cursor, columnIndexes, null);
					}
				});

		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	@WorkerThread
	public LoadResult getTracksInFolder(
			@NonNull final MediaStoreProvider provider,
			@NonNull final String folderPath,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		// only files directly in the folder: "<path>/*" but not "<path>/*/*"
		String[] selectionArgs = new String[]{escapeGlob(folderPath) + "/*", escapeGlob(folderPath) + "/*/*"};
		// GLOB never matches NULL, so the "IS NOT NULL" guard used by the other queries is not
		// needed here. For example, "/m/a" matches "/m/a/x.flac" but not "/m/a/b/x.flac".
		String selection = Media.IS_MUSIC + " != 0 AND " + Media.DATA + " GLOB ? AND " +
				Media.DATA + " NOT GLOB ?";

		// Shares the folder sort rules with getTracksUnderFolder, so both folder views order the
		// same way.
		final SortOrder sortOrder = getFolderSortColumns(queryOptions);


		LoadResult toReturn = runQuery(provider, AUDIO_URI, null, selection, selectionArgs,
				sortOrder, offset, limit, sizeOnly, queryOptions,
				new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) throws FindHdException {
						MediaItem track = createTrack(provider, cursor, columnIndexes, null);

						if (offset == 0 && cursor.isFirst() && track instanceof AudioEntryImpl) {
							fillMetadataFromAlbum(
									provider,
									(AudioEntryImpl) track,
									CursorUtils.getLongOrDefault(cursor, columnIndexes.albumIdColumn, -1));
						}

						return track;
					}
				});

		if (toReturn.isFailed()) {
			return toReturn;
		}

		return toReturn;
	}


	@WorkerThread
	public LoadResult getTracksUnderFolder(
			@NonNull final MediaStoreProvider provider,
			@NonNull final String folderPath,
			final int offset,
			final int limit,
			boolean sizeOnly,
			@Nullable QueryOptions queryOptions) throws FindHdException {
		String[] selectionArgs = new String[]{escapeGlob(folderPath) + "/*"};
		String selection = Media.IS_MUSIC + " != 0 AND " + Media.DATA + " GLOB ?";

		final SortOrder sortOrder = getFolderSortColumns(queryOptions);

		return runQuery(provider, AUDIO_URI, null, selection, selectionArgs,
				sortOrder, offset, limit, sizeOnly, queryOptions, new RowMapper() {
					@Override
					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull Object columnIndexes) throws FindHdException {
						return readRow(provider, cursor, (ColumnIndexes) columnIndexes);
					}


					@Override
					public Object readColumnIndexes(@NonNull Cursor cursor) {
						return columnsOf(cursor);
					}

					public ColumnIndexes columnsOf(@NonNull Cursor cursor) {
						return readColumns(cursor);
					}

					public MediaNode readRow(
							@NonNull MediaStoreProvider provider,
							@NonNull Cursor cursor,
							@NonNull ColumnIndexes columnIndexes) {
						return createTrack(provider, cursor, columnIndexes, null);
					}
				});
	}


	/**
	 * Makes a path match itself literally inside a case-sensitive GLOB pattern.
	 */
	private static String escapeGlob(@NonNull String s) {
		// Wraps each *, ? or [ in brackets so GLOB reads it as a literal character; "/m/a*b"
		// becomes "/m/a[*]b". Every other character, '/' included, is copied unchanged, and the
		// result is used as a pattern prefix by the folder queries.
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '*' || c == '?' || c == '[') {
				sb.append('[').append(c).append(']');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Works like getSortColumns, but it has no dateadded case, always sorts ascending, and adds
	 * ALBUM for "artist". Without a match it sorts by album, then track number, then path, so a
	 * folder lists albums in track order.
	 */
	private SortOrder getFolderSortColumns(@Nullable QueryOptions queryOptions) {
		String[] sortColumns = null;
		String sortBy = queryOptions == null ? null : queryOptions.query;
		if (sortBy != null) {
			switch (sortBy) {
				case "tracknum":
					sortColumns = new String[]{Media.TRACK, Media.ARTIST, Media.ALBUM, Media.DATA};
					break;
				case "title":
					sortColumns = new String[]{Media.TITLE, Media.ARTIST, Media.ALBUM};
					break;
				case "fname":
					sortColumns = new String[]{Media.DATA};
					break;
				case "artist":
					sortColumns = new String[]{Media.ARTIST, Media.ALBUM, Media.TITLE};
					break;
			}
		}
		sortColumns = sortColumns == null ? new String[]{Media.ALBUM, Media.TRACK, Media.DATA} :
				sortColumns;
		return new SortOrder(sortColumns);
	}


	/**
	 * Returns true if there is at least one music file in {@link MediaStore} in this folder or below it.
	 */
	@WorkerThread
	public boolean hasTracksInFolder(
			@NonNull final MediaStoreProvider provider,
			@NonNull final String folderPath) throws FindHdException {
		// Uses the same single pattern as getTracksUnderFolder, so a match in any subfolder also
		// counts.
		String[] selectionArgs = new String[]{escapeGlob(folderPath) + "/*"};
		String selection = Media.IS_MUSIC + " != 0 AND " + Media.DATA + " GLOB ?";
		Uri uri = AUDIO_URI;

		final Context context = provider.getContext();
		final ContentResolver resolver = context.getContentResolver();
		final int offset = 0;
		final int limit = 1;

		// The encoded query becomes "limit=0,1", asking the provider for one row from row 0. That
		// is enough to tell an empty folder from a non-empty one.
		Uri uri2 = uri.buildUpon()
				.encodedQuery("limit" + "=" + offset + "," + limit)
				.build();

		Cursor cursor;
		try {
			// A permission failure surfaces as SecurityException and is rethrown as
			// FindHdException, so callers handle a single exception type.
			cursor = resolver.query(uri2, null, selection, selectionArgs, null);
		} catch (SecurityException e) {
			throw new FindHdException(e);
		}
		// A null cursor is logged and treated as no tracks, rather than as an error.
		if (cursor == null) {
			Logger2.error(LOG_TAG, "null cursor");
			return false;
		}
		// The count is taken before the cursor is closed; any count above zero means at least one
		// music file matched.
		int counted = cursor.getCount();
		cursor.close();
		return counted > 0;
	}


	/**
	 * Holds the indexes for one query. It is built once from the first row by a mapper's
	 * readColumnIndexes and then passed to each readRow. Each field holds a Cursor.getColumnIndex
	 * result, which is -1 when the column is absent.
	 */
	private static class ColumnIndexes {
		int idColumn;
		int titleColumn;
		int durationColumn;
		int artistColumn;
		int composerColumn;
		int mimeTypeColumn;
		int dataColumn;
		int isMusicColumn;
		int albumIdColumn;
		int albumColumn;
		int trackColumn;
		int yearColumn;
		int genreColumn;
		int bitDepthColumn;
		int samplingRateColumn;
		/**
		 * Set only by the album query, on its first row, and then reused for the remaining rows of
		 * the same query.
		 */
		ContainerEntry cachedAlbum;
	}

	/**
	 * Uses _id as the track id column, which fits the plain audio table.
	 */
	private ColumnIndexes readColumns(@NonNull Cursor cursor) {
		return readColumns(cursor, null);
	}


	/**
	 * Must run while the cursor is on its first row, which the assertion checks. The member tables
	 * pass audio_id so that the track id comes from that column.
	 */
	private ColumnIndexes readColumns(@NonNull Cursor cursor, @Nullable String idColumn) {
		BaseApplication.assertCondition(cursor.isFirst());
		idColumn = idColumn == null ? Media._ID : idColumn;

		ColumnIndexes indexes = new ColumnIndexes();
		indexes.artistColumn = cursor.getColumnIndex(Media.ARTIST);
		indexes.composerColumn = cursor.getColumnIndex(Media.COMPOSER);
		indexes.durationColumn = cursor.getColumnIndex(Media.DURATION);
		indexes.dataColumn = cursor.getColumnIndex(Media.DATA);
		indexes.idColumn = cursor.getColumnIndex(idColumn);
		indexes.titleColumn = cursor.getColumnIndex(Media.TITLE);
		indexes.mimeTypeColumn = cursor.getColumnIndex(Media.MIME_TYPE);
		indexes.isMusicColumn = cursor.getColumnIndex(Media.IS_MUSIC);
		indexes.albumIdColumn = cursor.getColumnIndex(Media.ALBUM_ID);
		indexes.albumColumn = cursor.getColumnIndex(Media.ALBUM);
		indexes.trackColumn = cursor.getColumnIndex(Media.TRACK);
		indexes.yearColumn = cursor.getColumnIndex(Media.YEAR);
		// These three columns are looked up by literal name. When one is absent, its index is -1
		// and readers fall back to the default they pass to CursorUtils.
		indexes.genreColumn = cursor.getColumnIndex("genre_name");
		indexes.bitDepthColumn = cursor.getColumnIndex("bit_depth");
		indexes.samplingRateColumn = cursor.getColumnIndex("sampling_rate");
		return indexes;
	}


	/**
	 * Creates a track (or, for rows that are not music, a plain container) from the current cursor row.
	 * Album art and album title are taken from {@code album} when it is given.
	 */
	private MediaItem createTrack(
			@NonNull MediaStoreProvider provider,
			@NonNull Cursor cursor,
			@NonNull ColumnIndexes columnIndexes,
			@Nullable ContainerEntry album) {

		// The title defaults to "???" and the id to 0. is_music defaults to 1, so a row without
		// that column still becomes a track. The id is wrapped in a LabeledLong labelled "MEDIA"
		// and serialized as the internal id, which fillInMissingMetadata2 later parses back.
		String stringId = CursorUtils.getStringOrDefault(cursor, columnIndexes.titleColumn, "???");
		long value = CursorUtils.getLongOrDefault(cursor, columnIndexes.idColumn, 0L);
		Integer isMusic = CursorUtils.getIntegerOrDefault(cursor, columnIndexes.isMusicColumn, 1);
		LabeledLong id = new LabeledLong("MEDIA", value);

		MediaContainer result;
		// A row with is_music of 0 or less becomes a plain MediaContainer with type code 101. It
		// gets artist, composer and art but no sources.
		if (isMusic > 0) {
			AudioEntryImpl track = new AudioEntryImpl(provider.getSource(), id.serialize(), stringId);
			result = track;

			// The row's album column goes to setAlbum, while a given album's label goes to
			// setTitle2.
			String title = CursorUtils.readString(cursor, columnIndexes.albumColumn, null);
			track.setAlbum(title);

			if (album != null) {
				track.setTitle2(album.getLabel());
			}

			// A duration of -1 marks a missing column and leaves the value unset. Otherwise the
			// duration is divided by 1000 before setSizeBytes, so 245000 gives 245.
			Long duration = CursorUtils.getLongOrDefault(cursor, columnIndexes.durationColumn, -1L);
			if (duration >= 0) {
				track.setSizeBytes(duration / 1000);
			}

			// The track number is stored through setModifiedTime. Any exception while reading it
			// gives 0 instead of failing the row.
			long trackNum;
			try {
				trackNum = CursorUtils.getIntegerOrDefault(cursor, columnIndexes.trackColumn, 0);
			} catch (Exception e) {
				trackNum = 0;
			}
			track.setModifiedTime(trackNum);

			// A year above 0 is stored as text through setCreator, so 1999 gives "1999"; 0 or null
			// leaves it unset.
			Integer orDefault = CursorUtils.getIntegerOrDefault(cursor, columnIndexes.yearColumn, 0);
			if (orDefault != null && orDefault > 0) {
				String year = "" + orDefault;
				track.setCreator(year);
			}

			String genre = CursorUtils.readString(cursor, columnIndexes.genreColumn, null);
			if (!TextUtils.isEmpty(genre)) {
				track.setMediaClass(genre);
			}

			// When the row has no path, createSources returns null, so the track ends up with null
			// children.
			track.setChildren(createSources(provider, cursor, columnIndexes, value));


		} else {
			result = new MediaContainer(
					provider.getSource(), id.serialize(),
					101, stringId);
		}

		String artist = CursorUtils.readString(cursor, columnIndexes.artistColumn, null);
		result.setSubtitle(artist);

		String composer = CursorUtils.readString(cursor, columnIndexes.composerColumn, null);
		// The literal "<unknown>" is stored as no composer at all.
		if (TextUtils.equals(composer, "<unknown>")) {
			composer = null;
		}
		result.setComposer(composer);

		// With an album, the small, remote small and large art are copied here. Without one, the
		// flag lets fillInMissingMetadata2 or the top-row fill add the art and label later.
		if (album != null) {
			result.setArtSmallUri(album.getArtSmallUri());
			result.setArtRemoteSmallUri(album.getArtRemoteSmallUri());
			result.setArtLargeUri(album.getArtLargeUri());
		} else {
			result.setMissingMetadata(true);
		}

		return result;
	}


	/**
	 * Builds the playable sources of a track: the file itself and a proxy uri for it.
	 */
	private CopyOnWriteArrayList<Track> createSources(
			@NonNull MediaStoreProvider provider,
			@NonNull Cursor cursor,
			@NonNull ColumnIndexes columnIndexes,
			long id) {
		// Returns null for a null or empty path. Otherwise it returns two sources in a fixed
		// order: the file uri first, then the proxy uri from buildMspUri. Both share the same mime
		// type, format, codec, sample rate, bit depth and file length.
		CopyOnWriteArrayList<Track> sources = null;

		String data = CursorUtils.readString(cursor, columnIndexes.dataColumn, null);
		if (data == null || TextUtils.isEmpty(data)) {
			return null;
		}

		sources = new CopyOnWriteArrayList<>();

		File file = new File(data);
		FileFormat fileFormat;
		String mimeType = CursorUtils.readString(cursor, columnIndexes.mimeTypeColumn, null);
		// With no stored mime type, both the format and the mime type come from the file name.
		if (mimeType == null) {
			fileFormat = FileFormat.fromFileName(file.getPath());
			mimeType = fileFormat.getMimeType();
		} else {
			fileFormat = FileFormat.fromMimeString(mimeType);

			String path = null;

			// for QuickTime, try to narrow the type down from the file extension
			if (mimeType.toLowerCase(Locale.US).equals("audio/quicktime")) {
				path = file.toString();
			}
			if (path != null) {
				String ext = UriUtils.getFileExtension(path);
				if (ext != null) {
					String newMime = MimeType.fromExtension(ext);
					if (newMime != null) {
						FileFormat fileFormat2 = FileFormat.fromMimeString(newMime);
						if (fileFormat2.isPlayable()) {
							mimeType = newMime;
							fileFormat = fileFormat2;
						}
					}
				}
			}
		}
		// Mime type fallback used before the codec lookup and the AudioTrack constructor.
		if (mimeType == null) {
			mimeType = "audio/unknown";
		}


		Codec audioEncoding = Codec.fromFormatAndExtension(
				fileFormat,
				mimeType);
		// The sample rate defaults to SR_UNKNOWN's Hz when the column is missing; the bit depth
		// defaults to -2 passed to BitDepth.fromInteger.
		SampleRate sampleRate = SampleRate.fromLong(CursorUtils.getLongOrDefault(
				cursor, columnIndexes.samplingRateColumn, SampleRate.SR_UNKNOWN.getHz()));
		BitDepth bitDepth = BitDepth.fromInteger(CursorUtils.getIntegerOrDefault(
				cursor, columnIndexes.bitDepthColumn, -2));

		// File.length gives 0 for a file that does not exist, so a stale media store row still
		// yields sources with length 0.
		long length = file.length();

		Uri filesUri = Uri.fromFile(file);

		if (filesUri != null) {
			UriEntry me = new UriEntry(filesUri, true);
			AudioTrack ufs = createSourceFromUri(me, mimeType, length, fileFormat, audioEncoding, bitDepth, sampleRate);
			// The direct file source is marked as not supporting byte ranges.
			ufs.setRangeSupported(false);
			sources.add(ufs);
		} else {
			BaseApplication.assertFail();
		}


		Uri uri2 = buildMspUri("MEDIA", id, Media.DATA, data);
		if (uri2 != null) {
			UriEntry me = new UriEntry(uri2, false);
			AudioTrack source = createSourceFromUri(me, mimeType, length, fileFormat, audioEncoding, bitDepth, sampleRate);
			// The proxy source is the one marked as supporting byte ranges.
			source.setRangeSupported(true);
			source.setOffset(file.length());
			sources.add(source);
			BaseApplication.isDebugBuild();
		} else {
			BaseApplication.assertFail();
		}

		return sources;
	}

	private AudioTrack createSourceFromUri(
			@NonNull UriEntry entry,
			@NonNull String mimeType,
			long size,
			@NonNull FileFormat fileFormat,
			@NonNull Codec encoding,
			@NonNull BitDepth bitDepth,
			@NonNull SampleRate sampleRate) {
		// The size passed in is stored through setOffset, and the file format through
		// setContainerStatus.
		AudioTrack track = new AudioTrack(entry, mimeType);
		track.setOffset(size);

		track.setContainerStatus(fileFormat);
		track.setEncoding(encoding);
		track.setSampleRateInfo(sampleRate);
		track.setBitDepthInfo(bitDepth);
		return track;
	}


	@Nullable
	private Cursor queryTrackById(@NonNull MediaStoreProvider provider, long audioId) throws FindHdException {
		final Context context = provider.getContext();
		final ContentResolver resolver = context.getContentResolver();
		final String selectionAudio = Media._ID + "=?";

		Cursor cursor;
		try {
			cursor = resolver.query(AUDIO_URI, null,
					selectionAudio, new String[]{"" + audioId}, null, null);
		} catch (SecurityException e) {
			throw new FindHdException(e);
		}

		if (cursor == null) {
			return null;
		}

		return cursor;
	}


	public void fillInMissingMetadata2(
			@NonNull MediaStoreProvider from,
			@NonNull AudioEntryImpl track) throws FindHdException {
		// If the large art is already set, the flag is cleared without a query. An unparseable id,
		// a null cursor or an empty result returns early and leaves the flag set. Otherwise the
		// album id, 0 if missing, goes to fillMetadataFromAlbum. Once opened, the cursor is closed
		// on every path.
		Logger2.verbose(LOG_TAG, "fillInMissingMetadata(): track=" + track.getTitle());

		if (track.getArtLargeUri() != null) {
			Logger2.verbose(LOG_TAG, "fillInMissingMetadata: setting to false cos nothing is missing");
			track.setMissingMetadata(false);
			return;
		}

		LabeledLong id = LabeledLong.parse(track.getInternalId());
		if(id==null){
			return;
		}
		Cursor cursor = queryTrackById(from, id.getValue());
		if (cursor == null) {
			return;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		fillMetadataFromAlbum(from, track, CursorUtils.getLongOrDefault(cursor, cursor.getColumnIndex(Media.ALBUM_ID), 0L));
		cursor.close();
	}


	private void fillMetadataFromAlbum(
			@NonNull MediaStoreProvider from,
			@NonNull AudioEntryImpl track,
			long albumId) throws FindHdException {
		// An album id of 0 or less, such as the -1 default from the mappers, returns without
		// clearing the flag. A positive id clears the flag even when the album lookup returns
		// null.
		if (albumId <= 0) {
			return;
		}

		ContainerEntry container = from.albumProvider.getAlbumById(from, albumId);

		if (container != null) {
			track.setArtLargeUri(container.getArtLargeUri());
			track.setArtSmallUri(container.getArtSmallUri());
			track.setArtRemoteSmallUri(container.getArtRemoteSmallUri());

			track.setTitle2(container.getLabel());
		}

		Logger2.verbose(LOG_TAG, "fillInMissingMetadata: setting to false");
		track.setMissingMetadata(false);
	}


	@SuppressLint("DefaultLocale")
	@NonNull
	public static Uri toProxyUri(
			@NonNull Uri plainUri,
			@NonNull String strippedSourceTitle,
			@NonNull FileFormat fileFormat,
			boolean METHOD_1_PIPE) {

		String authority;
		if (METHOD_1_PIPE) {
			authority = MediaStoreProvider.baseUrlFor(plainUri);
		} else {
			authority = "localhost:" + MediaStoreProvider.localPort;
		}
		if (authority == null) {
			authority = "127.0.0.1:0";
		}

		String url64 = Strings.base64Encode(plainUri.toString());
		String title64 = Strings.base64Encode(strippedSourceTitle);
		// the extension of the uri's path, else the one of the file format
		String extension = FilenameUtils.getExtension(plainUri.getPath());
		if (Strings.isNullOrEmpty(extension)) {
			extension = fileFormat.getExtension();
		}

		// For example, a path ending "/music/a.flac" gives "msp/URI/<u>/<t>/file.flac". When
		// neither the path nor the format gives an extension, only the four segments remain.
		String pathSegment = extension == null || TextUtils.isEmpty(extension) ?
				String.format("%s/%s/%s/%s", "msp", "URI", url64, title64) :
				String.format("%s/%s/%s/%s/file.%s", "msp", "URI", url64, title64, extension);

		// appendEncodedPath adds the segment as it stands, without escaping it, so the base64 text
		// and slashes are kept as written.
		Uri.Builder uriBuilder = new Uri.Builder().scheme(MediaStoreProvider.scheme)
				.encodedAuthority(authority)
				.appendEncodedPath(pathSegment);

		return uriBuilder.build();
	}


}
