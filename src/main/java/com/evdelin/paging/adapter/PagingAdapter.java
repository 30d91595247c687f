package com.evdelin.paging.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdelin.cache.R;
import com.evdelin.cache.window.PagedCursor;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.wrap.QueryResult;
import com.evdelin.util2.Logger2;

/**
 * Base class for Paging RecyclerView.Adapters.
 */
public abstract class PagingAdapter<T_VIEWHOLDER extends PagingAdapter.PagingViewHolder>
        extends RecyclerView.Adapter {

    private static final String TAG = "a";

    /** Number of rows we must display or -1 for all rows */
    private int rowOffset = 0;

    /** Paging event listener */
    private PagingDataSource.PagingListener listener = new RowListener();

    // Abstract methods ---------------------------------------------------------------------------

    public abstract void bindRowStatus(T_VIEWHOLDER viewHolder, int position, int labelResource);

    /** Bind this holder to row at specified position */
    public abstract void bindLoadedRow(T_VIEWHOLDER viewHolder, int position);

    public abstract QueryResult getCache();

    /** Bind the row 'placeholder' at the specified position. */
    public abstract void bindPlaceholderRow(T_VIEWHOLDER viewHolder, int position);

    // Wrapper methods ----------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Unchecked cast. Every holder the RecyclerView supplies must be a T_VIEWHOLDER, or this
        // throws ClassCastException.
        bindRow((T_VIEWHOLDER) viewHolder, i);
    }

    /** Forwards to recycleRow(...) */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleRow((T_VIEWHOLDER) holder);
    }

    // Public methods -----------------------------------------------------------------------------

    public abstract RecyclerView getRecyclerView();

    /**
     * Replaces any count listener already set on the data source.
     */
    public void registerObserver() {
        // Be notified when PagingDataSource gets new total row count
        PagingDataSource dataSource = getDataSource();
        if (dataSource != null) {
            dataSource.setListener(new DataCountObserver());
        }
    }

    /** Bind the row/holder combo at the specified position */
    public void bindRow(T_VIEWHOLDER viewHolder, int position) {
        // The flag stays set until RowListener.onRowLoaded binds real data. recycleRow uses it to
        // find holders still waiting.
        viewHolder.setLoaded(true);
        // The actual binding happens once the data source reports the row through the listener
        PagingDataSource paging = getDataSource();
        // The data source keeps a single paging listener, so this adapter's RowListener is set
        // again on every bind.
        paging.setStrings(listener);
        // The data source counts rows without headers. With 2 headers, adapter position 5 requests
        // row 3.
        paging.requestRow(toLocalPosition(position), viewHolder);
    }

    /** Called for a holder that was bound to a row. If that row is not being loaded
     * asynchronously, the loaded row is bound to it again. */
    public void recycleRow(T_VIEWHOLDER holder) {
        // The superclass is notified before the null check.
        super.onViewRecycled(holder);

        if (holder == null) {
            return;
        }

        if (holder.isLoaded()) {
            int position = holder.getAdapterPosition();
            int localPosition = toLocalPosition(position);
            // Rows still covered by a pending task are left to the load callback.
            if (!getDataSource().isRowPending(localPosition)) {
                bindLoadedRow(holder, position);
            }
        }
    }

    /** Convenience method to get the PagingDataSource of the underlying QueryResult */
    public PagingDataSource getDataSource() {
        return getCache().getRowCursor();
    }

    // Overridable methods ------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        // If a valid offset is supplied, then obviously we want to display only that many rows
        // even if our cache may have more data that is yet to be loaded
        int remoteCount = getRemoteItemCount();
        // Example with 1 header and 50 remote rows: rowOffset 3 gives 4 items, and rowOffset -1
        // gives 51. The initial 0 shows only headers until displayNextRows2 runs.
        return (rowOffset >= 0 ? rowOffset : remoteCount) + getHeaderCount();
    }

    /**
     * Display any more rows that are ready for displaying
     * @return True if all rows have been displayed, false otherwise.
     */
    public boolean displayNextRows2() {
        Logger2.verbose(TAG, "displayNextRows()");

        // Returns true if no more rows to display
        boolean result = false;

        // rowOffset is only ever incremented or set to -1, so once it is -1 all rows stay
        // displayed.
        if(rowOffset < 0) {
            Logger2.verbose(TAG, " Animation finished (or never happened) - we're done");
            result = true;
        } else {
            int clamped = clampedCount();
            if(rowOffset < clamped) {
                // We still need to display some mandatory rows
                int insertPos = getHeaderCount() + rowOffset;
                // Each call reveals a single row.
                int itemCount = 1;
                notifyItemRangeInserted(insertPos, itemCount);
                ++rowOffset;
                Logger2.verbose(TAG, " inserted row at pos=" + insertPos);
            } else {
                // Display any remaining rows and flag result as true.
                int remainingRows = getRemoteItemCount() - clamped;
                int fromPos = getHeaderCount() + rowOffset;
                // Set before notifying the insertion, so getItemCount already reports the full
                // count when the RecyclerView asks.
                rowOffset = -1;
                Logger2.verbose(TAG, " inserting remaining " + remainingRows + " row(s) at pos=" + fromPos);
                if(remainingRows > 0) {
                    notifyItemRangeInserted(fromPos, remainingRows);
                }

                result = true;
            }
        }

        return result;
    }

    // Paging methods -----------------------------------------------------------------------------

    /** Convenience method to ask cache for item count. Do not confuse this with number of
     * rows that we wish to display, which can be less than the number of remote rows */
    public int getRemoteItemCount() {
        QueryResult cache = getCache();
        int resCount = 0;
        // With no cache or no cursor the count is 0, and only header rows are shown.
        if (cache != null && cache.getCursor() != null) {
            resCount = getCache().getCount();
        }
        return resCount;
    }

    // Private methods ----------------------------------------------------------------------------

    private int clampedCount() {
        return Math.min(0, getRemoteItemCount());
    }

    /**
     * Header positions map to negative local positions. With 2 headers, positions 0 and 1 give -2
     * and -1.
     */
    public int toLocalPosition(int position) {
        return position - getHeaderCount();
    }

    public int toGlobalPosition(int position) {
        return position + getHeaderCount();
    }

    public abstract int getHeaderCount();

    // View holder --------------------------------------------------------------------------------

    public static class PagingViewHolder extends RecyclerView.ViewHolder {
        /**
         * True from bindRow until real row data is bound to this holder.
         */
        boolean loaded = false;

        public PagingViewHolder(View itemView) {
            super(itemView);
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }

    // Implementation of PagingDataSource listener ---------------------------------------------------
    public class RowListener implements PagingDataSource.PagingListener<T_VIEWHOLDER> {

        @Override
        public void onRowReady(int position, T_VIEWHOLDER holder) {
            // Binds a placeholder while the row is still loading.
            bindPlaceholderRow(holder, position);
        }

        @Override
        public void onRowLoaded(final int position, T_VIEWHOLDER holder, boolean sameElemClass) {
            // Async completions pass a null holder, so the visible holder is looked up at the
            // global position. If the row is off screen or there is no RecyclerView, h is null and
            // nothing is bound.
            final T_VIEWHOLDER h = holder != null || getRecyclerView() == null ?
                                    holder :
                                    (T_VIEWHOLDER) getRecyclerView().findViewHolderForAdapterPosition(toGlobalPosition(position));

            if (h != null) {
                // We can still bind the new row data to this holder
                if (getDataSource().isPositionLoaded(position)) {
                    bindLoadedRow(h, position);
                    // Cleared after binding so recycleRow does not bind the row again.
                    h.setLoaded(false);
                } else {
                    // The callback arrived but the row is not in the cache, so a status label is
                    // shown instead.
                    bindRowStatus(h, position, R.string.media_library_position_not_loaded);
                }
            }
        }

        @Override
        public void onRowError(int position, T_VIEWHOLDER holder, int messageResId) {
            T_VIEWHOLDER h = holder != null || getRecyclerView() == null ?
                    holder :
                    (T_VIEWHOLDER) getRecyclerView().findViewHolderForAdapterPosition(toGlobalPosition(position));

            if (h != null) {
                bindRowStatus(h, position, messageResId);
            }
        }
    }

    public class DataCountObserver implements PagedCursor.CountListener {

        @Override
        public void onCountChanged(int prevSize, int newSize) {
            Logger2.debug(TAG, "Data Count changed from " + prevSize + " to " + newSize);
            // Assumes rows change at the end of the list. Example: 1 header, count 10 to 15, item
            // count 16, inserts 5 rows at 11. Example: count 15 to 10, item count 11, removes 5
            // rows at 11.
            int rowPos = getItemCount();
            int rowCount = newSize - prevSize;
            if (rowCount > 0) {
                // Items inserted
                notifyItemRangeInserted(rowPos - rowCount, rowCount);
            } else {
                rowCount = (rowCount * -1);
                Logger2.debug(TAG, "  Items removed: pos=" + rowPos + ", count=" + rowCount);
                notifyItemRangeRemoved(rowPos, rowCount);
            }
        }
    }
}
