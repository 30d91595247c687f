/*
 * Maps a media node to a drawable resource through its numeric entity type code.
 */
package com.evdelin.medialibraryui.util;

import com.evdelin.medialibraryui.R;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;

/**
 * Stateless; its only member is a static method.
 */
public class IconResolver {

    // Picks the icon from the node's numeric type code.
    public static int iconFor(MediaNode subject) {
        // subject must be non-null. The value switched on comes from getEntityType().
        switch (subject.getEntityType()) {
            // Several codes share an icon; for example, 2 and 3 both give the album icon, and 9,
            // 10, 50 and 60 all give the subject icon.
            case 22:
                return R.drawable.ic_search_white_24dp;
            case 60:
                return R.drawable.ic_subject_black_vd_24dp;
            case 102:
                return R.drawable.ic_audiotrack_black_vd_24dp;
            case 2:
            case 3:
                return R.drawable.ic_album_black_vd_24dp;
            case 4:
                return R.drawable.ic_person_outline_black_vd_24dp;
            case 5:
                return R.drawable.ic_person_outline_black_vd_24dp;
            case 6:
            case 7:
                return R.drawable.ic_local_offer_black_vd_24dp;
            case 8:
                return R.drawable.ic_audiotrack_black_vd_24dp;
            case 9:
            case 10:
                return R.drawable.ic_subject_black_vd_24dp;
            case 13:
            case 14:
                return R.drawable.ic_event_black_vd_24dp;
            case 17:
                return R.drawable.ic_radio_black_radio_24dp;
            case 18:
            case 19:
                return R.drawable.ic_local_offer_black_vd_24dp;
            case 50:
                return R.drawable.ic_subject_black_vd_24dp;
            case 51:
                return R.drawable.ic_favorite_border_black_vd_24dp;
            case 52:
                return R.drawable.ic_history_black_vd_24dp;
            // For an unlisted code such as 99, a ContainerEntry gets the folder icon and any other
            // node gets the audio track icon.
            default:
                if (subject instanceof ContainerEntry) {
                    return R.drawable.ic_folder_open_black_vd_24dp;
                } else {
                    return R.drawable.ic_audiotrack_black_vd_24dp;
                }
        }
    }

}
