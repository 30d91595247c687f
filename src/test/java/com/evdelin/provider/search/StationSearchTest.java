package com.evdelin.provider.search;

import android.content.Context;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.genre.Genre;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.FormatDetector;
import com.evdelin.sources.RadioDirectorySource;
import com.evdelin.sources.RadioStations;
import com.evdelin.standin.RadioDirectoryStandIn;
import com.evdelin.util2.Holders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.evdelin.sources.RadioStations.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The radio-directory root and the station-search directory, browsed as the browse screen does,
 * against the directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {
    private Context context;
    private RadioDirectoryStandIn standIn;
    private List<MediaNode> directories;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        standIn = RadioStations.start();
        // The root is built from the radio source's own id and display name, so browsing it
        // reaches the same source the app uses.
        BrowseSource radios = RendererManager.getRendererByDescriptor(RadioDirectorySource.radiosSource);
        directories = browse(new ContainerEntryImpl(radios.getSource(), radios.getDisplayName(), 1, "Media Server"));
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Takes a container and flat key-value pairs for its filter.
     */
    private List<MediaNode> browse(MediaNode container, String... keysAndValues) {
        BrowseSource.QueryOptions options = new BrowseSource.QueryOptions();
        BrowseSource source = RendererManager.getRendererByDescriptor(container.getDeviceId());
        // A filter is made only when the source has info for the container; pairs passed for a
        // container without info end on the null filter.
        if (source.getInfo((ContainerEntry) container) != null) {
            options.filter = new PreferenceStore(context, container.getUniqueId(), source.getInfo((ContainerEntry) container));
        }
        // Pairs are read two at a time, so an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.filter.setValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        options.forceRefresh = true;
        return RadioStations.browse(context, (ContainerEntry) container, options);
    }

    @Test
    public void radioDirectoryRootLeadsToBothDirectories() {
        assertEquals(List.of("Shoutcast Radio", "OnRad.io"), titles(directories));
        assertEquals(List.of("Top Stations", "Genres", "Search"), titles(browse(directories.get(0))));
        List<MediaNode> menu = browse(directories.get(1));
        assertEquals(List.of("By Station Name", "By City", "By Artist", "By Song Title", "Genres"), titles(menu));
        List<MediaNode> genres = browse(menu.get(4));
        // The genre list has 21 entries, and the eleventh, at index 10, is "Electronic / Dance".
        assertEquals(21, genres.size());
        assertEquals("Electronic / Dance", genres.get(10).getTitle());
    }

    @Test
    public void searchesByNameCityArtistAndGenre() {
        List<MediaNode> menu = browse(directories.get(1));
        List<MediaNode> byName = browse(menu.get(0), "bsfo0", "jazz");
        assertEquals(List.of("Harbour Jazz", "Night Jazz Lounge"), titles(byName));
        AudioEntry jazz = (AudioEntry) byName.get(0);
        assertEquals("Jazz", jazz.getLabel());
        // The station key holds its artists joined with a comma and a space.
        assertEquals("Ann Lee, Blue Tide", jazz.getKey());
        // At this level the resource holds the directory's lookup address for station 101, not the
        // stream URL that fetchStreamUrl returns in the last test.
        assertEquals("http://api.dar.fm/uberstationurl.php?station_id=101",
                jazz.getResources().get(0).getUriEntry().getUri().toString());

        assertEquals(List.of("Indie Garage"), titles(browse(menu.get(1), "bsfo0", "leeds")));
        assertEquals(List.of("Harbour Jazz"), titles(browse(menu.get(2), "bsfo0", "ann lee")));
        // A search with no hits gives one placeholder node titled "No matching stations", not an
        // empty list.
        assertEquals(List.of("No matching stations"), titles(browse(menu.get(3), "bsfo0", "polka")));

        MediaNode rock = null;
        // The genre is found by its name; if none matches, rock stays null and the browse below
        // fails.
        for (MediaNode genre : browse(menu.get(4))) {
            if (genre.getTitle().equals(Genre.ROCK.getName())) {
                rock = genre;
            }
        }
        assertEquals(List.of("Indie Garage", "Classic Stones"), titles(browse(rock)));
    }

    @Test
    public void stationDetailsAndStreamUrl() {
        List<MediaNode> menu = browse(directories.get(1));
        AudioEntryImpl jazz = (AudioEntryImpl) browse(menu.get(0), "bsfo0", "harbour").get(0);

        // detachItem fills in the station details, the small art and display name checked next.
        RendererManager.getRendererByDescriptor(jazz.getDeviceId()).detachItem(jazz);
        assertEquals("http://radio.test/jazz.png", jazz.getArtSmallUri().getUri().toString());
        assertEquals("Jazz by the sea", jazz.getDisplayName());

        Holders.Holder<Track> stream = new Holders.Holder<>();
        // A null return means success; the stream track comes back through the holder, with MP3 as
        // its container format and audio/mpeg as its MIME type.
        assertNull(DarFmStationSearch.fetchStreamUrl(jazz, stream));
        assertEquals("http://radio.test/jazz.mp3", stream.getValue().getUriEntry().getUri().toString());
        assertEquals(FormatDetector.FileFormat.MP3, stream.getValue().getContainerStatus());
        assertEquals("audio/mpeg", stream.getValue().getMimeType());
    }
}
