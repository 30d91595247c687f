/*
 * Declares the classification checks for search input. The first group tests a single token
 * against one category, and the second tests a whole clause for the kind of query it expresses.
 */
package com.evdelin.upnp.util;

public interface SearchTermMatcher {
    boolean isMusic(String token);
    boolean isAlbum(String token);
    boolean isGenre(String token);
    boolean isArtist(String token);
    boolean isPlaylist(String token);
    boolean isSong(String token);
    boolean isComposer(String token);

    boolean isAlbumQuery(String clause);
    boolean isGenreQuery(String clause);
    boolean isArtistQuery(String clause);
    boolean isPlaylistQuery(String clause);
    boolean isAnyTrack(String clause);
    boolean isComposerQuery(String clause);
}
