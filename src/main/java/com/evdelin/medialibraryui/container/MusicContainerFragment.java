/*
 * Base class for a fragment that shows one browsable music container. It inflates a list with a
 * fast scroller and progress and message panes. Subclasses supply the adapter, loader, cursor
 * parsing and reload; load results go either to a message pane or to onDataLoaded. Loading is
 * gated by mStarted and mReloadRequired: onStart and matching broadcasts call tryAndLoadMusicData,
 * which either asks for a reload or just redraws the rows. A media controller callback and a
 * broadcast receiver redraw the list when playback, metadata or content change, and the options
 * menu handles refresh, sort order, filters and adding stations, but only while this fragment is
 * in focus.
 */
package com.evdelin.medialibraryui.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdelin.medialibraryui.R;
import com.evdelin.activity.FeedbackActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.FeatureFlags;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.browse.PreferenceSchema;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.accounts.AuthManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.genre.BroadcastHelper;
import com.evdelin.genre.FavoritesDialogs;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.stations.dialog.AddStationDialogFragment;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.wrap.QueryResult;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.image.ImageLoader;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsHelper;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.Logger2;
import com.evdelin.view.RecyclerViewFastScroller;
import com.evdelin.view.SpaceItemDecoration;

/**
 * Also serves as the LoaderCallbacks for its subclass's loader. onCreateLoader delegates to
 * createLoader, and onLoadFinished filters out error results before onDataLoaded sees a cursor.
 */
public abstract class MusicContainerFragment extends Fragment implements LoaderManager.LoaderCallbacks<EntryCursorBase> {

    private static final String LOG_TAG = "a";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    private MusicContainerListener mListener;
    private MediaControllerCompat mMediaController;
    private MediaControllerCompat.Callback mMediaCallback;
    /**
     * True between onStart and onStop. While it is false, tryAndLoadMusicData returns at once, so
     * reload requests only leave their flags set until the next start.
     */
    private boolean mStarted = false;
    /**
     * When true, tryAndLoadMusicData calls requestReload instead of only redrawing. This class
     * only ever sets it to true: at creation, on loader reset and on matching broadcasts.
     */
    protected boolean mReloadRequired = true;
    protected RecyclerView mRecyclerView;
    RecyclerViewFastScroller mFastScroller;
    private View mProgressFrame;
    private TextView mProgressText;
    private View mMessageFrame;
    private TextView mMessageText;
    private Button mMessageButton;
    private Button mSecondaryButton;
    private static boolean sPermissionPromptShown = true;
    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private int mPermissionRequestCode = 1;
    /**
     * Sent to analytics with each permission result. It keeps its previous value when the renderer
     * reports no permission name.
     */
    private String mPermissionName = "UNKNOWN";
    /**
     * tryAndLoadMusicData passes this as forceCreate to requestReload and then clears it. The
     * broadcast receiver sets it, so reloads triggered by broadcasts are forced.
     */
    public boolean mLoadPending = false;

    /**
     * A non-null applied filter turns the filter menu item into a clear action. clearFilters and
     * the filter menu item reset it.
     */
    protected PreferenceStore mAppliedFilter;
    /**
     * Filter to use on the next reload. It is set by createFilter when the stored filter is
     * enabled, or by the filter menu item.
     */
    public PreferenceStore mPendingFilter;
    /**
     * Filter schema taken from the browse source by createFilter. The filter menu item is shown
     * only while this is non-null.
     */
    protected PreferenceSchema mFilterSpec;

    public MusicContainerListener getListener() {
        return mListener;
    }

    public void setListener(MusicContainerListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onCreate() : " + getTag());

        // Ensures that the first onStart after creation asks for a reload rather than only
        // redrawing.
        mReloadRequired = true;
        setHasOptionsMenu(true);

        // Registered with the application context here and removed in onDestroy, so broadcasts
        // still arrive while the fragment is stopped. They then only set flags, and the load waits
        // for onStart.
        BroadcastHelper.registerReceiver(BaseApplication.getAppContext(), mRefreshReceiver );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onCreateView()");

        View view = inflater
                .inflate(R.layout.fragment_mymusic_container, container, false);

        mRecyclerView = view.findViewById(R.id.mymusic_fragment_recycler_view);
        // Each created view gets a fresh adapter from the subclass. The linear layout manager set
        // next is the default until setupLayoutManager replaces it.
        mRecyclerView.setAdapter(createAdapter(mRecyclerView));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mFastScroller = view.findViewById(R.id.fastscroller);
        if (mFastScroller != null) {
            mFastScroller.setRecyclerView(mRecyclerView);
            // The scroller's bubble and handle are built only once, when the scroller has no
            // handle yet.
            if (mFastScroller.getHandle() == null) {
                mFastScroller.setupViews(R.layout.recycler_view_fast_scroller,
                        R.id.fastscroller_bubble,
                        R.id.fastscroller_handle);
            }
            // Starts hidden. updateFastScroller shows it later when the container is long enough.
            setFastScrollerVisible(view, false);
        }

        mProgressFrame = view.findViewById(R.id.mymusic_fragment_progress_frame);
        mProgressText = mProgressFrame.findViewById(R.id.mymusic_fragment_progress_text);
        mMessageFrame = view.findViewById(R.id.mymusic_fragment_message_frame);
        mMessageText = mMessageFrame.findViewById(R.id.mymusic_fragment_message);
        mMessageButton = mMessageFrame.findViewById(R.id.mymusic_fragment_message_button);
        // The action depends on the string id that showMessageWithSecondary stored as this
        // button's tag. A missing tag, or any id not matched below, leads to a forced reload. For
        // example, showMessageText stores 0, which falls into the final else branch.
        mMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                Integer type = (Integer) v.getTag(R.id.tag_medialibraryui_message_id);
                if (type == null) {
                    requestReload(true);
                } else if (type == R.string.media_library_select_media_library) {
                    if (getListener() != null) {
                        getListener().onSelectMediaLibrary();
                    }
                } else if (type == R.string.media_library_select_foldername_folder) {
                    if (getListener() != null) {
                        getListener().onSelectFolder();
                    }
                } else if (type == R.string.zmp_grant_media_store_provider_permission) {
                    // If a permission dialog was opened, reloading is left to
                    // onRequestPermissionsResult. If the permission is already granted or has no
                    // name, the reload happens at once.
                    if (requestStoragePermission()) {
                        return;
                    }
                    requestReload(true);
                } else if (type == R.string.zmp_add_station) {
                    openAddStation();
                } else {
                    requestReload(true);
                }
            }
        });

        mSecondaryButton = mMessageFrame.findViewById(R.id.mymusic_fragment_secondary_message_button);
        // Only the sign-in id is acted on. A missing tag or any other id goes to assertFail.
        mSecondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Integer type = (Integer) v.getTag(R.id.tag_medialibraryui_message_id);
                if (type == null) {
                    BaseApplication.assertFail();
                } else if (type == R.string.zmp_sign_in_tc) {
                    AuthManager.startSignIn(activity);
                } else {
                    BaseApplication.assertFail();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns true only when a system permission dialog was actually requested. The permission
     * name is the description of the renderer for getMediaLibrary(). An empty or null name, or a
     * permission already granted, returns false without any prompt.
     */
    public boolean requestStoragePermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        String permission = RendererManager.getRendererByDescriptor(getMediaLibrary()).getDescription();
        if (permission != null) {
            // A null description keeps the name recorded by the previous call.
            mPermissionName = permission;
        }

        if (!TextUtils.isEmpty(permission) &&
            ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            requestPermissions(new String[]{permission}, mPermissionRequestCode);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for mPermissionRequestCode with exactly one permission and one grant
        // result is handled. Empty arrays, such as from an interrupted request, are ignored.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (requestCode == mPermissionRequestCode) {
            if (permissions.length != 1  || grantResults.length != 1) {
                return;
            }
            // After a denial, a rationale being available means the user can still be asked, so
            // the denial is only logged. Otherwise the system will not prompt again, so the user
            // is told to grant the permission in Settings.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Permission was denied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                    Analytics.create(activity).logPermission(mPermissionName, "Denied");
                } else {
                    DialogHelper.showMessage(activity, "Please enable the storage permission using the Android Settings app." +
                                                                       " Go to Applications -> Raydio -> Permissions");
                    Analytics.create(activity).logPermission(mPermissionName, "Dontask");
                }
            } else {
                // Permission was granted. Reload the list, now that I have permission.
                if (getListener() != null) {
                    // The reload after a grant goes through the listener, not through
                    // requestReload.
                    getListener().onReload();
                } else {
                    BaseApplication.assertFail();
                }
                Analytics.create(activity).logPermission(mPermissionName, "Granted");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onDestroy(), FRAG=" + getFragmentName());

        // The listener, views, filters and the receiver are released here, not in onDestroyView,
        // so they live as long as the fragment instance.
        mListener = null;

        // Mirrors the registration in onCreate, so the receiver stops calling into this destroyed
        // fragment.
        BroadcastHelper.unregisterReceiver(BaseApplication.getAppContext(), mRefreshReceiver);

        if (mRecyclerView != null) {
            // The adapter is detached from the list before the list reference is dropped.
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mFastScroller = null;

        mProgressFrame = null;
        mProgressText = null;
        mMessageFrame = null;
        mMessageText = null;
        mMessageButton = null;

        mAppliedFilter = null;
        mPendingFilter = null;
        mFilterSpec = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onStart(), FRAG=" + getFragmentName());

        // mStarted has to be set before the call, because tryAndLoadMusicData does nothing while
        // it is false.
        mStarted = true;
        tryAndLoadMusicData();
    }

    /**
     * Called when the view is created and again by every resetAdapter call, so each call should
     * return a new adapter for the given list.
     */
    protected abstract RecyclerView.Adapter createAdapter(RecyclerView recyclerView);

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onResume(), FRAG=" + getFragmentName());

        // If onStart was skipped or mStarted was cleared, resuming marks the fragment as started,
        // but it does not load.
        if (! mStarted) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: mStarted=false, FRAG=" + getFragmentName());
            mStarted = true;
        }
    }

    @Override
    public void onStop() {
        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onStop(), FRAG=" + getFragmentName());

        // After this, refresh broadcasts only set the reload flags. The load waits for the next
        // onStart.
        mStarted = false;

        if (mMediaController != null && mMediaCallback != null) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "UnInstalling MediaControllerCompat.Callback: FRAG=" + getFragmentName());
            // The callback is removed from the same controller it was registered on, then nulled
            // so installMediaCallback registers a new one after restart.
            mMediaController.unregisterCallback(mMediaCallback);
            mMediaCallback = null;
        }

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity may not have a media controller yet at attach time. In that case
        // installMediaCallback returns quietly, and tryAndLoadMusicData and ensureMediaCallback
        // try again later.
        installMediaCallback();
    }

    /**
     * Does nothing unless the fragment is started and attached. When a reload is required, it
     * passes mLoadPending as forceCreate. Example: the first onStart gives requestReload(false),
     * while a matching broadcast while started sets both flags and gives requestReload(true).
     * Otherwise it only redraws the rows from the existing adapter.
     */
    protected void tryAndLoadMusicData() {

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "LIFECYCLE: tryAndLoadMusicData: mStarted=" + mStarted +
                    ", mReloadRequired=" + mReloadRequired + ", FRAG=" + getFragmentName() +
                    ", ID=" + getContainer().getUniqueId() + ", this=" + this);
            if (isResumed() && ! mStarted) {
                Logger2.verbose(
                        LOG_TAG, "LIFECYCLE: tryAndLoadMusicData: " +
                        "isResumed() && ! mStarted : FRAG=" + getFragmentName() + ", this=" + this);
            }
        }

        if (!mStarted) return;

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mReloadRequired) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE:   calling loadMusicData(), FRAG=" + getFragmentName());
            requestReload(mLoadPending);
            mLoadPending = false;
        } else {
            if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE:   calling notifyDataSetChanged(), FRAG=" + getFragmentName());
            // Relies on the view and adapter existing, since this path is reached only while the
            // fragment is started.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        installMediaCallback();
    }

    /**
     * Public hook so the owner can retry the registration once the activity has a media
     * controller.
     */
    public void ensureMediaCallback() {
        installMediaCallback();
    }

    private void installMediaCallback() {
        // A non-null callback marks that registration is done, so repeated calls never register
        // twice.
        if (mMediaCallback != null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Kept in a field so that onStop unregisters from the same controller.
        mMediaController = MediaControllerCompat.getMediaController(activity);
        if (mMediaController == null) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "NOT Installing MediaControllerCompat.Callback because controller=NULL: FRAG=" + getFragmentName());
            return;
        }

        if (DEBUG) Logger2.verbose(LOG_TAG, "Installing MediaControllerCompat.Callback: FRAG=" + getFragmentName());
        // Both playback state and metadata changes redraw every row. The null checks cover events
        // that arrive after onDestroy has dropped the list.
        mMediaCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (DEBUG) Logger2.debug(LOG_TAG, "MediaControllerCompat.Callback.onPlaybackStateChanged()");
                if (mRecyclerView == null) {
                    return;
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                if (DEBUG) Logger2.debug(LOG_TAG, "MediaControllerCompat.Callback.onMetadataChanged(), FRAG=" + getFragmentName());
                if (mRecyclerView == null) {
                    return;
                }
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        };
        mMediaController.registerCallback(mMediaCallback);
    }

    /**
     * Uses a grid when useGridLayout() is true, which is the default, and a spaced linear list
     * otherwise. Example: with 1 header and 3 columns, item 0 spans all 3 columns and later items
     * take 1 column each, so they sit three to a row.
     */
    public void setupLayoutManager() {
        if (getActivity() == null) {
            return;
        }
        LinearLayoutManager layoutManager;
        if (useGridLayout()) {
            final int headerCount = getHeaderCount();
            final int columns = getResources().getInteger(R.integer.mymusic_grid_columns);
            GridLayoutManager glManager = new GridLayoutManager(getActivity(), columns);
            layoutManager = glManager;
            glManager.setSpanSizeLookup(
                    new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize (int itemIndex) {
                            // Headers span the full row
                            return itemIndex < headerCount ? columns : 1;
                        }
                    });
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.addItemDecoration(new SpaceItemDecoration(getActivity().getApplicationContext()));
        }
        if (mRecyclerView == null) {
            BaseApplication.assertFail();
            return;
        }
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(false);
    }

    /**
     * The fast scroller shows only for a primary device with more than 50 items. For example, 51
     * items show it and 50 items hide it.
     */
    protected void updateFastScroller(int itemCount) {
        boolean enabled = getContainer().getDeviceId().isPrimary();
        boolean fastScrollerVisible = enabled && itemCount > 50;

        setFastScrollerVisible(getView(), fastScrollerVisible);
    }

    /**
     * The scroller and its track are toggled together, and the standard scrollbar is turned off
     * while the scroller is visible, so only one of them shows at a time.
     */
    private void setFastScrollerVisible(View view, boolean isVisible) {
        if (view == null) {
            BaseApplication.assertFail();
            return;
        }

        if (mFastScroller != null) {
            mFastScroller.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.fastscroller_track)
                .setVisibility(isVisible ? View.VISIBLE : View.GONE);
            mRecyclerView.setVerticalScrollBarEnabled(!isVisible);
        }
    }

    /**
     * Looks the controller up again on each call instead of returning the cached mMediaController.
     * Returns null when the fragment is detached.
     */
    public MediaControllerCompat getMediaController() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return MediaControllerCompat.getMediaController(activity);
        }
        return null;
    }

    /**
     * The list, progress frame and message frame are mutually exclusive; showRecyclerView,
     * showProgress and the showMessage methods each make one of them visible.
     */
    protected void showRecyclerView() {
        mProgressFrame.setVisibility(View.GONE);
        mMessageFrame.setVisibility(View.GONE);
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Id 0 and no button text give a Reload button whose click reloads with forced create.
     */
    protected void showMessageText(String text) {
        showMessage(text, null, 0);
    }

    /**
     * The secondary id serves as the primary button's text and tag and also as the secondary
     * button's text and tag.
     */
    protected void showMessageResWithSecondary(int message_ResId, int message_ResId2) {
        showMessage(getString(message_ResId), getString(message_ResId2), message_ResId2);
    }

    /**
     * The message id doubles as the button tag, so a click reloads unless the id matches one of
     * the special cases in the click handler.
     */
    protected void showErrorMessage(int message_ResId) {
        showMessage(getString(message_ResId), null, message_ResId);
    }

    protected void showMessage(String text, String buttonText, int messageId) {
        showMessageWithSecondary(text, buttonText, messageId, 0);
    }

    protected void showMessageWithSecondary(String text, String buttonText, int messageId, int messageId2) {
        mProgressFrame.setVisibility(View.GONE);
        mMessageFrame.setVisibility(View.VISIBLE);
        mMessageText.setText(text);
        mMessageButton.setVisibility(View.VISIBLE);
        // The main button's click handler reads this tag to choose its action.
        mMessageButton.setTag(R.id.tag_medialibraryui_message_id, messageId);

        if (buttonText == null) {
            mMessageButton.setText(R.string.zmp_reload);
        } else {
            mMessageButton.setText(buttonText);
        }

        // Passing 0 for messageId2 hides the secondary button.
        setSecondaryButton(messageId2);

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }

        // The adapter is replaced so that rows from an earlier load are not kept behind the
        // message.
        resetAdapter();
    }

    protected void showMessageRes(int message_ResId) {
        showMessageNoButton(message_ResId, 0);
    }

    /**
     * Same as showMessageWithSecondary but with no main button, so the message itself offers no
     * reload.
     */
    protected void showMessageNoButton(int message_ResId, int message_ResId2) {
        mProgressFrame.setVisibility(View.GONE);
        mMessageFrame.setVisibility(View.VISIBLE);
        mMessageText.setText(message_ResId);
        mMessageButton.setVisibility(View.GONE);

        setSecondaryButton(message_ResId2);

        if (mRecyclerView != null) {
             mRecyclerView.setVisibility(View.GONE);
        }

        resetAdapter();
    }

    protected void setSecondaryButton(int message_ResId2) {
        // 0 means no secondary button. Any other value is used as both the string resource and the
        // click tag.
        if (message_ResId2 == 0) {
            mSecondaryButton.setVisibility(View.GONE);
        } else {
            mSecondaryButton.setVisibility(View.VISIBLE);
            mSecondaryButton.setText(message_ResId2);
            mSecondaryButton.setTag(R.id.tag_medialibraryui_message_id, message_ResId2);
        }
    }

    /**
     * A "connecting to" line naming the source is shown only for libraries whose id matches the
     * UPNP provider. Otherwise only the progress frame appears.
     */
    protected void showProgress() {
        if (getActivity() == null) {
            return;
        }

        mProgressText.setVisibility(View.GONE);
        DeviceId id = getMediaLibrary();
        if (id != null && id.matchesProvider("UPNP")) {
            BrowseSource source = RendererManager.getRendererByDescriptor(id);
            String text = mProgressText.getContext().getString(
                    R.string.zmp_connecting_to_x,
                    source.getTitle());
            mProgressText.setText(text);
            mProgressText.setVisibility(View.VISIBLE);
        }

        mProgressFrame.setVisibility(View.VISIBLE);
        mMessageFrame.setVisibility(View.GONE);
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    protected boolean isMessageShown() {
        return mMessageFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Swaps in a fresh adapter from createAdapter. It does nothing before the view exists or after
     * onDestroy.
     */
    public void resetAdapter() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(createAdapter(mRecyclerView));
        }
    }

    @Override
    public void onLoadFinished(Loader<EntryCursorBase> loader, EntryCursorBase cursor) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "LIFECYCLE: onLoadFinished: cursor.getCount()="
                + (cursor == null ? "NULL" : cursor.getCount()) + ", FRAG=" + getFragmentName());

        if (cursor == null) {
            showErrorMessage(R.string.media_library_error_getting_data1);
            return;
        }
        QueryResult result = parseCursor(cursor);
        PagingDataSource pagingDataSource = result.getRowCursor();
        if (pagingDataSource == null) {
            showErrorMessage(R.string.media_library_error_getting_data1);
            return;
        }
        // This check must stay ahead of the generic getErrorCode() != 0 check below, because the
        // permission-denied id is also nonzero. Unlike the other errors, it does not clear
        // filters.
        if (pagingDataSource.getErrorCode() == R.string.zmp_permission_denied_media_store_provider) {
            // Ask for the permission only the first time it is reported as denied
            if (sPermissionPromptShown) {
                requestStoragePermission();
                sPermissionPromptShown = false;
            }
            showMessageResWithSecondary(pagingDataSource.getErrorCode(),
                                        R.string.zmp_grant_media_store_provider_permission);
            return;
        }
        // Extra text wins over an error code. A result that carries both shows the extra text.
        if (pagingDataSource.getExtra() != null) {
            clearFilters();
            showMessageText(pagingDataSource.getExtra());
            return;
        }
        if (pagingDataSource.getErrorCode() != 0) {
            clearFilters();
            showErrorMessage(pagingDataSource.getErrorCode());
            return;
        }

        // The subclass receives the raw cursor. The parsed result is used only for these checks.
        onDataLoaded(loader, cursor);
    }

    /**
     * Called only for cursors that passed every error check in onLoadFinished.
     */
    protected abstract void onDataLoaded(Loader<EntryCursorBase> loader, EntryCursorBase cursor);

    /**
     * Called only with a non-null cursor.
     */
    protected abstract QueryResult parseCursor(Cursor cursor);

    protected void clearFilters() {
        // After an error, filters are cleared, but only for containers of entity type 22.
        if (getContainer().getEntityType() != 22) {
            return;
        }

        // Both the applied and the pending filter stores are cleared, so the next reload runs
        // unfiltered.
        if (mAppliedFilter != null) {
            mAppliedFilter.clearAll();
        }
        if (mPendingFilter != null) {
            mPendingFilter.clearAll();
        }
    }

    @Override // LoaderManager.LoaderCallbacks
    public Loader<EntryCursorBase> onCreateLoader(int id, Bundle args) {
        if (DEBUG) Logger2.verbose(
                LOG_TAG, "LIFECYCLE: onCreateLoader(), FRAG=" + getFragmentName());

        // Delegates to the subclass. The id and args are whatever its LoaderManager call passed.
        return createLoader(id, args);
    }

    protected abstract Loader<EntryCursorBase> createLoader(int id, Bundle args);

    @Override // LoaderManager.LoaderCallbacks
    public void onLoaderReset(Loader<EntryCursorBase> loader) {
        if (DEBUG) Logger2.verbose(
                LOG_TAG, "LIFECYCLE: onLoaderReset(), FRAG=" + getFragmentName());

        // The old cursor is no longer valid, so the adapter is replaced and the next
        // tryAndLoadMusicData will request a reload.
        resetAdapter();
        mReloadRequired = true;
    }

    /*package*/ abstract String getFragmentName();

    /**
     * onPrepareOptionsMenu compares this with 16.
     */
    protected abstract int getFragmentType();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() == null) {
            return;
        }
        // Several container fragments may add to one menu. Checking for the sort item keeps the
        // menu resource from being inflated twice.
        if (menu.findItem(R.id.music_container_sort) == null) {
            inflater.inflate(R.menu.music_container_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Fragments that are not in focus leave the shared menu as they found it.
        if (!isActiveFragment()) {
            return;
        }

        ContainerEntry container = getContainer();
        MenuItem albumSort = menu.findItem(R.id.music_container_sort);
        if (albumSort != null) {
            BrowseSource mlds = RendererManager.getRendererByDescriptor(container.getDeviceId());
            FeatureFlags cacheType = mlds.getActions(container);
            // For a primary source and fragment type 16, the sort submenu is hidden whatever
            // actions the source reports.
            if (mlds.getSource().isPrimary() && getFragmentType() == 16) {
                cacheType = null;
            }
            if (cacheType != null) {
                menu.findItem(R.id.music_container_sort).setVisible(true);
                menu.findItem(R.id.album_sort_default).setVisible(cacheType.isPlaybackAllowed());
                menu.findItem(R.id.album_sort_filename).setVisible(cacheType.isRemoteAllowed());
                menu.findItem(R.id.album_sort_tracknumber).setVisible(cacheType.isOfflineAllowed());
                // The saved sort order picks the checked item. Any value not listed, including the
                // "default" stored by applySortOrder, falls into the final else branch.
                String currentSortOrder = MediaLibraryStore.getSortOrder(activity, container);
                if (TextUtils.equals(currentSortOrder, "artist")) {
                    menu.findItem(R.id.album_sort_artist).setChecked(true);
                } else if (TextUtils.equals(currentSortOrder, "title")) {
                    menu.findItem(R.id.album_sort_title).setChecked(true);
                } else if (TextUtils.equals(currentSortOrder, "fname")) {
                    menu.findItem(R.id.album_sort_filename).setChecked(true);
                } else if (TextUtils.equals(currentSortOrder, "tracknum")) {
                    menu.findItem(R.id.album_sort_tracknumber).setChecked(true);
                } else {
                    // Default sorting changes according to Media Library
                    if (cacheType.isPlaybackAllowed()) {
                        menu.findItem(R.id.album_sort_default).setChecked(true);
                    } else {
                        menu.findItem(R.id.album_sort_title).setChecked(true);
                    }
                }
            } else {
                menu.findItem(R.id.music_container_sort).setVisible(false);
            }
        }

        MenuItem filter = menu.findItem(R.id.music_container_filter);
        if (filter != null) {
            // The item is visible only when a filter schema exists. Its title reads clear-filter
            // while an applied filter is set.
            filter.setVisible(mFilterSpec != null);
            String title;
            if (mAppliedFilter == null) {
                title = activity.getString(R.string.zmp_filter);
            } else {
                title = activity.getString(R.string.zmp_clear_filter_tc);
            }
            filter.setTitle(title);
        }

        // The add-station item is only ever made visible here, never hidden.
        if (ZooterRadioProvider.isMyStations(container)) {
            MenuItem station = menu.findItem(R.id.music_container_add_station);
            if (station != null) {
                station.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false when not in focus, so another fragment gets the chance to handle the item.
        if (!isActiveFragment()) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (item.getItemId() == R.id.mymusic_refresh_menu_item_id) {
            // Refresh clears the image cache, deactivates the current renderer and then forces a
            // reload.
            ImageLoader.clearCache(activity.getApplicationContext());
            RendererManager.getCurrentRenderer().setActive(false);
            requestReload(true);
            return true;
        } else if (item.getItemId() == R.id.music_container_add_station) {
            openAddStation();
            return true;
        } else if (item.getItemId() == R.id.album_sort_default) {
            applySortOrder(item, "default");
            return true;
        } else if (item.getItemId() == R.id.album_sort_title) {
            applySortOrder(item, "title");
            return true;
        } else if (item.getItemId() == R.id.album_sort_artist) {
            applySortOrder(item, "artist");
            return true;
        } else if (item.getItemId() == R.id.album_sort_filename) {
            applySortOrder(item, "fname");
            return true;
        } else if (item.getItemId() == R.id.album_sort_tracknumber) {
            applySortOrder(item, "tracknum");
            return true;
        } else if (item.getItemId() == R.id.music_container_filter) {
            // With no applied filter, creates an enabled pending filter keyed by the container's
            // unique id. Otherwise it clears the applied filter and drops the pending one. Either
            // way a forced reload follows.
            if (mFilterSpec != null) {
                if (mAppliedFilter == null) {
                    mPendingFilter = new PreferenceStore(
                            activity.getApplicationContext(), getContainer().getUniqueId(), mFilterSpec);
                    mPendingFilter.enable();
                } else {
                    mAppliedFilter.clearAll();
                    mPendingFilter = null;
                }
                requestReload(true);
            } else {
                BaseApplication.assertFail();
            }
            return true;
        }

        return false;
    }

    /**
     * In focus when this fragment sits in the holder and either the back stack is non-empty or it
     * is a root level outside the default layout. An ItemSection outside the holder is in focus
     * when the back stack is empty and the default layout is on. Without a parent fragment it is
     * never in focus.
     */
    private boolean isActiveFragment() {
        if (getActivity() == null) {
            return false;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (fragmentManager.findFragmentById(R.id.mymusic_frag_holder) == this) {
            // If the top level fragment, then it's in focus.
            if (backStackCount > 0) {
                return true;
            }
            if (isRootLevel() && !isMediaLibraryDefault()) {
                return true;
            }
        } else if (this instanceof ItemSection) {
            // The media library position is in focus if we've backed up to it.
            if (backStackCount <= 0 && isMediaLibraryDefault()) {
                return true;
            }
        }
        return false;
    }

    private void applySortOrder(MenuItem item, String sortOrder) {
        // The item is checked right away and the order is saved before the forced reload, so the
        // reload reads the new order.
        item.setChecked(true);
        ContainerEntry container = getContainer();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MediaLibraryStore.setSortOrder(activity, container, sortOrder);
        }
        requestReload(true);
    }

    /**
     * Works only inside an AppCompatActivity. A null feedback text opens nothing.
     */
    public void sendFeedback() {
        if (!(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        final String feedbackText = getFeedbackText();

        if (feedbackText != null) {
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, feedbackText);
            startActivity(intent);
        }
    }

    protected abstract String getFeedbackText();

    public abstract boolean isRootLevel();

    protected abstract ContainerEntry getContainer();

    /**
     * A refresh action reloads only when its entity type matches this container; a missing extra
     * reads as 0. A sign-in status change always reloads. A content change only redraws the rows
     * in place without loading.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.verbose(LOG_TAG, "ZooterBroadcast: intent.getAction()=" + intent.getAction());

                final String action = intent.getAction();
                if ("zooter.refresh.action".equals(action)) {
                    int refreshEntityType = intent.getIntExtra("zooter_intextra_entitytype", 0);
                    Logger2.verbose(LOG_TAG, "    refreshEntityType=" + refreshEntityType +
                            ", containerEntityType=" + getContainer().getEntityType());

                    if (refreshEntityType == getContainer().getEntityType()) {
                        mReloadRequired = true;
                        mLoadPending = true;
                        tryAndLoadMusicData();
                    }
                } else if ("zooter.signinstatus.changed".equals(action)) {
                    mReloadRequired = true;
                    mLoadPending = true;
                    tryAndLoadMusicData();
                } else if ("zooter.entitycontent.changed".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    }
                }
            }
        };

    /**
     * Reports true after assertFail when detached. Special devices never count as default;
     * otherwise the layout setting must equal the server-tabs value.
     */
    private boolean isMediaLibraryDefault() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            BaseApplication.assertFail();
            return true;
        }
        if (getContainer().getDeviceId().isSpecial()) {
            return false;
        }
        return TextUtils.equals(MediaLibrarySettingsHelper.getLayoutType(activity),
                               MediaLibrarySettingsHelper.getServerTabsValue(activity));
    }

    /**
     * The filter schema comes from the container's browse source. A stored filter becomes the
     * pending filter only if it is saved as enabled.
     */
    protected void createFilter() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        BrowseSource mediaLibraryDescriptiorSource = RendererManager.getRendererByDescriptor(getContainer().getDeviceId());
        mFilterSpec = mediaLibraryDescriptiorSource.getInfo(getContainer());
        if (mFilterSpec != null) {
            PreferenceStore pendingFilter = new PreferenceStore(activity.getApplicationContext(),
                    getContainer().getUniqueId(), mFilterSpec);
            if (pendingFilter.isEnabled()) {
                mPendingFilter = pendingFilter;
            }
        }
    }

    /**
     * Returns the parent's child manager, or null when this fragment is not nested, which makes
     * isActiveFragment return false.
     */
    protected FragmentManager getParentFragmentManager() {
        Fragment parentFragment = getParentFragment();
        return parentFragment == null ? null : parentFragment.getChildFragmentManager();
    }

    /**
     * Number of leading items that span the whole grid row in setupLayoutManager.
     */
    public int getHeaderCount() {
        return 0;
    }

    public boolean useGridLayout() {
        return true;
    }

    /**
     * forceCreate is true for user actions and broadcast-driven reloads, and false for the first
     * start.
     */
    protected abstract void requestReload(boolean forceCreate);

    protected abstract DeviceId getMediaLibrary();

    /**
     * Implemented by the owner of this fragment. This class calls onReload, onSelectMediaLibrary
     * and onSelectFolder.
     */
    public interface MusicContainerListener {
        void onRetry();
        void onReload();
        void onItemAction(View item, MediaLibraryPath path, MediaNode node);
        void onSelectMediaLibrary();
        void onSelectFolder();
        void logPermissionEvent(String status, String permissionName);

    }

    protected void openAddStation() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FavoritesDialogs.showCreateStationDialog(activity);
    }

    /**
     * Only audio entries open the edit dialog. Any other node is ignored.
     */
    protected void showAddStationDialog(MediaNode entry) {
        if (entry instanceof AudioEntry) {
            AddStationDialogFragment.newEditInstance((AudioEntry) entry)
                    .show(getChildFragmentManager(), "addstationdialogfragment");
        }
    }

}
