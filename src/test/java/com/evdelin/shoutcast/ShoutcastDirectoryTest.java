/*
 * Browses the Shoutcast provider the way the browse screen does, through RadioStations.browse,
 * against a RadioDirectoryStandIn that serves RadioStations.STATIONS. Each test starts from the
 * container that clearAllCaches() returns, which is treated as the root, and walks into child
 * containers by their position. The asserted list orders therefore also fix the menu layout.
 * Filters are PreferenceStore objects keyed by each container's unique id and filled with
 * key/value pairs before the browse.
 */
package com.evdelin.shoutcast;

import android.content.Context;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SectionMarker;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.Album;
import com.evdelin.sources.RadioStations;
import com.evdelin.standin.RadioDirectoryStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.evdelin.sources.RadioStations.titles;
import static org.junit.Assert.assertEquals;

/**
 * The Shoutcast directory browsed as the browse screen does, against the directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastDirectoryTest {
    private Context context;
    /**
     * Started fresh before each test and stopped after it; start() also replaces ApiHttpClient's
     * client and the default ProxySelector.
     */
    private RadioDirectoryStandIn standIn;
    private ShoutcastProvider shoutcast;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = RadioStations.start();
        // Must come after RadioStations.start(), which clears RendererManager's renderers; a
        // lookup made before that clear would hold a provider from before it.
        shoutcast = (ShoutcastProvider) RendererManager.getRendererByDescriptor(ShoutcastProvider.SHOUTCAST_SOURCE);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private List<MediaNode> browse(MediaNode container, PreferenceStore filter) {
        BrowseSource.QueryOptions options = new BrowseSource.QueryOptions();
        options.filter = filter;
        // a changed filter reloads the list, as the filter row asks for
        options.forceRefresh = true;
        return RadioStations.browse(context, (ContainerEntry) container, options);
    }

    /**
     * Sets alternating keys and values on the store, so filter(top, "0", "audio/mpeg", "1", "192")
     * sets key "0" and key "1". An odd number of arguments makes the last key read past the array
     * and throw.
     */
    private PreferenceStore filter(MediaNode container, String... keysAndValues) {
        PreferenceStore store = new PreferenceStore(context, container.getUniqueId(), shoutcast.getInfo((ContainerEntry) container));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            store.setValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        return store;
    }

    @Test
    public void topStationsGenresAndSubGenres() {
        // A null filter leaves QueryOptions.filter unset for the root list.
        List<MediaNode> root = browse(shoutcast.clearAllCaches(), null);
        assertEquals(List.of("Top Stations", "Genres", "Search"), titles(root));

        // A filter with no values set lists all four stations, in the order they appear in
        // STATIONS.
        List<MediaNode> top = browse(root.get(0), filter(root.get(0)));
        assertEquals(List.of("Harbour Jazz", "Indie Garage", "Classic Stones", "Night Jazz Lounge"), titles(top));
        AudioEntry jazz = (AudioEntry) top.get(0);
        // The label combines station 101's encoding, bitrate and genre: mp3, 128 and Jazz.
        assertEquals("MP3 128kbps Jazz", jazz.getLabel());
        Track tuneIn = jazz.getResources().get(0);
        // The resource is the directory's tune-in playlist for id 101, not the station's own url,
        // and its bitrate of 128 comes back in bits per second: 128 × 1000 = 128000.
        assertEquals("http://yp.shoutcast.com/tunein.m3u?id=101", tuneIn.getUriEntry().getUri().toString());
        assertEquals(128000, tuneIn.getBitrate());

        List<MediaNode> genres = browse(root.get(1), null);
        // Genres are the first part of each genre string, so 'Rock/Indie' and 'Rock/Classic Rock'
        // both fall under Rock, and Jazz and Rock each appear once.
        assertEquals(List.of("Jazz", "Rock"), titles(genres));
        List<MediaNode> rock = browse(genres.get(1), null);
        // [ALL] comes before the sub-genres. [ALL] holds both Rock stations, and Classic Rock
        // holds only station 103.
        assertEquals(List.of("[ALL]", "Indie", "Classic Rock"), titles(rock));
        assertEquals(List.of("Indie Garage", "Classic Stones"), titles(browse(rock.get(0), filter(rock.get(0)))));
        assertEquals(List.of("Classic Stones"), titles(browse(rock.get(2), filter(rock.get(2)))));
    }

    @Test
    public void mediaTypeAndBitrateFiltersAndKeywordSearch() {
        List<MediaNode> root = browse(shoutcast.clearAllCaches(), null);
        MediaNode top = root.get(0);
        // audio/aacp keeps 102 and 104. audio/mpeg with bitrate 192 drops 101, which has 128, and
        // keeps 103.
        assertEquals(List.of("Indie Garage", "Night Jazz Lounge"), titles(browse(top, filter(top, "0", "audio/aacp"))));
        assertEquals(List.of("Classic Stones"), titles(browse(top, filter(top, "0", "audio/mpeg", "1", "192"))));

        MediaNode search = root.get(2);
        // The lower-case word "jazz" still finds both Jazz stations, 101 and 104.
        assertEquals(List.of("Harbour Jazz", "Night Jazz Lounge"), titles(browse(search, filter(search, "bsfo0", "jazz"))));
        List<MediaNode> none = browse(search, filter(search, "bsfo0", "polka"));
        // With no match the list is not empty: it holds one Album entry whose label is the message
        // and whose marker type is SUBFOOTER.
        assertEquals(List.of("No matching stations"), titles(none));
        assertEquals(SectionMarker.MarkerType.SUBFOOTER, ((Album) none.get(0)).getMarkerType());
    }
}
