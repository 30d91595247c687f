/*
 * Saves one UPnP server with a single folder section through MediaLibraryStore, selects it and
 * reads it back field by field, then removes it. The removal must raise the store's update ID and
 * move the selection off the removed server. Only the store's static calls with the application
 * context are used, so the round trip goes through whatever storage MediaLibraryStore keeps.
 */
package com.evdelin.browse;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsDevicesWithTheirFoldersAndTheSelection() {
        DeviceId server = ServiceId.of("UPNP", "uuid:1234");
        Provider device = new Provider(server, "Living room", "NAS");
        device.setEnabled(true);
        // The root path keeps its escape as "a%20b" while the search path holds "a b"; the
        // assertions below check both come back unchanged.
        device.registerSection("f1", new Provider.Entry("Jazz",
                MediaLibraryPath.fromFullPath("0/12/a%20b"), MediaLibraryPath.fromFullPath("Root/Music/a b")));
        MediaLibraryStore.saveDevice(context, device);
        MediaLibraryStore.setSelectedDevice(context, server);
        // Read after the save and the selection, so the later comparison shows that the removal by
        // itself raised the ID.
        long updateId = MediaLibraryStore.getUpdateId(context);

        MediaLibrary saved = MediaLibraryStore.getDevice(context, server);
        assertEquals("Living room", saved.getDefaultTitle());
        assertEquals("NAS", saved.getAuthority());
        assertTrue(saved.isEnabled());
        MediaLibrary.Section section = saved.findSection("f1");
        assertEquals("Jazz", section.getName());
        assertEquals("0/12/a%20b", section.getRootPath().getFullPath());
        assertEquals("a b", section.getSearchPath().getName());
        assertEquals(server, MediaLibraryStore.getSelectedDevice(context));

        // A removed server is no longer selected: the selection falls back to the radio source
        MediaLibraryStore.removeDevice(context, server);
        assertTrue(MediaLibraryStore.getUpdateId(context) > updateId);
        // The selection must fall back to the device ID whose string form is "ZTR:1".
        assertEquals("ZTR:1", MediaLibraryStore.getSelectedDevice(context).toString());
    }
}
