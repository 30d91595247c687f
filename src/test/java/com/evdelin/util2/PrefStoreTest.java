/*
 * Checks two things under Robolectric. First, PrefStore keeps string values per tag:
 * "Player"/"volume" gives back "7", while "Radio"/"volume" falls back to its default. Second,
 * ResourceIds.StringIds resolve to the app's own resources: app_name reads "Raydio", and
 * zmp_songs_added_to_queue equals the id in com.evdelin.app.radio.R.
 */
package com.evdelin.util2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evdelin.queue.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

    @Test
    public void storesTaggedValuesInTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        PrefStore.putString3(context, "Player", "volume", "7");
        assertEquals("7", PrefStore.getString3(context, "Player", "volume", null));
        assertEquals("fallback", PrefStore.getString3(context, "Radio", "volume", "fallback"));
    }

    @Test
    public void stringIdsResolveToTheAppsResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Raydio", context.getString(ResourceIds.StringIds.app_name));
        assertEquals(com.evdelin.app.radio.R.string.zmp_songs_added_to_queue, ResourceIds.StringIds.zmp_songs_added_to_queue);
    }
}
