/*
 * Shows the player's play queue as a list: the tracks from PlayerController.getCurrentQueue() come
 * first, then the BrowseNode containers from getSongs(), under a header naming the next song and
 * the queue size. refreshFromController() builds a fresh QueueAdapter from PlayerController each
 * time, while the metadata and playback-state callbacks only re-render the rows already shown.
 * Tapping a track row plays or pauses it through the active MediaControllerCompat, and tapping a
 * container row tops up the queue in the background. Dragging reorders rows locally and commits
 * the move to PlayerController when the drag ends, and swiping right removes a row. The options
 * menu covers done, reshuffle, scroll-to-current, add-URL and a debug-only top-up, and a
 * preference listener rebuilds that menu when the shuffle/repeat icon setting changes.
 */
package com.evdelin.mediarenderer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.CastPlaybackSettings;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.Logger2;
import com.evdelin.view.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the play queue screen
 */
public class QueueFragment extends PlaybackFragmentBase {
    private static final String LOG_TAG = Logger2.tagFor(QueueFragment.class);
    /**
     * Read once when the class loads; it gates verbose logging and, in bindHolder, the stricter
     * view-type assertions.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Kept from onCreateOptionsMenu so the Done item can collapse the edit action view; cleared in
     * onDestroyView.
     */
    private Menu menu = null;
    /**
     * The adapter last installed by reloadListViewAdapter2. It is null before the first refresh
     * and after onDestroyView, and the metadata and state callbacks return early while it is null.
     */
    private QueueAdapter queueAdapter;
    private RecyclerView recyclerView;
    private TrackClickListener trackClickListener;
    private LoadMoreClickListener loadMoreClickListener;
    /**
     * Created for each view in onCreateView; dragStartListener forwards to it so drag handles
     * inside rows can start a drag.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Handed to every view holder the adapter creates; it relies on itemTouchHelper having been
     * set in onCreateView before any holder exists.
     */
    private QueueViewHolder.OnStartDragListener dragStartListener = new QueueViewHolder.OnStartDragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            itemTouchHelper.startDrag(viewHolder);
        }
    };

    /**
     * Found in onCreateView and nulled in onDestroyView; refreshFromController treats a null
     * playingFromView as a torn-down view.
     */
    View queueListFrame;
    TextView playingFromView;
    TextView itemCountView;

    @Override
    protected int getFeedbackWrapperId() {
        return R.id.playback_fragment_queue_feedback_wrapper;
    }

    @Override
    protected int getContentViewId() {
        return R.id.playback_fragment_queue_queuelist_frame;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);

        // This listener is registered here and in onCreateView, and unregistered in onDestroyView3.
        if (getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        } else {
            // With no activity there are no default preferences to listen to, so only the
            // assertion runs.
            BaseApplication.assertFail();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.playback_fragment_queue, container, false);
        queueListFrame = rootView.findViewById(R.id.playback_fragment_queue_queuelist_frame);
        playingFromView = (TextView) rootView.findViewById(R.id.playback_fragment_queue_playing_from);
        itemCountView = (TextView) rootView.findViewById(R.id.playback_fragment_queue_item_count);

        trackClickListener = new TrackClickListener();
        loadMoreClickListener = new LoadMoreClickListener();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.playback_fragment_list_view);
        // Starts with an empty adapter so the list has one before the first refresh. This instance
        // is not stored in queueAdapter, so the callbacks ignore it until reloadListViewAdapter2
        // replaces it.
        recyclerView.setAdapter(new QueueAdapter(new ArrayList<Entry>()));
        recyclerView.addItemDecoration(new SpaceItemDecoration(getActivity().getApplicationContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(false);
        // On a change animation the outgoing row is dimmed to 25% opacity, so a row redrawn by
        // notifyItemChanged (for example by scroll-to-current) visibly fades.
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder,
                                         RecyclerView.ViewHolder newHolder,
                                         int fromX, int fromY, int toX, int toY) {
                oldHolder.itemView.setAlpha(0.25f);
                return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
            }
        });

        // One helper handles both gestures: drag up/down to reorder and swipe right to remove.
        QueueMoveCallback callback = new QueueMoveCallback();
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Starts hidden; the same frame id is what getContentViewId hands to the base class.
        queueListFrame.setVisibility(View.GONE);

        // SharedPreferences keeps listeners in a map and holds them only weakly, so a second
        // registration of the same object adds nothing, and the field is what keeps the listener
        // alive.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        return rootView;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.playback_queue_fragment_menu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        Context context = getContext();
        if (context != null) {
            // A single preference controls three items: shuffle, repeat and go-to-selected.
            boolean showShuffleRepeat = CastPlaybackSettings.isShowShuffleRepeatIcons(context);
            menu.findItem(R.id.playback_fragment_menu_shuffle).setVisible(showShuffleRepeat);
            menu.findItem(R.id.playback_fragment_menu_repeat).setVisible(showShuffleRepeat);
            menu.findItem(R.id.playback_fragment_menu_goto_selected).setVisible(showShuffleRepeat);
        }

        // Only debug builds force the top-up item visible; otherwise its visibility is whatever
        // the menu resource declares.
        if (BaseApplication.isDebugBuild()) {
            menu.findItem(R.id.playback_queue_fragment_topup_queue).setVisible(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation, so the reshuffle item tracks the current shuffle flag.
        menu.findItem(R.id.playback_queue_fragment_menu_reshuffle).setVisible(PlayerController.getInstance().isShuffle());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Context context = getContext();
        // A detached fragment has no context for the player calls below, so it only asserts and
        // defers to the base class.
        if (context == null) {
            BaseApplication.assertFail();
            return super.onOptionsItemSelected(menuItem);
        }

        // Done collapses the expanded edit action view, which ends edit mode.
        if (menuItem.getItemId() == R.id.playback_queue_fragment_menu_done) {
            if (menu != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(
                    menu.findItem(R.id.playback_queue_fragment_menu_edit));
            }

        } else if (menuItem.getItemId() == R.id.playback_queue_fragment_menu_reshuffle) {
            // Reshuffle passes the context and the active controller to
            // PlayerController.unbindSession.
            PlayerController.getInstance().unbindSession(context, getActiveController());

        } else if (menuItem.getItemId() == R.id.playback_fragment_menu_goto_selected) {
            // A negative index means nothing is current. For index 12 the list scrolls to row 12
            // and re-renders it, which triggers the dimming change animation set in onCreateView.
            int position = PlayerController.getInstance().getCurrentIndex();
            if (position >= 0 && queueAdapter != null && recyclerView != null) {
                recyclerView.scrollToPosition(position);
                queueAdapter.notifyItemChanged(position);
            }

        } else if (menuItem.getItemId() == R.id.playback_queue_fragment_topup_queue) {
            // Debug-only top-up. The callbacks only show toasts, and each one rechecks
            // getContext() because the fragment may have detached before the asynchronous result
            // arrives.
            PlayerController.getInstance().addToQueue(
                    context,
                    PlayerController.PlayAction.NONE,
                    new PlayerController.QueueCallback() {
                        @Override
                        public void onStarted() {
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onComplete(
                                List<QueueItem> newItems,
                                List<BrowseNode> updatedContainers) {
                            // The toast reports how many QueueItems were added, e.g. "Num
                            // loaded=50".
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Num loaded=" + newItems.size(), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFull() {
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Queue already full", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else if (menuItem.getItemId() == R.id.playback_queue_fragment_menu_add_url) {
            // Opens the add-URL dialog under the fragment tag "addurl".
            android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                AddUrlDialogFragment dialog = new AddUrlDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "addurl");
            }

        }

        // Every branch falls through here, so the base class also sees each selected item.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "fragment.onStart - queue");
        }

        setActionBarTitle(R.string.queue_tc);

        // Retrieve fresh data
        refreshUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "fragment.onStop - queue");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registrations in onCreate and onCreateView.
        if (getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        // Nulling the adapter makes onMetadataChanged and onPlaybackStateChanged no-ops until the
        // next view is created and refreshed.
        queueAdapter = null;
        trackClickListener = null;
        loadMoreClickListener = null;

        menu = null;
        queueListFrame = null;
        playingFromView = null;
        itemCountView = null;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "onSharedPreferenceChanged: key=" + key);
                }

                AppCompatActivity activity = getPlaybackActivity();
                // Only this key matters; invalidating the menu reruns onCreateOptionsMenu, which
                // rereads the preference and shows or hides the three items.
                if (activity != null
                    && key.equals(getString(R.string.pref_key_queue_screen_show_shuffle_repeat_icons))) {

                    activity.invalidateOptionsMenu();
                }
            }
        };

    /**
     * Builds the row list in a fixed order, queue tracks then containers; exhausted containers are
     * hidden in release builds but kept in debug. Example: 3 tracks plus containers A (exhausted)
     * and B give 4 rows [q1, q2, q3, B] in release and 5 rows in debug.
     */
    private void reloadListViewAdapter2(PlayerController playerController) {
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "reloadListViewAdapter()");
        }
        List<Entry> items = new ArrayList<>();
        items.addAll(playerController.getCurrentQueue().getItems());

        List<BrowseNode> songs = playerController.getSongs();
        for (BrowseNode song : songs) {
            if (BaseApplication.isDebugBuild() || !song.isExhausted()) {
                items.add(song);
            }
        }
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "   items.size()=" + items.size());
        }
        // Each reload creates a new list object, and QueueMoveCallback compares list identity to
        // notice a reload that happens mid-drag. swapAdapter(..., true) discards the existing
        // views instead of reusing them.
        queueAdapter = new QueueAdapter(items);
        recyclerView.swapAdapter(queueAdapter, true);
    }

    @SuppressLint("SwitchIntDef")
    private void showPlaybackError(PlaybackStateCompat playbackState) {

        // Only STATE_ERROR sets feedback; any other state leaves the current message untouched.
        if (playbackState == null) {
            return;
        }

        if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
            if (playbackState.getErrorMessage() != null) {
                setFeedbackMessage(playbackState.getErrorMessage().toString());
            } else {
                setFeedbackMessage("Playback error");
            }
        }
    }

    /**
     * A tap toggles between two actions: the item already playing or buffering is paused, and any
     * other item is requested through playFromMediaId with its unique id.
     */
    private void publishMediaItemSelected(AudioEntry item) {

        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "publishOnMediaItemSelected()");
        }

        MediaControllerCompat mc = getActiveController();
        if (mc == null) {
            return;
        }

        if (item == null) {
            if (DEBUG) {
                Logger2.verbose(LOG_TAG, "  strange - item == null");
            }
            return;
        }

        // Defaults to STATE_NONE so a missing playback state falls through to the play request.
        int playbackState = PlaybackStateCompat.STATE_NONE;
        if (mc.getPlaybackState() != null) {
            playbackState = mc.getPlaybackState().getState();
        } else if (DEBUG) {
            Logger2.verbose(LOG_TAG, "  strange - mc.getPlaybackState() == null");
        }

        // Pauses only when all three hold: the state is playing or buffering, the current metadata
        // has a media id, and that id equals the item's unique id. A paused current item therefore
        // goes to playFromMediaId.
        if ((playbackState == PlaybackStateCompat.STATE_PLAYING
             || playbackState == PlaybackStateCompat.STATE_BUFFERING)
            && mc.getMetadata() != null
            && mc.getMetadata().getDescription() != null
            && mc.getMetadata().getDescription().getMediaId() != null
            && mc.getMetadata().getDescription().getMediaId().equals(item.getUniqueId())) {
            // The clicked item is already the current one
            mc.getTransportControls().pause();

        } else {
            // Request playback of the item
            mc.getTransportControls().playFromMediaId(item.getUniqueId(), null);
        }
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        // Skipped before the first refresh and after the view is destroyed, when queueAdapter is
        // null.
        if (metadata == null || queueAdapter == null) {
            return;
        }

        if (DEBUG) {
            Logger2.debug(LOG_TAG, "Received metadata change to media "
                          + metadata.getDescription().getMediaId());
        }

        // Re-renders every row rather than looking up the affected ones, so row state follows the
        // new current item.
        queueAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {

        if (DEBUG) {
            Logger2.debug(LOG_TAG, "Received state change: " + state);
        }

        if (state == null || queueAdapter == null) {
            return;
        }

        // Any error message is shown first, then all rows are re-rendered with the new state.
        showPlaybackError(state);
        if (queueAdapter != null) {
            queueAdapter.notifyDataSetChanged();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void refreshFromController() {
        // The view must exist, because the header writes into playingFromView and itemCountView.
        if (getActivity() == null || playingFromView == null) {
            BaseApplication.assertFail();
            return;
        }

        PlayerController playerController = PlayerController.getInstance();

        // The list is rebuilt first and the header second; both read the same PlayerController
        // singleton.
        reloadListViewAdapter2(playerController);
        updateHeader(playerController);
    }

    @SuppressLint("SetTextI18n")
    private void updateHeader(PlayerController playerController) {
        // The header names the next song's entry, or is cleared when getNextSong() returns null.
        final Entry nextItem = playerController.getNextSong();
        if (nextItem != null) {
            String string = playingFromView.getContext().getString(R.string.zmp_playing_from_x, nextItem.getName());
            playingFromView.setText(string);
        } else {
            playingFromView.setText("");
        }
        final int queueSize = playerController.getQueueSize();
        // A size of exactly 1 uses the singular string; 0 and all larger sizes use the plural,
        // e.g. "0" and "7" both go to zmp_x_songs.
        if (queueSize == 1) {
            String string = itemCountView.getContext().getString(R.string.zmp_x_song, "" + queueSize);
            itemCountView.setText(string);
        } else {
            String string = itemCountView.getContext().getString(R.string.zmp_x_songs, "" + queueSize);
            itemCountView.setText(string);
        }
    }

    /**
     * Called from onSwiped after the row is already gone from the adapter. If the swiped item is
     * the very object PlayerController reports as next song, transport is stopped before the item
     * is passed on.
     */
    private void removeItem(QueueItem item) {
        final PlayerController playerController = PlayerController.getInstance();
        if (playerController.getNextSong() != null && playerController.getNextSong() == item) {
            if (getActiveController() != null) {
                getActiveController().getTransportControls().stop();
            }
        }
        // Hands the swiped item to PlayerController.appendSong with the base class's
        // playbackListener.
        PlayerController.getInstance().appendSong(item, playbackListener);
        // When the queue size and repeat mode are both below 1, the whole screen is refreshed;
        // otherwise only the header changes, since the row was already removed locally.
        if (PlayerController.getInstance().getQueueSize() < 1
            && PlayerController.getInstance().getRepeatMode() < 1) {
            refreshUi();
        } else {
            updateHeader(playerController);
        }
    }

    /**
     * Same flow for a container row, except that a non-empty queue gets no header update.
     */
    private void removeContainer(BrowseNode node) {
        PlayerController.getInstance().appendItem(node, playbackListener);
        if (PlayerController.getInstance().getQueueSize() < 1
            && PlayerController.getInstance().getRepeatMode() < 1) {
            refreshUi();
        }
    }

    /**
     * The adapter index is used directly as the target, which works because track rows always come
     * before container rows in the list.
     */
    private void moveItem(QueueItem item, int newPosition) {
        PlayerController.getInstance().insertSongAt(item, newPosition, playbackListener);
    }

    /**
     * newPosition is an index into PlayerController.getSongs(), worked out in moveQueueItem.
     */
    private void moveContainer(BrowseNode node, int newPosition) {
        PlayerController.getInstance().insertItemAt(node, newPosition, playbackListener);
    }

    @Override
    protected void onQueueChanged(List<BrowseNode> items) {
        refreshUi();
    }

    @Override
    protected boolean isQueueEmpty() {
        // Empty means nothing queued and a repeat mode of zero or below, the same test removeItem
        // and removeContainer use.
        PlayerController player = PlayerController.getInstance();
        return player.getQueueSize() <= 0 && player.getRepeatMode() <= 0;
    }

    public class LoadMoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            loadMore();
        }

        public void loadMore() {
            // The most tracks one tap can request, passed as the task's only parameter.
            final int trackFetchLimit = 50;

            AppCompatActivity activity = getPlaybackActivity();
            if (activity == null) {
                return;
            }

            // Does nothing when the player reports no further items. The task gets the application
            // context so it never holds on to the activity.
            boolean hasNext = PlayerController.getInstance().hasNext();
            if (hasNext) {
                new TopUpQueueTask(activity.getApplicationContext())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trackFetchLimit);
            }
        }
    }

    /**
     * Clicking on a track plays it, or pauses it when it is already playing
     */
    public class TrackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (getActivity() == null) {
                return;
            }
            // The row's AudioEntry is read from the view tag set when the holder was bound; a
            // missing tag reaches publishMediaItemSelected as null, which only logs.
            AudioEntry track = (AudioEntry) view.getTag(R.id.tag_mediaitem_track);
            publishMediaItemSelected(track);
        }

    }

    /**
     * Handles drag-to-reorder and swipe-to-remove in the queue list
     */
    private class QueueMoveCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * Holds the adapter's list object as it was at the first onMove of the current drag; it is
         * null between drags.
         */
        private List<Entry> listBeforeDrag = null;

        QueueMoveCallback() {
            // Drag flags are up/down; the only swipe direction is right.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                  ItemTouchHelper.RIGHT);
        }


        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {

            RecyclerView.Adapter queueAdapter = recyclerView.getAdapter();
            if (!(queueAdapter instanceof QueueAdapter)) {
                BaseApplication.assertFail();
                return false;
            }

            List<Entry> items = ((QueueAdapter) queueAdapter).getItems();

            // The first move of a drag records the list. Later moves are refused when the adapter
            // list is a different object, which means a refresh swapped the adapter mid-drag.
            if (listBeforeDrag == null) {
                listBeforeDrag = items;
            } else if (items != listBeforeDrag) {
                // Do nothing if queue has changed during the transaction
                return false;
            }

            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            if (fromPosition < 0 || toPosition < 0) {
                return false;
            }

            // The row is shifted by adjacent swaps. Example from 1 to 4: swaps (1,2), (2,3), (3,4)
            // put the dragged item at 4 and move items 2 to 4 up by one.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            Logger2.verbose(LOG_TAG, "onMove => adapter.notifyItemMoved(): "
                          + "from=" + fromPosition + ", to=" + toPosition);
            // Only the local list and view change here; PlayerController is told in clearView once
            // the drag ends.
            queueAdapter.notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        @Override
        public boolean canDropOver(
            RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {

            // Rows may only be dropped over rows of the same view type, so tracks stay among
            // tracks and containers among containers, keeping tracks ahead of containers.
            int curType = current.getItemViewType();
            int targetType = target.getItemViewType();

            return curType == targetType;
        }

        /**
         * Runs when any gesture ends. After a swipe, listBeforeDrag is already null, so only the
         * base cleanup happens.
         */
        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder source) {
            if (listBeforeDrag != null) {
                List<Entry> listBeforeDrag = this.listBeforeDrag;
                this.listBeforeDrag = null;

                RecyclerView.Adapter queueAdapter = rv.getAdapter();
                if (queueAdapter instanceof QueueAdapter) {
                    List<Entry> items = ((QueueAdapter) queueAdapter).getItems();
                    // The drag is committed only if the list is the same object the drag started
                    // on; otherwise the user is told to retry and PlayerController is not changed.
                    if (items == listBeforeDrag) {
                        moveQueueItem(rv, source, items);

                    } else {
                        android.support.v4.app.FragmentActivity activity = getActivity();
                        if (activity != null) {
                            DialogHelper.showMessage(activity, "Could not move item because the queue has been modified. Please try again.");
                        }
                    }
                } else {
                    BaseApplication.assertFail();
                }
            }


            // Lets ItemTouchHelper restore the row's elevation and translation.
            super.clearView(rv, source);
        }

        /**
         * The holder's current adapter position is the row's final place after the drag.
         */
        private void moveQueueItem(RecyclerView rv, RecyclerView.ViewHolder source, List<Entry> items) {
            int index = source.getAdapterPosition();
            if (index < 0 || index >= items.size()) {
                return;
            }

            Entry item = items.get(index);
            // A container's new position is the getSongs() index of the container row now below
            // it, or the last index when it ends up last. Example: rows [q1, q2, A, C, B] after
            // dragging C above B, with getSongs() = [A, B, C], give index 1 for B, so
            // moveContainer(C, 1).
            if (item instanceof BrowseNode) {
                // Position of the following container in the player's container list
                int newQueueContainerPos = -1;
                List<BrowseNode> queueItems = PlayerController.getInstance().getSongs();
                int nextQueueItemIndex = index + 1;
                if (nextQueueItemIndex < items.size()) {
                    Entry nextQueueItem = items.get(nextQueueItemIndex);
                    if (!(nextQueueItem instanceof BrowseNode)) {
                        BaseApplication.assertFail();
                    } else {
                        newQueueContainerPos = queueItems.indexOf(nextQueueItem);
                    }
                } else {
                    newQueueContainerPos = queueItems.size() - 1;
                }

                // Stays -1 when the following row isn't found in getSongs(), and is also out of
                // range when getSongs() is empty; the move is then abandoned.
                if (newQueueContainerPos < 0 || newQueueContainerPos >= queueItems.size()) {
                    Logger2.warn(LOG_TAG, "newQueueContainerPos=" + newQueueContainerPos);
                    BaseApplication.assertFail();
                    return;
                }

                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "clearView(): container="
                                             + ((BrowseNode) item).getSource().getTitle() + " moved to pos="
                                             + source.getAdapterPosition());
                }

                moveContainer((BrowseNode) item, newQueueContainerPos);

            } else if (item instanceof QueueItem) {
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "clearView(): item="
                                             + ((QueueItem) item).getTrack().getTitle() + " moved to pos="
                                             + source.getAdapterPosition());
                }
                // A track's adapter index doubles as its queue position.
                moveItem((QueueItem) item, index);
            }
        }

        @Override
        public void onSwiped(
            RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // Clears drag state so a swipe never leaves a stale list reference for the next drag.
            listBeforeDrag = null;

            if (recyclerView == null) {
                return;
            }

            RecyclerView.Adapter queueAdapter = recyclerView.getAdapter();
            if (!(queueAdapter instanceof QueueAdapter)) {
                return;
            }

            List<Entry> items = ((QueueAdapter) queueAdapter).getItems();

            // Asserts when the position is past the end; the check below also rejects NO_POSITION
            // (-1).
            if (items.size() <= viewHolder.getAdapterPosition()) {
                BaseApplication.assertFail();
                return;
            }

            int index = viewHolder.getAdapterPosition();
            if (index < 0 || index >= items.size()) {
                return;
            }

            Entry item = items.get(index);

            if (DEBUG) {
                Logger2.verbose(LOG_TAG, "removing item at adapter position=" + index);
            }
            // The row is removed locally and animated out before PlayerController is told about
            // the change.
            items.remove(index);
            queueAdapter.notifyItemRemoved(index);

            if (item instanceof BrowseNode) {
                removeContainer((BrowseNode)item);

            } else if (item instanceof QueueItem) {
                removeItem((QueueItem)item);

            } else {
                BaseApplication.assertFail();
            }
        }
    }

    /**
     * Rows use view type 2 for a BrowseNode container and view type 1 for everything else.
     */
    private class QueueAdapter extends RecyclerView.Adapter {
        /**
         * The list is shared by reference: QueueMoveCallback swaps and removes entries in it
         * directly.
         */
        private List<Entry> items;

        QueueAdapter(List<Entry> items) {
            this.items = items;
        }

        List<Entry> getItems() {
            return items;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions assert and fall back to the track type.
            if (position < 0 || position >= getItems().size()) {
                BaseApplication.assertFail();
                return 1;
            }
            Entry item = items.get(position);
            if (item instanceof BrowseNode) {
                return 2;
            } else {
                return 1;
            }
        }

        public QueueViewHolder createHolder(
                ViewGroup vg, int viewType) {
            // Any unexpected type asserts and still gets a track holder.
            if (viewType == 2) {
                return QueueContainerViewHolder.create(vg, dragStartListener);
            } else {
                BaseApplication.assertCondition(viewType == 1);
                return TrackViewHolder.create(vg, dragStartListener);
            }
        }

        public void bindHolder(QueueViewHolder holder,
                               int position) {

            if (position < 0 || position >= items.size()) {
                BaseApplication.assertFail();
                return;
            }

            // With no playback activity the holder is left unbound.
            AppCompatActivity activity = getPlaybackActivity();
            if (activity == null) {
                return;
            }

            View.OnClickListener listener;
            Entry item = items.get(position);
            // Debug builds also assert that the holder's type matches the item; release builds
            // just pick the listener by item class.
            if (DEBUG) {
                if (item instanceof BrowseNode) {
                    BaseApplication.assertCondition(holder.getItemViewType() == 2);
                    listener = loadMoreClickListener;
                } else if (item instanceof QueueItem) {
                    BaseApplication.assertCondition(holder.getItemViewType() == 1);
                    listener = trackClickListener;
                } else {
                    BaseApplication.assertFail();
                    listener = trackClickListener;
                }
            } else {
                listener = item instanceof BrowseNode
                        ? loadMoreClickListener : trackClickListener;
            }

            // Container rows get the load-more listener and track rows the play/pause listener.
            holder.bind(activity, item, listener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((QueueViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

}
