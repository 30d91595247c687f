/*
 * Container fragment for a single entry; create() builds it with the entry and a path made from
 * the entry's title, so the entry must be non-null.
 */
package com.evdelin.medialibraryui.container;

import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaLibraryPath;

public class ItemSection extends MediaLibraryContainerFragment {

    public static MediaLibraryContainerFragment create(ContainerEntry entry) {
        return putArguments(new ItemSection(), entry, new MediaLibraryPath(entry.getTitle()), false, null, false);
    }


}
