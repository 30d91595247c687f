/*
 * Classifies search tokens and clauses into music categories using fixed English, German and
 * Polish word lists. Token checks such as isAlbum or isArtist need an exact match against a list
 * entry or one of the derived forms built by matchesWord. Clause checks use plain substring tests
 * on fixed English keywords. All comparisons are case-sensitive, so only lowercase input can match
 * the lowercase lists.
 */
package com.evdelin.upnp.util;

public class LocalizedSearchMatcher implements SearchTermMatcher {
    /**
     * Consulted through matchesAny; each entry also accepts the derived forms that matchesWord
     * builds from it.
     */
    private String[] albumWords = {"album", "alben", "albumy"};
    private String[] artistWords = {"artist", "interpreter", "interpreten", "wykonawcy", "wykonawca", "interpretenindex"};
    private String[] genreWords = {"genre", "gatunek"};
    private String[] songWords = {"song", "track", "title", "item", "titel", "wszystkieutworymuzyczne", "musiktitel"};
    private String[] playlistWords = {"playlist", "wiedergabeliste", "wiedergabelisten", "listyodtwarzaniamuzyki"};

    @Override
    public boolean isMusic(String token) {
        // matches() requires the whole token to equal one of the alternatives, so "music" passes
        // but "musicvideo" does not.
        if (token.matches("(music|musik|m\u00fasica|musica|musique|muziek|musiikki|musikk|muzkya)")) {
            return true;
        }

        if (token.matches("(audio|lyd)")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isAlbum(String token) {
        return matchesAny(token, this.albumWords);
    }

    @Override
    public boolean isGenre(String token) {
        return matchesAny(token, this.genreWords);
    }

    @Override
    public boolean isArtist(String token) {
        return matchesAny(token, this.artistWords);
    }

    @Override
    public boolean isPlaylist(String token) {
        return matchesAny(token, this.playlistWords);
    }

    @Override
    public boolean isSong(String token) {
        return matchesAny(token, this.songWords);
    }

    @Override
    public boolean isComposer(String token) {
        return containsText(token, "composer");
    }

    @Override
    public boolean isAlbumQuery(String clause) {
        // A clause containing albumartists is rejected before the general album test, even though
        // it also contains "album".
        if (containsText(clause, "albumartists")) {
            return false;
        }

        return containsText(clause, "album");
    }

    @Override
    public boolean isGenreQuery(String clause) {
        // Uses the same exclusion pattern as isAlbumQuery: genreartists is ruled out before the
        // plain genre substring test.
        if (containsText(clause, "genreartists")) {
            return false;
        }

        return containsText(clause, "genre");
    }

    @Override
    public boolean isArtistQuery(String clause) {
        return containsText(clause, "artist");
    }

    @Override
    public boolean isPlaylistQuery(String clause) {
        return containsText(clause, "playlist");
    }

    @Override
    public boolean isAnyTrack(String clause) {
        // allmusic is tested directly. The remaining keywords are substrings, so "subtitle" counts
        // as a track clause because it contains "title".
        if (clause.contains("allmusic")) return true;
        if (containsText(clause, "song")) return true;
        if (containsText(clause, "track")) return true;
        if (containsText(clause, "title")) return true;
        if (containsText(clause, "item")) return true;
        return false;
    }

    @Override
    public boolean isComposerQuery(String clause) {
        return containsText(clause, "composer");
    }

    private boolean containsText(String clause, String text) {
        return clause.contains(text);
    }

    private boolean matchesAny(String token, String[] tokensToMatch) {
        for (String tokenToMatch : tokensToMatch) {
            if (matchesWord(token, tokenToMatch)) {
                return true;
            }
        }
        return false;
    }

    // Accepts the word itself, its plural, "all" + plural and "alle" + word
    private boolean matchesWord(String clause, String word) {
        if (clause.equals(word)) {
            return true;
        }

        // The plural is formed only by appending "s". For "album" the accepted forms are "album",
        // "albums", "allalbums" and "allealbum".
        String wordPlural = word + "s";
        if (clause.equals(wordPlural)) {
            return true;
        }

        if (clause.equals("all" + wordPlural)) {
            return true;
        }

        if (clause.equals("alle" + word)) {
            return true;
        }

        return false;
    }
}
