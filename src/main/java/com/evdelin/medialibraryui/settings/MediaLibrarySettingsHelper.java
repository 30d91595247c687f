/*
 * Turns stored media library preference strings into int mode constants and hands them to callers
 * through static getters. Each cached getter reads SharedPreferences only while its static field
 * holds UNSET, then maps the string by comparing it to entry-value resources. It keeps the result
 * until resetCachedSettings sets every cached field back to UNSET and bumps changeCount. The list
 * header and album header getters share the button-style and image-visibility readers and differ
 * only in the key resource passed in. Layout, grid-button and layout-type lookups are not cached
 * and read the preferences on every call.
 */
package com.evdelin.medialibraryui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdelin.medialibraryui.R;

public class MediaLibrarySettingsHelper {

    /**
     * Left uninitialised, so it is 0; every mode constant below starts at 1, so a cached 0 can
     * only mean not read yet.
     */
    public static int UNSET;

    /**
     * Constants within one group are distinct, but groups reuse the same numbers, so a value is
     * only meaningful next to the getter that returned it.
     */
    public static int PREFIX_NEVER = 1;
    public static int PREFIX_ALBUM_VIEW = 2;
    public static int PREFIX_ALWAYS = 3;

    public static int COMPOSER_CLASSICAL = 1;
    public static int COMPOSER_ALL = 2;
    public static int COMPOSER_NEVER = 3;

    public static int BUTTON_STYLE_AUTO = 1;
    public static int BUTTON_STYLE_HIDE = 2;
    public static int BUTTON_STYLE_TEXT = 3;
    public static int BUTTON_STYLE_ROUND_SMALL = 4;
    public static int BUTTON_STYLE_ROUND_LARGE = 5;

    public static int IMAGE_VISIBILITY_AUTO = 1;
    public static int IMAGE_VISIBILITY_HIDE = 2;
    public static int IMAGE_VISIBILITY_SMALL = 3;
    public static int IMAGE_VISIBILITY_MEDIUM = 4;
    public static int IMAGE_VISIBILITY_LARGE = 5;

    public static int DEFAULT_IMAGE_FIRST = 1;
    public static int DEFAULT_IMAGE_ICON = 2;

    public static int EXTRA_DETAILS_AUTO = 1;
    public static int EXTRA_DETAILS_SHOW = 2;
    public static int EXTRA_DETAILS_HIDE = 3;

    /**
     * Process-wide caches shared by all callers; each stays until resetCachedSettings clears it,
     * so a preference written elsewhere is not seen until then.
     */
    private static int cachedPrefixMode = UNSET;
    private static int cachedComposerMode = UNSET;
    private static int cachedButtonStyle = UNSET;
    private static int cachedImageVisibility = UNSET;
    private static int cachedDefaultImageSource = UNSET;
    private static int cachedAlbumButtonStyle = UNSET;
    private static int cachedAlbumImageVisibility = UNSET;
    private static int cachedExtraDetails = UNSET;
    /**
     * Starts at 0 and only ever increases, by one per resetCachedSettings call.
     */
    private static int changeCount = 0;

    /**
     * Example: for list 2, a stored album layout equal to the grid entry value returns true. List
     * 1 has no key and returns false without reading preferences. A missing stored value gives
     * null, which TextUtils.equals treats as unequal, so the result is false.
     */
    public static boolean isGridLayoutEnabled(Context context, int quickBrowserList) {
        String layoutPref = getLayoutKey(context, quickBrowserList);
        if (layoutPref == null) {
            // There is no layout setting for this list.
            return false;
        }

        String type = getLayoutPreference(context, quickBrowserList);

        // Enabled only when the setting matches the grid layout entry value.
        if (!TextUtils.equals(type, context.getString(R.string.pref_media_library_listview_layout_entry_value_grid))) {
            return false;
        }

        return true;
    }

    /**
     * Returns null both when the list has no layout key and when the key has no stored value, so
     * callers cannot tell those cases apart from the result alone.
     */
    public static String getLayoutPreference(Context context, int quickBrowserList) {
        String layoutPref = getLayoutKey(context, quickBrowserList);
        if (layoutPref == null) {
            return null;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String type = sp.getString(layoutPref, null);
        return type;
    }

    public static String getListLayoutValue(Context context) {
        return context.getString(R.string.pref_media_library_listview_layout_entry_value_list);
    }

    /**
     * Any list number other than 2 maps to null, which the layout methods treat as no layout
     * setting.
     */
    public static String getLayoutKey(Context context, int quickBrowserList) {
        String layoutPref = null;
        // Only list 2 (albums) has a layout setting.
        if (quickBrowserList == 2) {
            layoutPref = context.getString(R.string.pref_media_library_listview_album_layout_key);
        }
        return layoutPref;
    }

    public static boolean getShowGridButtons(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = getShowGridButtonsKey(context);
        // Defaults to false when the preference has never been stored.
        boolean showButtons = sp.getBoolean(key, false);
        return showButtons;
    }

    public static String getShowGridButtonsKey(Context context) {
        return context.getString(R.string.pref_media_library_listview_show_grid_buttons_key);
    }

    public static String getLayoutType(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_media_library_layout_type_key);
        String defaultValue = context.getString(R.string.pref_media_library_layout_type_entry_value_server_tabs);
        // With nothing stored this returns the same string as getServerTabsValue, so comparing
        // against that value detects the default layout.
        String type = sp.getString(key, defaultValue);
        return type;
    }

    public static String getServerTabsValue(Context context) {
        return context.getString(R.string.pref_media_library_layout_type_entry_value_server_tabs);
    }

    /**
     * Calls every getter, so it also fills any empty caches as a side effect; the album grid flag
     * is checked for list 2, the only list with a layout key.
     */
    public static String getDebugSummary(AppCompatActivity activity) {
        // The ten placeholders line up in order with the ten arguments: the two %b slots take the
        // booleans, and the %s slots take strings and the int modes, which print as their numeric
        // constants.
        String format = "Media Server UI Settings\n"
                + "LayoutType=%s, ListViewGridLayout(ALBUM)=%b\n"
                + "ListViewGridLayoutShowButtons=%b, PrefixTitleWithTrackNum=%s\n"
                + "ListHeaderImageVisibility=%s, ListHeaderButtonStyle=%s\n"
                + "ListHeaderDefaultImageSource=%s, AlbumHeaderImageVisibility=%s\n"
                + "AlbumHeaderButtonStyle=%s, AlbumHeaderExtraDetails=%s\n";
        String summary = String.format(format,
                getLayoutType(activity),
                isGridLayoutEnabled(activity, 2),
                getShowGridButtons(activity),
                getPrefixTitleWithTrackNum(activity),
                getListHeaderImageVisibility(activity), getListHeaderButtonStyle(activity),
                getListHeaderDefaultImageSource(activity),
                getAlbumHeaderImageVisibility(activity),
                getAlbumHeaderButtonStyle(activity),
                getAlbumHeaderExtraDetails(activity));
        return summary;
    }

    /**
     * Lazy cache: the first call after startup or a reset reads the preference, and later calls
     * return the stored constant without touching SharedPreferences.
     */
    public static int getPrefixTitleWithTrackNum(Context context) {
        if (cachedPrefixMode == UNSET) {
            cachedPrefixMode = readPrefixTitleWithTrackNum(context);
        }
        return cachedPrefixMode;
    }

    // Read from Preferences and interpret settings.
    private static int readPrefixTitleWithTrackNum(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.pref_media_libraryui_listitem_prefix_title_with_tracknum_key);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        // The Never entry value is shared with readShowComposer; a value matching none of the
        // three checks falls to PREFIX_NEVER below.
        if (value.equals(context.getString(R.string.pref_entryvalue_common__never))) {
            return PREFIX_NEVER;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_listitem_prefix_title_with_tracknum_value__albumview))) {
            return PREFIX_ALBUM_VIEW;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__always))) {
            return PREFIX_ALWAYS;
        }

        // Default is 'Never'.
        return PREFIX_NEVER;
    }

    /**
     * Same lazy caching as getPrefixTitleWithTrackNum, backed by cachedComposerMode.
     */
    public static int getShowComposer(Context context) {
        if (cachedComposerMode == UNSET) {
            cachedComposerMode = readShowComposer(context);
        }
        return cachedComposerMode;
    }

    // Read from Preferences and interpret settings.
    private static int readShowComposer(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.pref_media_libraryui_list_showcomposer_key);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        // Unmatched or absent values give COMPOSER_CLASSICAL, so turning composers off requires
        // the stored Never entry value exactly.
        if (value.equals(context.getString(R.string.pref_media_libraryui_list_showcomposer_entryvalue__classicalgenres))) {
            return COMPOSER_CLASSICAL;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_list_showcomposer_entryvalue__allgenres))) {
            return COMPOSER_ALL;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__never))) {
            return COMPOSER_NEVER;
        }

        // Default is 'Classical Genres'.
        return COMPOSER_CLASSICAL;
    }

    /**
     * The list header and album header styles share readButtonStyle but cache separately, so one
     * can be set to Hide while the other stays Auto.
     */
    public static int getListHeaderButtonStyle(Context context) {
        if (cachedButtonStyle == UNSET) {
            cachedButtonStyle = readButtonStyle(context, R.string.pref_media_libraryui_listheader_buttonstyle_key);
        }
        return cachedButtonStyle;
    }

    private static int readButtonStyle(Context context, int buttonKeyId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(buttonKeyId);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        // Checks run in order and stop at the first equal string; the Auto and Hide strings are
        // the common entry values also used by the image-visibility and extra-details readers.
        if (value.equals(context.getString(R.string.pref_entryvalue_common__auto))) {
            return BUTTON_STYLE_AUTO;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return BUTTON_STYLE_HIDE;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_listheader_buttonstyle_entryvalue__text_buttons))) {
            return BUTTON_STYLE_TEXT;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_listheader_buttonstyle_entryvalue__round_buttons_small))) {
            return BUTTON_STYLE_ROUND_SMALL;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_listheader_buttonstyle_entryvalue__round_buttons_large))) {
            return BUTTON_STYLE_ROUND_LARGE;
        }

        // Default is 'Auto'.
        return BUTTON_STYLE_AUTO;
    }

    public static int getListHeaderImageVisibility(Context context) {
        if (cachedImageVisibility == UNSET) {
            cachedImageVisibility = readImageVisibility(context, R.string.pref_media_libraryui_listheader_image_visibility_key);
        }
        return cachedImageVisibility;
    }

    /**
     * Maps Auto, Hide, Small, Medium and Large to 1 through 5; for example, a stored Medium entry
     * value returns IMAGE_VISIBILITY_MEDIUM, which is 4.
     */
    private static int readImageVisibility(Context context, int imageKeyId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(imageKeyId);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        if (value.equals(context.getString(R.string.pref_entryvalue_common__auto))) {
            return IMAGE_VISIBILITY_AUTO;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return IMAGE_VISIBILITY_HIDE;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__small))) {
            return IMAGE_VISIBILITY_SMALL;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__medium))) {
            return IMAGE_VISIBILITY_MEDIUM;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__large))) {
            return IMAGE_VISIBILITY_LARGE;
        }

        // Default is 'Auto'.
        return IMAGE_VISIBILITY_AUTO;
    }

    /**
     * Cached in cachedDefaultImageSource; only the list header has this setting.
     */
    public static int getListHeaderDefaultImageSource(Context context) {
        if (cachedDefaultImageSource == UNSET) {
            cachedDefaultImageSource = readDefaultImageSource(context);
        }
        return cachedDefaultImageSource;
    }

    // Read from Preferences and interpret settings.
    private static int readDefaultImageSource(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(R.string.pref_media_libraryui_listheader_default_image_source_key);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        // Only the First entry value selects DEFAULT_IMAGE_FIRST; the Icon entry and any unmatched
        // value both return DEFAULT_IMAGE_ICON.
        if (value.equals(context.getString(R.string.pref_media_libraryui_listheader_default_image_source_entryvalue__first))) {
            return DEFAULT_IMAGE_FIRST;
        } else if (value.equals(context.getString(R.string.pref_media_libraryui_listheader_default_image_source_entryvalue__icon))) {
            return DEFAULT_IMAGE_ICON;
        }

        // Default is 'Default Icon'.
        return DEFAULT_IMAGE_ICON;
    }

    /**
     * Album header counterparts of the list header getters: same readers, different key resources,
     * separate cache fields.
     */
    public static int getAlbumHeaderButtonStyle(Context context) {
        if (cachedAlbumButtonStyle == UNSET) {
            cachedAlbumButtonStyle = readButtonStyle(context, R.string.pref_media_libraryui_albumheader_buttonstyle_key);
        }
        return cachedAlbumButtonStyle;
    }

    public static int getAlbumHeaderImageVisibility(Context context) {
        if (cachedAlbumImageVisibility == UNSET) {
            cachedAlbumImageVisibility = readImageVisibility(context, R.string.pref_media_libraryui_albumheader_image_visibility_key);
        }
        return cachedAlbumImageVisibility;
    }

    /**
     * Only the album header has an extra-details setting; readExtraDetails maps Auto, Show and
     * Hide to 1, 2 and 3.
     */
    public static int getAlbumHeaderExtraDetails(Context context) {
        if (cachedExtraDetails == UNSET) {
            cachedExtraDetails = readExtraDetails(context, R.string.pref_media_libraryui_albumheader_extradetails_showhide_key);
        }
        return cachedExtraDetails;
    }

    private static int readExtraDetails(Context context, int extraDetailsId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String key = context.getString(extraDetailsId);
        String defaultValue = "";
        String value = sp.getString(key, defaultValue);

        if (value.equals(context.getString(R.string.pref_entryvalue_common__auto))) {
            return EXTRA_DETAILS_AUTO;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__show))) {
            return EXTRA_DETAILS_SHOW;
        } else if (value.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return EXTRA_DETAILS_HIDE;
        }

        // Default is 'Auto'.
        return EXTRA_DETAILS_AUTO;
    }

    /**
     * Clears every cached mode at once, whichever preference changed, and the next getter call
     * rereads its preference. The settings fragment calls this with the preference key when a
     * value is applied without persisting.
     */
    public static void resetCachedSettings(String reason) {
        cachedPrefixMode = UNSET;
        cachedComposerMode = UNSET;
        cachedButtonStyle = UNSET;
        cachedImageVisibility = UNSET;
        cachedDefaultImageSource = UNSET;
        cachedAlbumButtonStyle = UNSET;
        cachedAlbumImageVisibility = UNSET;
        cachedExtraDetails = UNSET;
        // Counts resets, not distinct changes, so several edits in a row each add one.
        changeCount++;
    }

    /**
     * A caller holding an earlier count can compare it with this to learn whether caches were
     * reset since.
     */
    public static int getChangeCount() {
        return changeCount;
    }
}
