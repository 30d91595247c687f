package com.evdelin.medialibraryui.util;

import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.medialibraryui.MediaLibraryUiResources;

public class IconResolver {

    // Picks the icon from the node's numeric type code.
    public static int iconFor(MediaNode subject) {
        // subject must be non-null. The value switched on comes from getItemCount().
        switch (subject.getItemCount()) {
            case 22:
                return MediaLibraryUiResources.Drawable.ic_search_white_24dp;
            case 60:
                return MediaLibraryUiResources.Drawable.ic_subject_black_vd_24dp;
            case 102:
                return MediaLibraryUiResources.Drawable.ic_audiotrack_black_vd_24dp;
            case 2:
            case 3:
                return MediaLibraryUiResources.Drawable.ic_album_black_vd_24dp;
            case 4:
                return MediaLibraryUiResources.Drawable.ic_person_outline_black_vd_24dp;
            case 5:
                return MediaLibraryUiResources.Drawable.ic_person_outline_black_vd_24dp;
            case 6:
            case 7:
                return MediaLibraryUiResources.Drawable.ic_local_offer_black_vd_24dp;
            case 8:
                return MediaLibraryUiResources.Drawable.ic_audiotrack_black_vd_24dp;
            case 9:
            case 10:
                return MediaLibraryUiResources.Drawable.ic_subject_black_vd_24dp;
            case 13:
            case 14:
                return MediaLibraryUiResources.Drawable.ic_event_black_vd_24dp;
            case 17:
                return MediaLibraryUiResources.Drawable.ic_radio_black_radio_24dp;
            case 18:
            case 19:
                return MediaLibraryUiResources.Drawable.ic_local_offer_black_vd_24dp;
            case 50:
                return MediaLibraryUiResources.Drawable.ic_subject_black_vd_24dp;
            case 51:
                return MediaLibraryUiResources.Drawable.ic_favorite_border_black_vd_24dp;
            case 52:
                return MediaLibraryUiResources.Drawable.ic_history_black_vd_24dp;
            // The fallback depends on the object's class. A ContainerEntry gets the folder icon
            // and every other node the audiotrack icon, so adding a case here overrides that split
            // for the value.
            default:
                if (subject instanceof ContainerEntry) {
                    return MediaLibraryUiResources.Drawable.ic_folder_open_black_vd_24dp;
                } else {
                    return MediaLibraryUiResources.Drawable.ic_audiotrack_black_vd_24dp;
                }
        }
    }

}
