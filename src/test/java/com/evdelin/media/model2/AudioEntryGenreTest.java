/*
 * Sets a genre on AudioEntryImpl by name and by code and reads the other side back. A name not in
 * the table gives 99999, and an entry with no genre gives an empty name. The test also checks that
 * Genre.topLevelGenres leaves out two genres.
 */
package com.evdelin.media.model2;

import com.evdelin.genre.Genre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A track's genre name and sort code come from the genre table, each from the other. */
@RunWith(RobolectricTestRunner.class)
public class AudioEntryGenreTest {

    @Test
    public void genreNameAndCodeFollowEachOther() {
        AudioEntryImpl rock = new AudioEntryImpl(ServiceId.of("UPNP", "s"), "1", "Song");
        rock.setMediaClass("Rock");
        assertEquals(Genre.codeForName("Rock"), rock.getSortKey());

        AudioEntryImpl coded = new AudioEntryImpl(ServiceId.of("UPNP", "s"), "2", "Song");
        // Code 2 reads back as "Adult Alternative" through the genre table.
        coded.setSortKey(2);
        assertEquals("Adult Alternative", coded.getMediaClass());

        AudioEntryImpl unknown = new AudioEntryImpl(ServiceId.of("UPNP", "s"), "3", "Song");
        unknown.setMediaClass("Polka Metal");
        // 99999 is the code given to a name the table does not know.
        assertEquals(99999, unknown.getSortKey());
        assertEquals("", new AudioEntryImpl(ServiceId.of("UPNP", "s"), "4", "Song").getMediaClass());

        for (Genre top : Genre.topLevelGenres()) {
            // The genre name is passed as the failure message, so a failing run shows which genre
            // was included.
            assertFalse(top.name(), top == Genre.ALTERNATIVE_BRITPOP || top == Genre.NOT_SPECIFIED);
        }
    }
}
