/*
 * Sets up the radio tests: start clears RendererManager's renderers, builds a
 * RadioDirectoryStandIn from a JSON station array and routes ApiHttpClient.client and the JVM's
 * default ProxySelector to it. browse runs a MediaLoader to completion on the calling thread and
 * fails the test on any error. titles then reduces the entries to the strings the list shows. The
 * caller owns the returned object and stops it after the test.
 */
package com.evdelin.sources;

import android.content.Context;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.ApiHttpClient;
import com.evdelin.browse.BrowseSource;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.MediaLoader;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.Album;
import com.evdelin.standin.RadioDirectoryStandIn;

import org.json.JSONArray;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The radio tests' set-up: the RendererManager's sources made afresh, and the directory stand-in,
 * reached through ApiHttpClient's client (its tune-in playlist through java.net's proxy), serving four
 * stations.
 */
public class RadioStations {
    /**
     * Written in org.json's lenient syntax, with single quotes and unquoted keys, which new
     * JSONArray accepts. Only station 101 carries artist, title, logo and description, and the two
     * 'Rock/...' genres give Rock its sub-genres.
     */
    public static final String STATIONS = "["
            + "{id:'101', name:'Harbour Jazz', genre:'Jazz', mediaType:'audio/mpeg', bitrate:128, city:'Oslo',"
            + " artist:'Ann Lee', title:'Blue Tide', url:'http://radio.test/jazz.mp3', encoding:'mp3',"
            + " logo:'http://radio.test/jazz.png', description:'Jazz by the sea'},"
            + "{id:'102', name:'Indie Garage', genre:'Rock/Indie', mediaType:'audio/aacp', bitrate:64, city:'Leeds',"
            + " url:'http://radio.test/indie.aac', encoding:'aac'},"
            + "{id:'103', name:'Classic Stones', genre:'Rock/Classic Rock', mediaType:'audio/mpeg', bitrate:192,"
            + " city:'Austin', url:'http://radio.test/classic.mp3', encoding:'mp3'},"
            + "{id:'104', name:'Night Jazz Lounge', genre:'Jazz', mediaType:'audio/aacp', bitrate:64, city:'Paris',"
            + " url:'http://radio.test/lounge.aac', encoding:'aac'}]";

    public static RadioDirectoryStandIn start() throws Exception {
        return start(STATIONS);
    }

    /**
     * A malformed string makes JSONArray throw after the renderers have been cleared but before
     * the client or the proxy is swapped.
     */
    public static RadioDirectoryStandIn start(String stations) throws Exception {
        RendererManager.clearRenderers();
        RadioDirectoryStandIn standIn = new RadioDirectoryStandIn(new JSONArray(stations));
        ApiHttpClient.client = standIn.client();
        // This sets the default for the whole JVM, so every java.net connection that consults the
        // default selector is affected, not only this test's connections.
        ProxySelector.setDefault(standIn.proxySelector());
        return standIn;
    }

    /** Loads a container the way the browse screen does, and gives its entries. */
    public static List<MediaNode> browse(Context context, ContainerEntry container, BrowseSource.QueryOptions options) {
        // loadInBackground is called directly, so the cursor is complete when it returns.
        EntryCursorBase cursor = new MediaLoader(context, container, options, true).loadInBackground();
        // A non-null extra or a non-zero error code fails the test here, so an error result can't
        // pass as an empty list.
        assertEquals(null, cursor.getExtra());
        assertEquals(0, cursor.getErrorCode());
        return cursor.getAllLoadedEntities2();
    }

    /** The titles of browsed entries, as the list shows them. */
    public static List<String> titles(List<MediaNode> nodes) {
        List<String> titles = new ArrayList<>();
        for (MediaNode node : nodes) {
            // Album entries, such as the 'No matching stations' footer, show getLabel2() instead
            // of getTitle().
            titles.add(node instanceof Album ? ((Album) node).getLabel2() : node.getTitle());
        }
        return titles;
    }
}
