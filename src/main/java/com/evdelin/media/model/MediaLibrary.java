/*
 * Contract for a browsable media library with a root path, an on/off switch and named sections
 * looked up by code. Each Section supplies its own root and search MediaLibraryPath.
 */
package com.evdelin.media.model;

import com.evdelin.media.R;

import java.util.Set;

public interface MediaLibrary {

    /**
     * Android string resource ids for the standard container titles; as interface fields they are
     * implicitly public, static and final.
     */
    int titleMusic = R.string.media_library_container_title_music;
    int titleAlbums = R.string.media_library_container_title_albums_plural;
    int titleGenres = R.string.media_library_container_title_genres_plural;
    int titleArtists = R.string.media_library_container_title_artists_plural;
    int titlePlaylists = R.string.media_library_container_title_playlists_plural;
    int titleComposers = R.string.media_library_container_title_composers_plural;
    int titleSongs = R.string.media_library_container_title_songs_plural;

    interface Section {
        String getName();
        MediaLibraryPath getRootPath();
        MediaLibraryPath getSearchPath();
    }

    void setRootPath(String path);

    String getDefaultTitle();

    String getCurrentName();

    DeviceId getRootCollection();

    String getAuthority();

    String getRootName();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    Section findSection(String code);

    void registerSection(String code, Section section);

    Set<String> getKnownNames();
}
