/*
 * Shows one container's entries in a RecyclerView fed by a MediaLoader whose query carries the
 * pending filter and a force-refresh flag. The container and path come either straight from
 * putArguments or, for a fragment rebuilt from its arguments, by decoding them in onCreate before
 * super.onCreate and createFilter run. requestReload starts or restarts the single loader, and
 * onDataLoaded records the applied filter, fixes the layout on the first load and installs a fresh
 * ContainerAdapter over the result. The adapter puts at most one header row before the entries and
 * routes row taps back to onEntryClicked and onEntryMenuClicked.
 */
package com.evdelin.medialibraryui.container;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.SearchForm;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.wrap.QueryResult;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.MediaLoader;
import com.evdelin.h.loaders.SimpleEntryCursor;
import com.evdelin.image.ImageLoader;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.MediaEntry;
import com.evdelin.http.UriEntry;
import com.evdelin.medialibraryui.R;
import com.evdelin.medialibraryui.adapter.SectionAdapter;
import com.evdelin.medialibraryui.container.viewholder.BasicSearchViewHolder;
import com.evdelin.medialibraryui.container.viewholder.FilterViewHolder;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsHelper;
import com.evdelin.medialibraryui.util.IconResolver;
import com.evdelin.metadata.encoding.MetadataDecoder;
import com.evdelin.metadata.encoding.MetadataEncoder;
import com.evdelin.paging.adapter.PagingAdapter;
import com.evdelin.queue.PlaybackQueueManager;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue.QueueHelper;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.QueueItem;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Lists one container of a browse source: a search or filter row when the source offers one, then
 * the container's entries, paged in as they scroll into view. Tapping a container hands it to the
 * listener, which opens it; tapping a track plays the container from that track.
 */
public class MediaLibraryContainerFragment extends MusicContainerFragment {

    /**
     * The same id serves initLoader and restartLoader, so a forced reload replaces the one loader
     * instead of adding a second.
     */
    private static final int LOADER_ID = 1;
    /**
     * Positions below getHeaderCount() use the search or filter type; every other position is an
     * entry row.
     */
    private static final int VIEW_TYPE_SEARCH = 1;
    private static final int VIEW_TYPE_FILTER = 2;
    private static final int VIEW_TYPE_ENTRY = 3;

    /**
     * Set by putArguments on the same instance, or decoded from the arguments in onCreate when
     * still null.
     */
    private ContainerEntry container;
    private MediaLibraryPath path;
    /**
     * Holds the flag of the last requestReload until createLoader copies it into the query
     * options.
     */
    private boolean forceRefresh;
    /** The entity type of the listed entries, known from the first load on; -1 before it. */
    private int listType = -1;

    /**
     * The container is kept in the fragment, and encoded in the arguments so that a fragment made
     * anew from them (as on rotation) gets it back.
     */
    public static MediaLibraryContainerFragment putArguments(MediaLibraryContainerFragment fragment,
            ContainerEntry container, MediaLibraryPath path, boolean allowBackButton,
            String transitionName, boolean rootLevel) {
        // Setting the fields directly lets onCreate skip decoding when this same instance is
        // shown.
        fragment.container = container;
        fragment.path = path;
        Bundle args = new Bundle();
        // The container is encoded with the app's version code, and decoded again in onCreate.
        ByteBuffer encoded = MetadataEncoder.encode(BaseApplication.getVersionCode(), container);
        // The array is sized to the bytes between the buffer's position and limit, and get(bytes)
        // copies exactly that range.
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        args.putByteArray("container", bytes);
        // A null path is stored as null and comes back as null in onCreate, without going through
        // fromFullPath.
        args.putString("path", path == null ? null : path.getFullPath());
        args.putBoolean("allowBackButton", allowBackButton);
        args.putString("transitionName", transitionName);
        args.putBoolean("rootLevel", rootLevel);
        fragment.setArguments(args);
        return fragment;
    }

    public static MediaLibraryContainerFragment newInstance(ContainerEntry container,
            MediaLibraryPath path, boolean allowBackButton, boolean rootLevel) {
        // No transition name is stored, so onViewCreated sets a null transition name on the view.
        return putArguments(new MediaLibraryContainerFragment(), container, path, allowBackButton,
                null, rootLevel);
    }

    public static MediaLibraryContainerFragment newInstanceWithTransition(ContainerEntry container,
            MediaLibraryPath path, boolean allowBackButton, String transitionName, boolean rootLevel) {
        return putArguments(new MediaLibraryContainerFragment(), container, path, allowBackButton,
                transitionName, rootLevel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null only when the fragment was made from its arguments alone, as after recreation; then
        // the container and path are rebuilt from the bundle.
        if (container == null) {
            container = (ContainerEntry) MetadataDecoder.decode(
                    ByteBuffer.wrap(getArguments().getByteArray("container")));
            String fullPath = getArguments().getString("path");
            path = fullPath == null ? null : MediaLibraryPath.fromFullPath(fullPath);
        }
        super.onCreate(savedInstanceState);
        createFilter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The name is null for fragments made by newInstance.
        view.setTransitionName(getArguments().getString("transitionName"));
    }

    @Override
    public String getFragmentName() {
        return container.getTitle();
    }

    @Override
    protected int getFragmentType() {
        return container.getEntityType();
    }

    @Override
    public boolean isRootLevel() {
        // Read from the arguments on each call, so it survives recreation without a field.
        return getArguments().getBoolean("rootLevel");
    }

    @Override
    protected ContainerEntry getContainer() {
        return container;
    }

    @Override
    protected DeviceId getMediaLibrary() {
        return container.getDeviceId();
    }

    @Override
    protected String getFeedbackText() {
        return "Path: " + getArguments().getString("path")
                + ", back=" + getArguments().getBoolean("allowBackButton") + "\n"
                + MediaEntry.formatDetails(container);
    }

    @Override
    public boolean useGridLayout() {
        // Until the first load finishes, listType is -1 and the setting is looked up for that
        // value.
        return MediaLibrarySettingsHelper.isGridLayoutEnabled(getActivity(), listType);
    }

    @Override
    public int getHeaderCount() {
        // One row for the search box or the filter spinners, while a filter is pending or applied.
        return mFilterSpec != null && mPendingFilter != null ? 1 : 0;
    }

    @Override
    public void requestReload(boolean forceCreate) {
        // Without an activity the call returns early, leaving mReloadRequired as it was so a later
        // call still reloads.
        if (getActivity() == null) {
            return;
        }
        mReloadRequired = false;
        // Stored before the loader call because createLoader reads it; initLoader reuses an
        // existing loader with this id and then createLoader is not called, so only restartLoader
        // is sure to pass the new flag on.
        forceRefresh = forceCreate;
        showProgress();
        if (forceCreate) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    protected Loader<EntryCursorBase> createLoader(int id, Bundle args) {
        // The options are a snapshot taken when the loader is built; changing the filter
        // afterwards has no effect until the loader is restarted.
        BrowseSource.QueryOptions options = new BrowseSource.QueryOptions();
        options.filter = mPendingFilter;
        options.forceRefresh = forceRefresh;
        // A loader can outlive the activity across a configuration change, so it is given the
        // application context.
        return new MediaLoader(getActivity().getApplicationContext(), container, options, true);
    }

    @Override
    protected QueryResult parseCursor(Cursor cursor) {
        return new SimpleEntryCursor(cursor);
    }

    @Override
    protected void onDataLoaded(Loader<EntryCursorBase> loader, EntryCursorBase cursor) {
        // The pending filter counts as applied only once data for it has arrived.
        mAppliedFilter = mPendingFilter;
        // The layout is chosen only on the first load. An empty first result leaves
        // moveToPosition(0) false and sets listType to 0, and later loads never change it, even
        // when they list entries.
        if (listType < 0) {
            // The layout (grid or list) follows the kind of entries listed.
            listType = cursor.moveToPosition(0) ? ((MediaNode) cursor.getObject(0)).getEntityType() : 0;
            setupLayoutManager();
        }
        // Each load gets a new adapter rather than new data in the old one; its cache starts null
        // and is set just below.
        ContainerAdapter adapter = new ContainerAdapter(mRecyclerView);
        adapter.cache = parseCursor(cursor);
        mRecyclerView.setAdapter(adapter);
        adapter.registerObserver();
        adapter.displayNextRows2();
        // The scroller is sized by the entry count, which does not include the header row.
        updateFastScroller(cursor.getCount());
        showRecyclerView();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected RecyclerView.Adapter createAdapter(RecyclerView recyclerView) {
        // This adapter has no cache yet; only the one built in onDataLoaded is given the loaded
        // result.
        return new ContainerAdapter(recyclerView);
    }

    private void onEntryClicked(View view, MediaNode entry) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Tracks start playback; any other entry goes to the listener, if one is set, to be
        // opened.
        if (entry instanceof AudioEntry) {
            // The list becomes the queue, and the tapped entry plays. The queue can't list a
            // search again without its text: there the tapped entry alone is queued.
            BrowseSource source = RendererManager.getRendererByDescriptor(container.getDeviceId());
            BrowseNodeImpl node = mFilterSpec instanceof SearchForm
                    ? PlaybackQueueManager.createBrowseNode((AudioEntry) entry)
                    : new BrowseNodeImpl(source, container, container.getTitle(),
                    BrowseNode.BrowseType.CHILD_ENTITIES);
            // Captured so that, once the queue is built, playback starts at the tapped track
            // instead of the queue's start.
            final String mediaId = entry.getUniqueId();
            QueueHelper.ToastQueueCallback callback = new QueueHelper.ToastQueueCallback() {
                @Override
                public void onComplete(List<QueueItem> tracks, List<BrowseNode> queues) {
                    // The superclass call runs first, so its own handling of the result is kept.
                    super.onComplete(tracks, queues);
                    MediaControllerCompat controller = getMediaController();
                    // With no media controller the queue is still built, but nothing starts
                    // playing.
                    if (controller != null) {
                        controller.getTransportControls().playFromMediaId(mediaId, null);
                    }
                }
            };
            callback.attachContext(activity.getApplicationContext());
            PlayerController.getInstance().playQueue(activity, node,
                    PlayerController.PlayAction.NONE, false, callback);
        } else if (getListener() != null) {
            // The current path is passed along with the entry, so the listener knows where the
            // entry was opened from.
            getListener().onItemAction(view, path, entry);
        }
    }

    private void onEntryMenuClicked(MediaNode entry) {
        FragmentActivity activity = getActivity();
        // The menu actions need an AppCompatActivity; with any other activity, or none, the tap
        // does nothing.
        if (!(activity instanceof android.support.v7.app.AppCompatActivity)) {
            return;
        }
        // Entries of the "my stations" container get the add-station dialog; all other entries
        // open as a library item.
        if (ZooterRadioProvider.isMyStations(container)) {
            showAddStationDialog(entry);
        } else {
            BaseMusicApplication.openLibraryItem((android.support.v7.app.AppCompatActivity) activity, entry);
        }
    }

    /**
     * A row of the list. Header rows pass only their view.
     */
    public static class BaseViewHolder extends PagingAdapter.PagingViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView details;
        final View menuButton;

        public BaseViewHolder(View itemView, ImageView icon, TextView title, TextView subtitle,
                              TextView details, View menuButton) {
            super(itemView);
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.details = details;
            this.menuButton = menuButton;
        }
    }

    /**
     * Binds header rows to the fragment's filter state and entry rows from the paged cache set by
     * onDataLoaded.
     */
    private class ContainerAdapter extends SectionAdapter<BaseViewHolder> {
        private final RecyclerView recyclerView;
        private QueryResult cache;

        ContainerAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public QueryResult getCache() {
            return cache;
        }

        @Override
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        @Override
        public int getHeaderCount() {
            return MediaLibraryContainerFragment.this.getHeaderCount();
        }

        @Override
        public int getItemViewType(int position) {
            // With a header count of 1 only position 0 is a header; with 0, position 0 is already
            // an entry.
            if (position < getHeaderCount()) {
                // The spec's type picks the row: a SearchForm gets the search box, any other spec
                // the filter spinners.
                return mFilterSpec instanceof SearchForm ? VIEW_TYPE_SEARCH : VIEW_TYPE_FILTER;
            }
            return VIEW_TYPE_ENTRY;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SEARCH) {
                return BasicSearchViewHolder.create(parent);
            } else if (viewType == VIEW_TYPE_FILTER) {
                return FilterViewHolder.create(parent);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_mymusic_container_entry, parent, false);
            return new BaseViewHolder(view,
                    (ImageView) view.findViewById(R.id.rv_mymusic_entry_icon),
                    (TextView) view.findViewById(R.id.rv_mymusic_entry_title),
                    (TextView) view.findViewById(R.id.rv_mymusic_entry_subtitle),
                    (TextView) view.findViewById(R.id.rv_mymusic_entry_details),
                    view.findViewById(R.id.rv_mymusic_entry_menu));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows bind to the pending filter, not the applied one, so they show what the
            // next load will use.
            if (holder instanceof BasicSearchViewHolder) {
                ((BasicSearchViewHolder) holder).bind(MediaLibraryContainerFragment.this, mPendingFilter, mFilterSpec);
            } else if (holder instanceof FilterViewHolder) {
                ((FilterViewHolder) holder).bind(MediaLibraryContainerFragment.this, mPendingFilter, mFilterSpec);
            } else {
                super.onBindViewHolder(holder, position);
            }
        }

        /** An empty line takes no room, so a title alone sits in the middle of its row. */
        private void setText(TextView view, String text) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void bindPlaceholderRow(BaseViewHolder holder, int position) {
            // Every view is reset, so a recycled holder shows none of its previous entry's text,
            // icon, click handler or menu button.
            holder.title.setText("…");
            setText(holder.subtitle, null);
            setText(holder.details, null);
            holder.icon.setImageDrawable(null);
            holder.itemView.setOnClickListener(null);
            holder.menuButton.setVisibility(View.GONE);
        }

        @Override
        public void bindRowStatus(BaseViewHolder holder, int position, int labelResource) {
            // Starts from the placeholder reset, then replaces the "…" title with the status
            // label.
            bindPlaceholderRow(holder, position);
            holder.title.setText(labelResource);
        }

        @Override
        public void bindLoadedRow(final BaseViewHolder holder, final int position) {
            PagingDataSource rows = getDataSource();
            // If the data source can't reach the position, the holder is left as it was last
            // bound.
            if (!rows.moveToPosition(position)) {
                return;
            }
            final MediaNode entry = (MediaNode) rows.getObject(0);
            holder.title.setText(entry.getTitle());
            setText(holder.subtitle, entry.getLabel());
            // Containers show no details line; for other entries an empty display name hides the
            // line.
            setText(holder.details, entry instanceof ContainerEntry ? null : entry.getDisplayName());
            // The type icon is set first and stays when the entry has no art or its art has no
            // URI.
            holder.icon.setImageResource(IconResolver.iconFor(entry));
            UriEntry art = MediaEntry.selectArt(entry, false);
            if (art != null && art.getUri() != null) {
                ImageLoader.loadImageBasic(holder.itemView.getContext(), art.getUri(), holder.icon);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEntryClicked(v, entry);
                }
            });
            // Only tracks show the menu button; the listener is set on every row, but a hidden
            // button can't be tapped.
            holder.menuButton.setVisibility(entry instanceof AudioEntry ? View.VISIBLE : View.GONE);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEntryMenuClicked(entry);
                }
            });
        }
    }
}
