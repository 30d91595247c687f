/*
 * Hosts a media-library browser inside a parent fragment, which forwards its lifecycle, menu and
 * activity-result callbacks to it. The browser shows one of four panels: tabs over a view pager, a
 * stack of browse fragments, a message with an optional button, or a progress spinner. In the
 * server-tabs layout a loader fetches the root container's children, and each child container
 * becomes a tab. In the other layout a single root browse fragment is placed in the holder.
 * Opening an item or running a search pushes a browse fragment onto the child back stack, and a
 * back-stack listener switches panels as that stack grows and empties. Preference changes and
 * saved-state mismatches set flags that trigger a full reload on the next resume.
 */
package com.evdelin.medialibraryui.browse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdelin.activity.FragmentCallbacks;
import com.evdelin.app.BaseApplication;
import com.evdelin.image.ImageLoader;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.accounts.AdManager;
import com.evdelin.accounts.RegionCheck;
import com.evdelin.accounts.RendererManager;
import com.evdelin.h.loaders.EntryCursor;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.EntryLoader;
import com.evdelin.h.loaders.MediaLoader;
import com.evdelin.h.loaders.SimpleEntryCursor;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.medialibraryui.R;
import com.evdelin.medialibraryui.container.ItemSection;
import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;
import com.evdelin.medialibraryui.container.MusicContainerFragment;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.FragmentUtil;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the server through getServer() and may override getDefaultTitle,
 * getMusicRootContainer, isSearchable and onTabsVisibilityChanged. Every other method here reaches
 * the host fragment through getFragment(), and most of them return early when that fragment or its
 * activity is gone. The loader callbacks handle only TOP_LEVEL_LOADER_ID. The container-listener
 * callbacks are invoked by the browse fragments that this class creates and attaches itself to.
 */
public abstract class MediaLibraryBaseFragment extends FragmentCallbacks
        implements LoaderManager.LoaderCallbacks<EntryCursorBase>, MusicContainerFragment.MusicContainerListener {

    private static final String LOG_TAG = "a";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Interstitial ad loaded in createMainView, shown on resume and after item clicks. It is
     * reloaded in onItemAction when it is null, for example after onFragmentDetached has cleared
     * it.
     */
    private InterstitialAd adBanner;
    private BackStackListener backStackListener;
    private PrefsChangeListener prefsListener;

    /**
     * Holds the cursor behind the tabs currently built. onLoadFinished uses it to skip a result it
     * has already turned into tabs. Every reload path sets it to null so that the next result is
     * accepted.
     */
    private Cursor cursor;

    private AppBarLayout appBarLayout;
    private View tabLayoutWrapper;
    private TabLayout tabLayout;
    private View fragmentHolder;
    private TextView messageText;
    private Button messageButton;
    private View messageFrame;
    private View progressFrame;
    private ViewPager viewPager;
    private ViewGroup contentLayout;

    private TabsPagerAdapter tabsAdapter = null;

    /**
     * Set by preference changes or a saved-state mismatch, and consumed once in onFragmentResumed.
     * popOnResume clears the back stack and reloads. showOnResume only reloads.
     */
    private boolean popOnResume = false;
    private boolean showOnResume = false;

    /**
     * Current layout preference value. It is compared with defaultLayoutType by
     * isServerTabsLayout() and saved under "layouttype" for the restore check in createMainView.
     */
    private String layoutType = null;
    private String layoutTypeKey = null;
    private String defaultLayoutType = null;
    /**
     * Cached so that updateActionBar can reapply the title and subtitle whenever the activity's
     * action bar is available.
     */
    private String actionBarTitle = "DEFAULT";
    private String actionBarSubtitle = "DEFAULT";

    /**
     * Id under which the root-children loader is registered with the activity's support
     * LoaderManager. It is used by loadServerTabs, onCreateLoader, onLoadFinished and
     * onPrefsChanged2.
     */
    private static int TOP_LEVEL_LOADER_ID = 1;

    /**
     * Makes each pushed browse fragment's tag unique. The first push is tagged "tag0", the next
     * "tag1", and so on.
     */
    private int tagCounter = 0;

    /**
     * Static, so the two automatic test-build navigations are counted across all instances, not
     * per fragment.
     */
    private static int resumeSearchCount = 0;

    /**
     * Builds the view, reads the layout preference and registers listeners, then either restores
     * from savedInstanceState or starts the first load. Whatever parentFragment.requireActivity()
     * returns must be an AppCompatActivity, or the cast throws.
     */
    public View createMainView(final Fragment parentFragment, LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layer_my_music, container, false);

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "LIFECYCLE: onCreate(): savedInstanceState="
                    + savedInstanceState);
        }

        // Starts loading the ad early so that it may be ready by the first resume or item click.
        adBanner = AdManager.loadInterstitial(BaseApplication.getInstance());

        appBarLayout = (AppBarLayout) view.findViewById(R.id.mymusic_appbarlayout);
        contentLayout
                = (ViewGroup) view.findViewById(R.id.mymusic_content_layout);
        fragmentHolder = view.findViewById(R.id.mymusic_frag_holder);
        tabLayoutWrapper = view.findViewById(R.id.mymusic_tablayout_wrapper);
        messageFrame = view.findViewById(R.id.mymusic_message_frame);
        messageText = (TextView) view.findViewById(R.id.mymusic_message_text);
        messageButton = (Button) view.findViewById(R.id.mymusic_message_button);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMessageButtonClick(view);
            }
        });
        progressFrame = view.findViewById(R.id.mymusic_activity_progress_frame);
        viewPager = (ViewPager) view.findViewById(R.id.mymusic_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.mymusic_tablayout);

        final AppCompatActivity activity = (AppCompatActivity) parentFragment
                .requireActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // When the preference is unset, the stored value defaults to the server-tabs entry, so a
        // fresh install starts in the tabs layout.
        layoutTypeKey = activity.getString(R.string.pref_media_library_layout_type_key);
        layoutType = prefs.getString(layoutTypeKey,
                activity.getString(
                        R.string.pref_media_library_layout_type_entry_value_server_tabs));
        defaultLayoutType = activity.getString(
                R.string.pref_media_library_layout_type_entry_value_server_tabs);

        // Register prefs listener so we know when to refresh
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Unregistering the previous listener first keeps only one listener registered if
        // createMainView runs again on the same instance. Otherwise each preference change would
        // be handled twice.
        if (prefsListener != null) {
            myPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        prefsListener = new PrefsChangeListener();
        myPrefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Same reasoning as above: a second call would otherwise attach a duplicate back-stack
        // listener to the child manager.
        if (backStackListener != null) {
            parentFragment.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        backStackListener = new BackStackListener();
        parentFragment.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        // On re-creation the child manager has already restored the browse fragments. This branch
        // decides whether to keep them or to clear them and reload on resume.
        if (savedInstanceState != null) {
            // Restored MusicContainerFragment instances lose their listener, so this instance is
            // set again to receive their item, reload and retry callbacks.
            List<Fragment> fragments = parentFragment.getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof MusicContainerFragment) {
                        MusicContainerFragment containerFragment = ((MusicContainerFragment) fragment);
                        containerFragment.setListener(this);
                    }
                }
            }

            // User might have changed the selected device in settings
            long savedUpdateid = savedInstanceState.getLong("deviceprefsupdateid", 0);
            // The saved update id was written in onFragmentViewCreated. A different value means
            // the device list or selection changed while this view was gone, so the back stack
            // must be rebuilt.
            if (MediaLibraryStore.getUpdateId(activity) != savedUpdateid) {
                popOnResume = true;
            }

            // User might have changed the layout type in settings
            String layoutType
                    = savedInstanceState.getString("layouttype", "unknown");
            // A bundle without the key yields "unknown", which never equals a real layout value,
            // so a missing entry also forces a pop on resume.
            if (!TextUtils.equals(layoutType, this.layoutType)) {
                popOnResume = true;
            }

            // With nothing changed, the tabs layout must still rerun its loader because the pager
            // adapter is not restored, so progress is shown until resume. The folder layout can
            // show its restored fragments immediately.
            if (!popOnResume) {
                if (isServerTabsLayout()) {
                    // Refresh the folder contents for the server tabs layout
                    showOnResume = true;
                    showProgress();
                } else {
                    // Show browse fragment content
                    showBrowseFragments(parentFragment, activity);
                }
            } else {
                showProgress();
            }

            // Runs in both restore outcomes. The top browse fragment, if any, is asked to recheck
            // storage permission through refreshTopBrowseFragment.
            updateTitle();
            refreshTopBrowseFragment(parentFragment);

        } else {
            // First creation: show the spinner, then load without forcing a refresh.
            showProgress();
            updateTitle();
            loadContent(parentFragment, activity, false);
        }

        return view;
    }

    @Override
    public void onFragmentActivityResult(Fragment fragment, Intent data) {
        super.onFragmentActivityResult(fragment, data);

        // Only search intents are handled. The data argument must be non-null, because getAction
        // is called on it directly.
        final String action = data.getAction();
        if (TextUtils.equals(Intent.ACTION_SEARCH, action)) {
            FragmentActivity activity = fragment.getActivity();
            if (activity instanceof AppCompatActivity) {
                handleSearch2(fragment, (AppCompatActivity) activity, data);
            }
        }
    }

    @Override
    public void onFragmentViewCreated(Fragment fragment, Bundle outState) {
        super.onFragmentViewCreated(fragment, outState);

        // Writes the two values that createMainView compares on restore: the store's current
        // update id and the current layoutType.
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            outState.putLong("deviceprefsupdateid",
                    MediaLibraryStore.getUpdateId(activity));
        }

        if (isServerTabsLayout() && tabsAdapter != null) {
            tabsAdapter.restoreContainers(outState);
        }
        outState.putString("layouttype", layoutType);
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        super.onFragmentResumed(fragment);
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "LIFECYCLE: onResume(): mPopBrowseFragmentsOnResume=" + popOnResume);
        }

        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();

        if (activity == null) {
            return;
        }

        // Uses the counted variant with 0, unlike onItemAction, which calls maybeShowInterstitial.
        AdManager.maybeShowInterstitialCounted(activity, adBanner, 0);

        // popOnResume takes priority. When both flags are set, only popOnResume is cleared, and
        // showOnResume stays set until a later resume.
        if (popOnResume) {
            popOnResume = false;
            popBrowseFragments(fragment, activity);
            updateTitle();
            loadContent(fragment, activity, false);

        } else if (showOnResume) {
            showOnResume = false;
            loadContent(fragment, activity, false);
        }

        // In test builds, on the first two resumes that happen with an empty back stack, this
        // fetches up to two root items. If the second item is a container, it fetches that
        // container's first child and opens it. For example, if the root returns [A, B] and B is a
        // container whose first child is C, then C is opened as though it had been tapped.
        if (BaseApplication.isTestBuild()) {
            if (resumeSearchCount++ < 2) {
                if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
                    BrowseSource renderer = getLibrary();
                    List<MediaNode> entries = renderer.fetchItems(getMusicRootContainer(), 0, 2, false, null)
                            .startLoadTask(2);
                    if (entries.size() > 1) {
                        MediaNode node = entries.get(1);
                        if (node instanceof ContainerEntry) {
                            entries = renderer.fetchItems((ContainerEntry) node, 0, 1, false, null)
                                    .startLoadTask(1);
                            if (entries.size() > 0) {
                                MediaNode container = entries.get(0);
                                // A null requestor view makes onItemAction return right after
                                // opening, so no ad logic runs for this automatic navigation.
                                onItemAction(null, null, container);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFragmentPaused(Fragment parentFragment) {
        super.onFragmentPaused(parentFragment);
    }

    @Override
    public boolean onFragmentOptionsItemSelected(Fragment fragment, MenuItem item) {
        super.onFragmentOptionsItemSelected(fragment, item);

        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();

        if (activity == null) {
            return false;
        }

        if (!activity.isFinishing()) {
            // Home unwinds the whole browse stack in one step, not one level. With an empty stack
            // the item is left unhandled and false is returned.
            if (item.getItemId() == android.R.id.home) {
                int count = fragment.getChildFragmentManager().getBackStackEntryCount();
                if (count > 0) {
                    popBrowseFragments(fragment, activity);
                    return true;
                }
            } else if (item.getItemId() == R.id.mymusic_refresh_menu_item_id) {
                ImageLoader.clearCache(activity.getApplicationContext());
                getLibrary().setActive(false);

                popBrowseFragments(fragment, activity);
                loadContent(fragment, activity, true);

                return true;
            }
        } else {
            // A click while the activity is finishing is ignored, and false is returned.
            if (DEBUG) {
                BaseApplication.showMessage("Ignoring menu click cos isFinishing: MML364");
            }
        }
        return false;
    }

    public abstract void onActivityAttached(AppCompatActivity activity);

    /**
     * The title comes from the library's getTitle(), with " (DBG)" appended in debug builds. The
     * subtitle is always cleared to null.
     */
    private void updateTitle() {
        String title = getDefaultTitle();
        if (BaseApplication.isDebugBuild()) {
            title += " (DBG)";
        }
        setActionBarTitles(title, null);
    }

    protected String getDefaultTitle() {
        BrowseSource renderer = getLibrary();
        String defaultTitle = renderer.getTitle();
        return defaultTitle;
    }

    /**
     * Stores the title and subtitle first so that they survive while no action bar is reachable,
     * then applies them.
     */
    private void setActionBarTitles(String title, String subTitle) {
        actionBarTitle = title;
        actionBarSubtitle = subTitle;

        updateActionBar();
    }

    /**
     * Does nothing when there is no attached activity or it has no support action bar. The cached
     * title stays and is applied on a later call.
     */
    public void updateActionBar() {
        AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return;
        }
        android.support.v7.app.ActionBar actionBar;
        actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(actionBarTitle);
        actionBar.setSubtitle(actionBarSubtitle);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, final EntryCursorBase entryCursor) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "onLoadFinished()");
        }

        // A result that is the same object as the saved cursor has already produced the current
        // tabs. Rebuilding them would reset the pager for no reason, so it is skipped.
        if (entryCursor != null && entryCursor == cursor) {
            if (DEBUG) {
                Logger2.verbose(LOG_TAG,
                        "  cursor already used to create tabs ... do nothing");
            }
            return;
        }
        // Cleared before the activity check so that a later delivery is not mistaken for an old
        // one.
        cursor = null;

        if (getAttachedActivity() == null) {
            if (DEBUG) {
                Logger2.verbose(LOG_TAG, "activity is null");
            }
            return;
        }

        final int loaderId = loader.getId();

        // new Handler() binds to the calling thread's Looper. The loader delivers here on the main
        // thread, so the Runnable runs on the UI thread.
        Handler m = new Handler();
        m.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getFragment();
                if (fragment == null) {
                    if (DEBUG) {
                        Logger2.verbose(LOG_TAG, "onLoadFinished():Runnable: fragment is null");
                    }
                    return;
                }

                AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
                if (activity == null) {
                    if (DEBUG) {
                        Logger2.verbose(LOG_TAG, "onLoadFinished():Runnable: activity is null");
                    }
                    return;
                }

                SimpleEntryCursor cursor = new SimpleEntryCursor(entryCursor);

                // Errors are checked in order: no result shows "Error", a non-null extra string is
                // shown as the message, and a non-zero error code is shown as a string resource.
                // Each of these uses the try-again button, and only a clean result builds tabs.
                if (entryCursor == null) {
                    showMessage(fragment, activity, "Error");
                    return;
                } else if (entryCursor.getExtra() != null) {
                    showMessage(fragment, activity, entryCursor.getExtra());
                    return;
                } else if (entryCursor.getErrorCode() != 0) {
                    showMessageResource(fragment, activity, entryCursor.getErrorCode());
                    return;
                }

                // Only the top-level id leads to tab building. A result from any other id is
                // dropped silently.
                if (loaderId == TOP_LEVEL_LOADER_ID) {
                    if (DEBUG) {
                        Logger2.verbose(LOG_TAG, "onLoadFinished():Runnable: TOP_LEVEL_FOLDER_CHILDREN_LOADER_FOR_TABS");
                    }
                    onFolderChildrenLoaded(cursor);
                }
            }
        });
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "onLoaderReset()");
        }
        cursor = null;
    }

    @Override
    public android.support.v4.content.Loader<EntryCursorBase> onCreateLoader(int loaderId, Bundle args) {

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "onCreateLoader(): id=" + loaderId);
        }

        AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return new EntryLoader(BaseApplication.getAppContext(),
                    "Internal error. Null activity (MML:1080)");
        }

        BrowseSource.QueryOptions options;
        if (loaderId == TOP_LEVEL_LOADER_ID) {
            ContainerEntry topLevelFolder = getMusicRootContainer();

            options = new BrowseSource.QueryOptions();
            options.isPreview = true;
            // args must be the bundle passed by loadServerTabs; a null bundle would throw here.
            // The "__forceRefresh" key is shared with loadServerTabs.
            options.forceRefresh = args.getBoolean("__forceRefresh", false);

            // Load the contents of the root container
            return new MediaLoader(
                    getAttachedActivity().getApplicationContext(),
                    topLevelFolder, options, false);
        }

        // Reaching this point means a caller used an id that this class never registers.
        BaseApplication.assertFail();
        return new EntryLoader(getAttachedActivity(),
                "Internal error: invalid loader id (MML:1115)");
    }

    /**
     * For a UPnP source, the root is the device's "music" section, built with
     * MediaLibraryStore.createTrack. If the device or that section is not found, or the source is
     * not UPnP, it falls back to a generic container for the source, named with the renderer's
     * display name.
     */
    protected ContainerEntry getMusicRootContainer() {
        BrowseSource renderer = getLibrary();

        ContainerEntry topLevelFolder = null;
        if (renderer.getSource().matchesProvider("UPNP")) {
            DeviceId actualServerId = renderer.getSource();
            MediaLibrary server = MediaLibraryStore
                    .getDevice(BaseApplication.getAppContext(), actualServerId);
            if (server != null) {
                MediaLibrary.Section section = server.findSection("music");
                if (section != null) {
                    topLevelFolder = MediaLibraryStore
                            .createTrack(server.getRootCollection(), section);
                }
            }
        }

        if (topLevelFolder == null) {
            topLevelFolder = new ContainerEntryImpl(renderer.getSource(),
                    renderer.getDisplayName(),
                    1,
                    "Media Server");
        }
        return topLevelFolder;
    }

    @Override
    public void onFragmentDetached(Fragment parentFragment) {
        super.onFragmentDetached(parentFragment);
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "LIFECYCLE: onDestroy()");
        }

        FragmentActivity activity = parentFragment.getActivity();
        if (activity == null) {
            return;
        }

        // Detaching the listener keeps child fragments that are still held by the manager from
        // calling back into this instance.
        List<Fragment> fragments = parentFragment.getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MusicContainerFragment) {
                    MusicContainerFragment music = ((MusicContainerFragment) fragment);
                    music.setListener((MusicContainerFragment.MusicContainerListener) null);
                }
            }
        }

        // Skipped when the activity is already null, because both the preferences and the child
        // manager are reached through it.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        myPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        prefsListener = null;
        parentFragment.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        backStackListener = null;
        viewPager = null;
        fragmentHolder = null;
        tabLayoutWrapper = null;
        appBarLayout = null;
        adBanner = null;
        cursor = null;
    }

    /**
     * Reacts only to the device list, selected device, store update id, and layout-type keys. The
     * refresh itself is deferred: setting popOnResume lets onFragmentResumed do the rebuild once
     * the fragment is in the foreground.
     */
    private void onPrefsChanged2(SharedPreferences prefs, String key) {

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "LIFECYCLE: onPrefsChanged(): key=" + key);
        }

        if (getAttachedActivity() == null) {
            return;
        }

        boolean isLayoutType = TextUtils.equals(key, layoutTypeKey);
        if (TextUtils.equals(key, "MediaLibrary.DEVICES")
                || TextUtils.equals(key, "MediaLibrary.SELECTED_DEVICE")
                || TextUtils.equals(key, "MediaLibrary.UPDATE_ID")
                || isLayoutType) {

            if (DEBUG) {
                Logger2.verbose(LOG_TAG, "   setting mPopBrowseFragmentsOnResume to true");
            }
            // Refresh display after preferences change
            popOnResume = true;

            // Destroying the loader, not just restarting it later, discards any cached result from
            // the old device or layout. Clearing the cursor keeps a fresh result from being
            // ignored as a duplicate.
            cursor = null;
            getAttachedActivity().getSupportLoaderManager().destroyLoader(TOP_LEVEL_LOADER_ID);

            // The layout value is reloaded only when its own key changed. A removed key yields
            // null, which isServerTabsLayout() treats as the folder layout.
            if (isLayoutType && layoutTypeKey != null) {
                layoutType = prefs.getString(layoutTypeKey, null);
            }
        }
    }

    /**
     * Builds a search-summary container filtered by the query text and pushes it onto the browse
     * stack, then logs an analytics event.
     */
    private void handleSearch2(Fragment parentFragment, AppCompatActivity activity, Intent data) {
        String query = data.getStringExtra("query");
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "handleSearch(): query=" + query);
        }

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "  poppingExistingBrowseFragments");
        }
        // In the tabs layout, earlier browsing is cleared so that results sit directly above the
        // tabs. In the folder layout, results are pushed on top of the existing stack.
        if (isServerTabsLayout()) {
            popBrowseFragments(parentFragment, activity);
        }

        DeviceId serverId = getServer();
        BrowseSource renderer = RendererManager.getRendererByDescriptor(serverId);

        // Surrounding whitespace is trimmed. A null query stays null, and string concatenation
        // then renders it as "null" in the title and subtitle.
        query = (query == null) ? null : query.trim();

        ContainerEntryImpl filteredFolder
                = new ContainerEntryImpl(serverId,
                ContainerEntry.ContainerType.SEARCH_SUMMARY,
                renderer.getDisplayName(),
                12,
                activity.getString(R.string.search_tc) + ": " + query);
        filteredFolder.setFilterText(query);
        filteredFolder.setSubtitle("Query: " + query);

        MediaLibraryContainerFragment browseFragment
                = MediaLibraryContainerFragment.newInstance(filteredFolder,
                new MediaLibraryPath(filteredFolder.getTitle()),
                false, false);
        browseFragment.setListener(this);

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "  adding searchResults fragment");
        }
        // commitAllowingStateLoss lets the search result commit even if the host's state has
        // already been saved, accepting that the transaction may not be restored.
        addBrowseFragment(parentFragment.getChildFragmentManager().beginTransaction(), browseFragment)
                .commitAllowingStateLoss();

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "  showingBrowseFragments");
        }
        showBrowseFragments(parentFragment, activity);

        Analytics.create(activity).logEvent2("Search_Tracks");
    }

    /**
     * Keeps the visible panel in step with the child back stack. Every push from addBrowseFragment
     * and every pop, including popAllBackStack, ends up here.
     */
    private class BackStackListener implements FragmentManager.OnBackStackChangedListener {

        @Override
        public void onBackStackChanged() {

            Fragment parentFragment = getFragment();
            if (parentFragment == null) {
                return;
            }

            AppCompatActivity activity = (AppCompatActivity) parentFragment.getActivity();
            if (activity == null) {
                return;
            }

            FragmentManager fm = parentFragment.getChildFragmentManager();
            int backStackSize = fm.getBackStackEntryCount();

            // An empty stack returns the tabs layout to its tabs. In the folder layout, the root
            // fragment added by replace stays in the holder and only the title is reset.
            if (backStackSize == 0) {
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "backStackChangedListener: HidingBrowseFragments");
                }

                if (isServerTabsLayout()) {
                    showTabs(activity);
                } else {
                    onTabsVisibilityChanged(activity, false);
                    updateTitle();
                }

            } else {
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "backStackChangedListener: ShowingBrowseFragments");
                }

                // With a non-empty stack, the holder is shown and the top fragment is asked to
                // recheck storage permission.
                showBrowseFragments(parentFragment, activity);

                refreshTopBrowseFragment(parentFragment);
            }
        }
    }

    /**
     * Forwards every preference change to onPrefsChanged2, which filters by key.
     */
    private class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPrefsChanged2(sharedPreferences, key);
        }
    }

    /**
     * Supplies one page per container from the root load. Pages are built lazily from the
     * container list that was passed in, and getPageTitle reads each page's fragment name for the
     * TabLayout.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {

        private final String className = TabsPagerAdapter.class.getName();
        private List<MediaLibraryContainerFragment> fragments;
        private List<ContainerEntry> containers;

        /**
         * Clears leftover ItemSection fragments from the shared child manager before any new page
         * is created, so that pages from a previous adapter do not remain attached alongside the
         * new ones.
         */
        TabsPagerAdapter(FragmentManager fm, List<ContainerEntry> containers) {
            super(fm);
            this.containers = containers;
            removeOrphanFragments(fm);
        }

        /**
         * Only ItemSection instances are removed. Browse fragments pushed on the back stack, and
         * other children, are left in place.
         */
        private void removeOrphanFragments(FragmentManager fm) {
            // Remove fragments left over in the fragment manager
            List<Fragment> orphanFragments = fm.getFragments();
            if (orphanFragments == null || orphanFragments.size() < 1) {
                return;
            }

            FragmentTransaction trans = fm.beginTransaction();
            for (Fragment fragment : orphanFragments) {
                if (fragment instanceof ItemSection) {
                    if (DEBUG) {
                        Logger2.verbose(LOG_TAG, "   removing orphan fragment: " +
                                ((ItemSection) fragment).getFragmentName());
                    }
                    trans.remove(fragment);
                }
            }
            trans.commitAllowingStateLoss();
        }

        void restoreContainers(Bundle outState) {
            if (containers == null || containers.size() < 1) {
                return;
            }
        }

        @Override
        public int getCount() {
            return getFragmentCount();
        }

        /**
         * Returning POSITION_NONE makes the ViewPager destroy and recreate every page on
         * notifyDataSetChanged, instead of keeping pages it has already instantiated.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE
            return -2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MediaLibraryContainerFragment fragment = getFragmentAt(position);
            if (fragment != null) {
                return fragment.getFragmentName();
            }
            return "[UNKNOWN2]";
        }

        /**
         * Returning null means the pager saves no page state, and restoreState below ignores its
         * input. Pages are always rebuilt from containers.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        /**
         * Sets the listener each time a page is handed to the pager, so pages that are recreated
         * also report item actions to this instance. A position past the list yields null.
         */
        @Override
        public Fragment getItem(int position) {
            MediaLibraryContainerFragment fragment = getFragmentAt(position);
            if (fragment != null) {
                fragment.setListener(MediaLibraryBaseFragment.this);
            }
            return fragment;
        }

        /**
         * Positions past the end return null instead of throwing. getPageTitle maps that null to
         * "[UNKNOWN2]".
         */
        private MediaLibraryContainerFragment getFragmentAt(int position) {
            ensureFragments();
            if (position >= fragments.size()) {
                return null;
            }
            return fragments.get(position);
        }

        private int getFragmentCount() {
            ensureFragments();
            return fragments.size();
        }

        /**
         * Builds the list once per adapter. If no activity is attached on the first call, the list
         * is created empty and stays empty, so getCount() returns 0 for this adapter's lifetime.
         */
        private void ensureFragments() {
            if (fragments != null) {
                return;
            }

            fragments = new ArrayList<>();

            if (getAttachedActivity() == null) {
                return;
            }

            for (ContainerEntry container : containers) {
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "initFragments(): FRAG=" + container.getTitle());
                }

                MediaLibraryContainerFragment fragment = ItemSection.create(container);
                fragments.add(fragment);
            }
        }
    }

    /**
     * Switches to the browse-fragment panel, so the holder is the only one of the four panels that
     * is visible.
     */
    private void showBrowseFragments(Fragment parentFragment, AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "showBrowseFragments");
        }

        // The fade is prepared only when the holder was hidden, so that an already-visible holder
        // does not animate again on each push.
        if (fragmentHolder.getVisibility() == View.GONE) {
            Transition transition = new Fade(Fade.IN);
            TransitionManager.beginDelayedTransition(contentLayout, transition);
        }

        if (tabLayoutWrapper != null) {
            tabLayoutWrapper.setVisibility(View.GONE);
        }

        if (viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }

        fragmentHolder.setVisibility(View.VISIBLE);
        messageFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);

        // The app bar is expanded so the title and back navigation are visible for the new browse
        // level.
        appBarLayout.setExpanded(true, true);

        // The hook is called with true in the tabs layout at any depth. In the folder layout it is
        // called only when something is pushed above the root fragment.
        if (activity.getSupportActionBar() != null) {
            if (isServerTabsLayout()) {
                onTabsVisibilityChanged(activity, true);
            } else {
                int depth = parentFragment.getChildFragmentManager().getBackStackEntryCount();
                if (depth > 0) {
                    onTabsVisibilityChanged(activity, true);
                }
            }
        }
    }

    /**
     * Switches to the tabs panel and resets the title. As in the other panel methods, the holder,
     * message and progress frames are hidden.
     */
    private void showTabs(AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "showTabs");
        }

        // Captured once before any view changes, so that the pager's fade also depends on whether
        // the tabs were hidden before this call.
        boolean wrapperWasGone = tabLayoutWrapper != null
                && tabLayoutWrapper.getVisibility() == View.GONE;
        if (tabLayoutWrapper != null) {
            if (wrapperWasGone) {
                Transition transition = new Fade(Fade.IN);
                TransitionManager.beginDelayedTransition(appBarLayout, transition);
            }
            tabLayoutWrapper.setVisibility(View.VISIBLE);
        }

        if (viewPager != null) {
            if (wrapperWasGone) {
                Transition transition = new Fade(Fade.IN);
                TransitionManager.beginDelayedTransition(contentLayout, transition);
            }
            viewPager.setVisibility(View.VISIBLE);
        }

        fragmentHolder.setVisibility(View.GONE);
        messageFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);

        onTabsVisibilityChanged(activity, false);
        updateTitle();
    }

    /**
     * Switches to the message panel. The caller fills in the text and button afterwards.
     */
    private void hideBrowseFragments(AppCompatActivity activity) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "hideBrowseFragments");
        }

        if (tabLayoutWrapper != null) {
            tabLayoutWrapper.setVisibility(View.GONE);
        }
        if (viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }
        fragmentHolder.setVisibility(View.GONE);
        messageFrame.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);

        onTabsVisibilityChanged(activity, false);
        updateTitle();
    }

    /**
     * Shows only the spinner. Unlike the other panel methods, it leaves the title and the
     * tabs-visibility hook untouched.
     */
    private void showProgress() {
        if (tabLayoutWrapper != null) {
            tabLayoutWrapper.setVisibility(View.GONE);
        }
        if (viewPager != null) {
            viewPager.setVisibility(View.GONE);
        }
        fragmentHolder.setVisibility(View.GONE);
        messageFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the activity is finishing or destroyed, since fragment transactions on it
     * would fail. Otherwise the whole child back stack is popped, and the application's integrity
     * check is run through ThreadUtils.executeBackground.
     */
    private void popBrowseFragments(Fragment parentFragment, AppCompatActivity activity) {

        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        FragmentManager fm = parentFragment.getChildFragmentManager();

        FragmentUtil.popAllBackStack(fm);
        ThreadUtils.executeBackground(BaseMusicApplication
                .getInstance2().getIntegrityCheck());
    }

    /**
     * Entry point for every full reload. It resets the displayed content, checks network
     * preconditions, and then starts either the tab loader or the folder fragment.
     */
    private void loadContent(Fragment parentFragment, AppCompatActivity activity,
                             boolean forceRefresh) {
        cursor = null;

        showProgress();

        // The old adapter and tabs are removed before loading, so stale tabs are never visible
        // behind the spinner or next to an error message.
        viewPager.setAdapter(null);
        viewPager.removeAllViews();
        tabLayout.removeAllTabs();
        tabLayoutWrapper.setVisibility(View.GONE);

        BrowseSource library = getLibrary();

        // A paging library needs UPnP enabled. Otherwise, a library that requires login needs
        // playback enabled. A failed check shows a message with a try-again button and starts no
        // load.
        if (library.supportsPaging()) {
            if (!BaseApplication.isUpnpEnabled(activity)) {
                showMessageResource(parentFragment, activity,
                        R.string.zmp_no_local_network_connection);
                return;
            }
        } else if (library.requiresLogin() && !BaseApplication.isPlaybackEnabled(activity)) {
            showMessageResource(parentFragment, activity,
                    R.string.zmp_no_network_connection);
            return;
        }

        // Rebuilds the options menu so that onFragmentPrepareOptionsMenu updates the search item
        // for the current library.
        activity.invalidateOptionsMenu();
        showContent(parentFragment, activity, library.getSource(), forceRefresh);
    }

    /**
     * The layout preference decides the path. The tabs layout loads asynchronously through the
     * loader, while the folder layout shows its fragment immediately.
     */
    private void showContent(Fragment parentFragment, AppCompatActivity activity, DeviceId serverId,
                             boolean forceRefresh) {

        if (isServerTabsLayout()) {
            refreshServerTabs2(activity, serverId, forceRefresh);
        } else {
            addMusicFolderFragment(parentFragment, activity, forceRefresh);
        }
    }

    /**
     * After tabs are built, a non-empty stack (for example, restored browse fragments) stays on
     * top, and the tabs are shown only when nothing is pushed.
     */
    private void showBrowseOrTabs(Fragment parentFragment, AppCompatActivity activity) {
        int depth = parentFragment.getChildFragmentManager().getBackStackEntryCount();
        if (depth > 0) {
            showBrowseFragments(parentFragment, activity);
        } else {
            showTabs(activity);
        }
    }

    /**
     * The root fragment uses replace without addToBackStack, so it is not counted in the back
     * stack. The BackStackListener treats depth 0 as "root showing".
     */
    private void addMusicFolderFragment(Fragment parentFragment, AppCompatActivity activity,
                                        boolean forceRefresh) {
        popBrowseFragments(parentFragment, activity);

        MusicContainerFragment browseFragment
                = MediaLibraryContainerFragment.newInstance(
                getMusicRootContainer(),
                null, false, true);
        browseFragment.setListener(this);
        // A forced refresh is handed to the fragment as a pending load flag, not passed through a
        // loader bundle.
        browseFragment.mLoadPending = forceRefresh;
        parentFragment.getChildFragmentManager().beginTransaction()
                .replace(R.id.mymusic_frag_holder, browseFragment)
                .commitAllowingStateLoss();
        showBrowseFragments(parentFragment, activity);
    }

    private void refreshServerTabs2(AppCompatActivity activity, DeviceId serverId, boolean forceRefresh) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "refreshServerTabs()");
        }

        loadServerTabs(activity, serverId, forceRefresh);
    }

    /**
     * restartLoader discards any running or finished load for this id and calls onCreateLoader
     * again with the new bundle. This way a force-refresh request is never answered from a cached
     * result.
     */
    private void loadServerTabs(AppCompatActivity activity, DeviceId serverId, boolean forceRefresh) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("__forceRefresh", forceRefresh);

        activity.getSupportLoaderManager().restartLoader(TOP_LEVEL_LOADER_ID, bundle, this);
    }

    /**
     * Turns the loaded root children into tabs. Up to 15 entries are kept: each container entry
     * becomes its own tab, and non-container entries are skipped. Above 15 entries, a single tab
     * holding the root container is used instead. For example, 6 entries with 4 containers give 4
     * tabs, while 20 entries give one tab.
     */
    private void onFolderChildrenLoaded(EntryCursor entryCursor) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "finishLoadMusicFolderChildTabs()");
        }
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            return;
        }

        FragmentActivity attachedActivity = parentFragment.getActivity();
        if (attachedActivity == null) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) attachedActivity;

        List<ContainerEntry> containers = new ArrayList<>();
        List<MediaNode> entries = entryCursor.getEntries();

        if (entries.size() <= 15) {
            // Display each container in its own tab

            int k = 1;
            for (MediaNode entry : entries) {
                if (entry instanceof ContainerEntry) {
                    if (DEBUG) {
                        Logger2.verbose(LOG_TAG, "   found container: " + entry.getTitle());
                    }
                    containers.add((ContainerEntry) entry);
                    // Stops after the 15th container, with k counting containers only.
                    if (k >= 15) {
                        break;
                    }
                    k++;
                }
            }
        } else {
            // Create one tab, containing the list of containers ...
            containers.add(getMusicRootContainer());
        }

        // No containers means nothing to show. A cloud server gets a message with no button,
        // because button id 0 hides it. Any other server gets "Media server is empty" with try
        // again.
        if (containers.size() == 0) {
            if (getServer().isCloud()) {
                showMessageResourceWithButton(parentFragment, activity,
                        R.string.zmp_zooter_no_favs, 0);
            } else {
                showMessage(parentFragment, activity, "Media server is empty");
            }
            return;
        } else {
            // The adapter's constructor removes leftover ItemSection pages from the child manager
            // before the new pages attach.
            TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(parentFragment.getChildFragmentManager(), containers);

            viewPager.setAdapter(pagerAdapter);
            // Give the TabLayout the ViewPager
            tabLayout.setupWithViewPager(viewPager);
            showBrowseOrTabs(parentFragment, activity);

            // The cursor is saved only after the tabs exist, so that onLoadFinished can recognise
            // a repeated delivery of this result.
            cursor = entryCursor.getCursor(); // save cursor
        }

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "Leaving finishLoadMusicFolderChildTabs()");
        }
    }

    /**
     * Uses the try-again button by default.
     */
    private void showMessageResource(Fragment parentFragment, AppCompatActivity activity,
                                     int messageResourceId) {
        showMessageResourceWithButton(parentFragment, activity, messageResourceId,
                R.string.media_library_try_again);
    }

    private void showMessageResourceWithButton(Fragment parentFragment, AppCompatActivity
            activity,
                                               int messageResourceId,
                                               int buttonResourceId) {
        showMessageWithButton(parentFragment, activity, activity.getString(messageResourceId),
                buttonResourceId);
    }

    private void showMessage(Fragment parentFragment, AppCompatActivity activity, String message) {
        showMessageWithButton(parentFragment, activity, message,
                R.string.media_library_try_again);
    }

    /**
     * Clears the browse stack and switches to the message panel. A buttonResourceId of 0 hides the
     * button.
     */
    private void showMessageWithButton(Fragment parentFragment, AppCompatActivity activity, String
            message, int buttonResourceId) {
        popBrowseFragments(parentFragment, activity);
        hideBrowseFragments(activity);

        messageText.setText(message);
        if (buttonResourceId == 0) {
            messageButton.setVisibility(View.GONE);
        } else {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setText(buttonResourceId);
        }

        // The button's string id (0 when hidden) is stored as a view tag. onMessageButtonClick
        // reads it back to decide between selecting a library and reloading.
        messageButton.setTag(R.id.tag_medialibraryui_message_id, buttonResourceId);

        // Shown prompts are tracked with the button label. Prompts without a button are not
        // tracked.
        if (buttonResourceId != 0) {
            String buttonName = activity.getString(buttonResourceId);
            BaseMusicApplication.trackEvent(activity.getApplication(),
                    getLibrary(),
                    "MediaLibraryPrompt", buttonName, "Prompt");
        }
    }

    /**
     * Tracks the click, then acts on the stored button id. The select-media-library id calls
     * onSelectMediaLibrary. Any other id, or a missing tag, reloads with forceRefresh true. For
     * example, media_library_try_again falls through to loadContent.
     */
    private void onMessageButtonClick(View view) {
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) parentFragment.getActivity();
        if (activity == null) {
            return;
        }

        Integer res = (Integer) view.getTag(R.id.tag_medialibraryui_message_id);
        if (res != null) {

            if (res != 0) {
                String label = activity.getString(res);

                BaseMusicApplication.trackEvent(activity.getApplication(),
                        getLibrary(), "MediaLibraryPrompt", label, "Click");
            }

            // Returns early so that choosing a library does not also start a reload.
            if (res == R.string.media_library_select_media_library) {
                onSelectMediaLibrary();
                return;
            }
        }
        loadContent(parentFragment, activity, true);
    }

    protected void onTabsVisibilityChanged(AppCompatActivity activity, boolean isVisible) {
    }

    /**
     * Opens the item first, then possibly shows an ad. A null requestor view, a null context, or a
     * disabled region skips the ad step entirely.
     */
    @Override
    public void onItemAction(View requestorView, MediaLibraryPath parentPath,
                             MediaNode item) {
        openBrowseItem(requestorView, parentPath, item);

        if (requestorView == null) {
            return;
        }
        Context context = requestorView.getContext();
        if (context == null) {
            return;
        }

        if (!RegionCheck.isEnabledForRegion(context)) {
            return;
        }

        // When no ad object exists yet, one is loaded and nothing is shown on this click. Later
        // clicks can show it.
        if (adBanner == null) {
            adBanner = AdManager.loadInterstitial(BaseApplication.getInstance());
        } else {
            AdManager.maybeShowInterstitial(context, adBanner);
        }
    }

    /**
     * Pushes a browse fragment for a container item. Non-container items are ignored here.
     */
    private void openBrowseItem(View requestorView, MediaLibraryPath parentPath,
                                MediaNode entry) {
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) parentFragment.getActivity();
        if (activity == null) {
            return;
        }

        if (!(entry instanceof ContainerEntry)) {
            return;
        }

        ContainerEntry container = (ContainerEntry) entry;

        MediaLibraryPath path;
        ContainerEntry.ContainerType containerType = container.getContainerType();

        // Search result headings get a two-part path under the localized "search results" label.
        // Other containers extend the parent path, or start a new one-part path when there is no
        // parent.
        if (containerType == ContainerEntry.ContainerType.SEARCH_ALBUMS ||
                containerType == ContainerEntry.ContainerType.SEARCH_ARTISTS ||
                containerType == ContainerEntry.ContainerType.SEARCH_TRACKS) {
            // Search result headings get a fixed path label
            String nativePath = activity.getString(R.string.zmp_search_results_tc);
            path = new MediaLibraryPath(nativePath, container.getTitle());
        } else if (parentPath == null) {
            path = new MediaLibraryPath(container.getTitle());
        } else {
            path = new MediaLibraryPath(parentPath.getFullPath(), container.getTitle());
        }

        // Show the back button for server tabs, nested folders and certain item counts
        boolean allowBackButton;
        int itemCount;
        // The back button is withheld only for a first-level item in the folder layout whose
        // entity type is not 2, 4, 6, 9, 14 or 60. The type is held in itemCount. For example, in
        // the folder layout with an empty stack, type 3 gives false and type 4 gives true. The
        // tabs layout always allows it.
        if (!isServerTabsLayout() && parentFragment.getChildFragmentManager().getBackStackEntryCount() == 0
                && (itemCount = entry.getEntityType()) != 2 && itemCount != 4 && itemCount != 6
                && itemCount != 9 && itemCount != 14 && itemCount != 60) {
            allowBackButton = false;
        } else {
            allowBackButton = true;
        }

        // The requestor view's toString() serves as the transition name. With no view, no
        // shared-element transition name is set.
        String viewTransitionName
                = requestorView == null ? null : requestorView.toString();
        MediaLibraryContainerFragment browseFragment
                = MediaLibraryContainerFragment.newInstanceWithTransition(
                container, path, allowBackButton, viewTransitionName, false);
        browseFragment.setListener(this);

        FragmentManager fm = parentFragment.getChildFragmentManager();

        FragmentTransaction trans = fm.beginTransaction();

        if (fm.getBackStackEntryCount() > 0) {
            trans.setCustomAnimations(R.anim.fade_in_medium,
                    R.anim.fade_out_medium,
                    R.anim.fade_in_medium,
                    R.anim.fade_out_medium);
        } else {
            trans.setCustomAnimations(R.anim.fade_in_medium,
                    R.anim.fade_out_medium,
                    R.anim.fade_in_medium,
                    R.anim.fade_out_medium);
        }

        // Adding, not replacing, keeps the previous level attached, so popping reveals it without
        // rebuilding it.
        trans = addBrowseFragment(trans, browseFragment);
        // A failed commit is logged and reported through assertFailWith, and the method still
        // switches to the browse panel.
        try {
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "MML[862]: " + e.toString());
            BaseApplication.assertFailWith(e);
        }
        showBrowseFragments(parentFragment, activity);
    }

    /**
     * Adds the fragment to the holder and to the back stack under the same string.
     * getCurrentBrowseFragment and refreshTopBrowseFragment depend on this, because they call
     * findFragmentByTag(entry.getName()).
     */
    private FragmentTransaction addBrowseFragment(FragmentTransaction transaction,
                                MediaLibraryContainerFragment newFragment) {

        String tag = "tag" + tagCounter++;
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "Adding browse fragment: name=" + newFragment.getFragmentName() + ", tag=" + tag);
        }
        transaction
                .add(R.id.mymusic_frag_holder, newFragment, tag)
                .addToBackStack(tag);
        return transaction;
    }

    /**
     * With an empty stack, this returns the tab page at the pager's current position, or null when
     * no tabs adapter is set. Otherwise it returns the fragment whose tag matches the top
     * back-stack entry's name.
     */
    public MediaLibraryContainerFragment getCurrentBrowseFragment() {
        Fragment parent = getFragment();
        if (parent == null) {
            return null;
        }

        FragmentManager fm = parent.getChildFragmentManager();
        int bsSize = fm.getBackStackEntryCount();
        if (bsSize == 0) {
            if (viewPager != null) {
                PagerAdapter adapter = viewPager.getAdapter();
                if (adapter instanceof TabsPagerAdapter) {
                    return ((TabsPagerAdapter) adapter).getFragmentAt(viewPager.getCurrentItem());
                }
            }
        } else {
            FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(bsSize - 1);
            if (bse != null) {
                Fragment frag = fm.findFragmentByTag(bse.getName());
                if (frag != null && frag instanceof MediaLibraryContainerFragment) {
                    return (MediaLibraryContainerFragment) frag;
                }
            } else {
                BaseApplication.assertFail();
            }
        }
        return null;
    }

    @Override
    public void onReload() {
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            return;
        }

        AppCompatActivity activity = (AppCompatActivity) parentFragment.getActivity();
        if (activity == null) {
            return;
        }

        loadContent(parentFragment, activity, true);
    }

    @Override
    public void onRetry() {
        updateTitle();
    }

    @Override
    public void onSelectMediaLibrary() {
    }

    @Override
    public void onSelectFolder() {
    }

    @Override
    public void logPermissionEvent(String callerType, String message) {
        setActionBarTitles(callerType, message);
    }

    /**
     * Returns null when there is no host fragment or it is detached. The cast assumes the host
     * activity is an AppCompatActivity.
     */
    protected AppCompatActivity getAttachedActivity() {
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            return null;
        }
        return (AppCompatActivity) parentFragment.getActivity();
    }

    /**
     * Throws an Error, not an exception, when there is no host fragment or activity, so ordinary
     * catch (Exception) blocks do not catch it.
     */
    protected AppCompatActivity requireActivity() {
        Fragment parentFragment = getFragment();
        if (parentFragment == null) {
            throw new Error("requireActivity");
        }
        AppCompatActivity activity = (AppCompatActivity) parentFragment.getActivity();
        if (activity == null) {
            throw new Error("requireActivity");
        }
        return activity;
    }

    /**
     * Identifies the library to browse. getLibrary, handleSearch2 and the empty-server check all
     * derive from this value.
     */
    protected abstract DeviceId getServer();

    /**
     * Tabs whose source offers no search return false, which hides the search action.
     */
    protected boolean isSearchable() {
        return true;
    }

    @Override
    public void onFragmentPrepareOptionsMenu(Fragment fragment, Menu menu) {
        super.onFragmentPrepareOptionsMenu(fragment, menu);
        MenuItem search = menu.findItem(R.id.upnp_cast_main_app_bar_search);
        if (search != null) {
            search.setVisible(isSearchable());
        }
    }

    /**
     * Looks the renderer up on every call, so a change in getServer() takes effect on the next
     * call without caching.
     */
    protected BrowseSource getLibrary() {
        DeviceId serverId = getServer();
        return RendererManager.getRendererByDescriptor(serverId);
    }

    /**
     * Only the top entry is touched: its fragment is asked to request storage permission. An empty
     * stack does nothing.
     */
    private void refreshTopBrowseFragment(Fragment parentFragment) {
        FragmentManager fm = parentFragment.getChildFragmentManager();
        int backStackSize = fm.getBackStackEntryCount();
        if (backStackSize > 0) {
            FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(backStackSize - 1);
            if (bse != null) {
                Fragment f = fm.findFragmentByTag(bse.getName());
                if (f != null && f instanceof MediaLibraryContainerFragment) {
                    MediaLibraryContainerFragment section = ((MediaLibraryContainerFragment) f);
                    section.requestStoragePermission();
                }
            } else {
                BaseApplication.assertFail();
            }
        }
    }

    /**
     * Builds a multi-line text dump of the panel visibilities and the child manager's state, for
     * diagnostics.
     */
    protected String getDebugState(Fragment parent) {
        StringBuilder sb = new StringBuilder();
        sb.append("mFragmentHolder.getVisibility=").append(fragmentHolder.getVisibility()).append("\n");
        sb.append("mMessageWrapper.getVisibility=").append(messageFrame.getVisibility()).append("\n");
        sb.append("mProgressWrapper.getVisibility=").append(progressFrame.getVisibility()).append("\n");

        FragmentManager fm = parent.getChildFragmentManager();
        sb.append("fm.isStateSaved()=").append(fm.isStateSaved()).append("\n");
        sb.append("fm.isDestroyed()=").append(fm.isDestroyed()).append("\n");
        sb.append("fm backstack:").append(fm.isStateSaved()).append("\n");
        // Lists back-stack entry names from the top of the stack down to the bottom.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (entry != null) {
                sb.append("  ").append(entry.getName()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Only an exact match with the server-tabs value counts as the tabs layout. Any other value,
     * including null, selects the single-folder layout.
     */
    protected boolean isServerTabsLayout() {
        return TextUtils.equals(layoutType, defaultLayoutType);
    }

}
