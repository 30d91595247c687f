/*
 * Renders a queue row that stands for a browse node rather than a single track. `create` inflates
 * the container layout, looks up its views and wires the drag handle. `bind` sends `BrowseNode`
 * entries to `bindContainer`, which builds the title from the node's browse type, display name and
 * remaining count and shows a busy indicator while the node loads. Debug builds also list the
 * node's counters and buffer state. The title view carries the node as its tag, so the shared
 * click listener can tell which node was tapped.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.queue.MediaQueueItemCache;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.util2.Logger2;

public class QueueContainerViewHolder extends QueueViewHolder {

    private static final String TAG = Logger2.tagFor(QueueContainerViewHolder.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * These views are set only by `create`, not by the constructor. A holder built directly with
     * `new` has null views, and `bindContainer` would throw when it dereferences them.
     */
    ImageView handleView;
    TextView titleView;
    TextView descriptionView;
    View busyIndicator;

    public QueueContainerViewHolder(View itemView) {
        super(itemView);
    }

    public static QueueContainerViewHolder create(ViewGroup parent, final OnStartDragListener dragListener) {
        View view;
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        int viewId = R.layout.playback_queueitem_container;
        view = inflater.inflate(viewId, parent, false);

        final QueueContainerViewHolder holder = new QueueContainerViewHolder(view);
        holder.busyIndicator = view.findViewById(R.id.playback_queueitem_container_busy_indicator);
        holder.titleView = (TextView) view.findViewById(R.id.playback_media_list_item_title);
        holder.descriptionView = (TextView) view.findViewById(R.id.playback_media_list_item_description);
        holder.handleView = (ImageView) view.findViewById(R.id.playback_media_list_item_handle);
        // A touch that goes down on the handle asks the list to start dragging this row.
        // `getActionMasked` strips the pointer-index bits, so a first finger and any later pointer
        // are compared by action alone. Returning false leaves the event unconsumed, so normal
        // touch handling still runs.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (android.support.v4.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        });

        return holder;
    }



    @Override
    public void bind(android.support.v7.app.AppCompatActivity activity, Entry entry, View.OnClickListener clickListener) {
        // This holder only accepts `BrowseNode` entries. Any other entry is logged and reported
        // through `assertFail`, and the views keep whatever an earlier bind put in them.
        if (entry instanceof BrowseNode) {
            bindContainer((BrowseNode) entry, clickListener);
        } else {
            Logger2.error(TAG, "oops");
            BaseApplication.assertFail();
        }
    }


    public void bindContainer(BrowseNode node, View.OnClickListener clickListener) {
        final String title;
        // This is the count shown in the title. For example, index 40 and offset 25 give 15. A
        // result of zero or below selects the strings without a count.
        int remaining = node.getIndex() - node.getOffset();

        StringBuilder text = new StringBuilder();
        BrowseNode.BrowseType queueType = node.getBrowseType();
        // `ITEM` nodes show only their display name. Every other browse type uses a "more songs
        // from" string, and the shuffled variant is chosen when the node is active.
        if (queueType == BrowseNode.BrowseType.ITEM) {
            text.append(node.getDisplayName());
        } else {

            final int stringId;
            // The count is passed as the first format argument only when it is positive and the
            // node is not refreshing. With 15 remaining, the string receives "15" and then the
            // display name.
            if (remaining > 0 && !node.isRefreshing()) {
                // Show the remaining count when it is known
                stringId = node.isActive() ? R.string.zmp_x_more_shuffled_songs_from_x : R.string.zmp_x_more_songs_from_x;
                text.append(BaseApplication.getAppContext().getString(stringId, remaining + "", node.getDisplayName()));

            } else {
                stringId = node.isActive() ? R.string.zmp_more_shuffled_songs_from_x : R.string.zmp_more_songs_from_x;
                text.append(BaseApplication.getAppContext().getString(stringId, node.getDisplayName()));
            }
        }

        title = text.toString();
        titleView.setText(title);

        // Only debug builds fill and reveal the description. In other builds its visibility is
        // left as the layout defines it.
        if (BaseApplication.isDebugBuild()) {
            String description = "NumAvailItems=" + node.getIndex()
                    + ", NextOffset=" + node.getOffset()
                    + ", QT=" + node.getBrowseType().name();
            description += ", NumAvailUnknown=" + node.isRefreshing();

            MediaQueueItemCache cache = node.getBuffer();
            description += "\nCacheOffset=" + cache.getOffset()
                    + ", CacheSize=" + cache.getEntities().size()
                    + ", CacheShuffled=" + cache.isShuffled();

            description += "\n" + node.getSource().getUniqueId();

            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }

        titleView.setOnClickListener(clickListener);
        // The click listener reads this tag to find which node the tapped row belongs to.
        titleView.setTag(node);

        // `INVISIBLE` rather than `GONE` keeps the indicator's space, so the title does not shift
        // when loading starts or stops.
        busyIndicator.setVisibility(node.isLoading() ? View.VISIBLE : View.INVISIBLE);

    }


}
