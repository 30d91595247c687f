package com.evdelin.cache.window;

import android.os.AsyncTask;
import android.util.Log;

import com.evdelin.cache.R;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Concrete implementation of PagedCursor class */
public class PagingDataSource extends PagedCursor {

    private static final String TAG = "a";
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean DEBUG_LOG = BaseApplication.isDebugBuild();

    /** Paging listener */
    private PagingListener listener2;

    /** Id given to the next load task */
    private int nextTaskId = 0;

    /** Whether predictive loading is enabled */
    private boolean predictiveEnabled = false;

    /** Collection of pending load tasks */
    private SortedSet<LoadPageTask> pendingTasks;

    /** Construct a new data source with the specified batch size. */
    public PagingDataSource(int minBatchSize) {
        super(minBatchSize);
        // Pending tasks are ordered by their task id
        pendingTasks = new TreeSet<>(new Comparator<LoadPageTask>() {
            @Override
            public int compare(LoadPageTask task1, LoadPageTask task2) {
                return task1.getTaskId() - task2.getTaskId();
            }
        });
    }

    // Consruction -------------------------------------------------------------------------------
    public PagingDataSource(QuerySource querySource, String[] columnNames, Row[] rows, int batchSize) {
        super(querySource, columnNames, rows, batchSize);
        // Pending tasks are ordered by their task id
        pendingTasks = new TreeSet<>(new Comparator() {
            @Override
            public int compare(Object task1, Object task2) {
                return compareTasks((LoadPageTask) task1, (LoadPageTask) task2);
            }

            public int compareTasks(LoadPageTask task1, LoadPageTask task2) {
                return task1.getTaskId() - task2.getTaskId();
            }
        });
    }

    // Listener ----------------------------------------------------------------------------------
    public interface PagingListener<E> {
        /** Row is ready to be bound, but might not yet be loaded */
        void onRowReady(int position, E holder);

        /** A row just finished loading into memory and may now be bound */
        void onRowLoaded(int position, E holder, boolean sameClass);

        /** Paging or other error occured. Supplied resource id describes the error */
        void onRowError(int position, E holder, int errorMessageResId);
    }

    // Async loading stuff --------------------------------------------------------------------------

    /** Result of loading a page of rows, passed to onPostExecute(...) */
    public class LoadPageResult {
        // Package-level access
        final Row[] rows;
        /**
         * May be null. The row count is then left unchanged.
         */
        final QuerySource.LoadResult rowInfo;

        public LoadPageResult(Row[] rows, QuerySource.LoadResult rowResult) {
            this.rows = rows;
            this.rowInfo = rowResult;
        }
    }

    /**
     * Asynchronous loader task.
     */
    public class LoadPageTask extends AsyncTask<Void, Void, LoadPageResult> {

        private int taskId;

        /** Set of rows that will be notified once the task finishes */
        private Set<Integer> pendingRows;
        /** Offset where loaded rows are to be merged */
        private int offset;
        /**
         * Number of rows requested, starting at offset.
         */
        private int limit;

        /** Construct a new loader task with specified parameters */
        public LoadPageTask(int taskId, int offset, int limit) {
            this.taskId = taskId;
            this.offset = offset;
            this.limit = limit;
            this.pendingRows = new HashSet<>();
        }

        public int getTaskId() {
            return taskId;
        }

        /** Add the specified row to our list of pending rows */
        public void addPendingRow(int local_pos) {
            // Positions are local. A set means a row requested twice is notified once.
            pendingRows.add(local_pos);
        }

        public boolean containsRow(int local_pos) {
            // Half-open range. Offset 40 with limit 20 covers rows 40 to 59.
            return local_pos >= offset && local_pos < offset + limit;
        }

        /** Load a range of rows into memory */
        @Override
        protected LoadPageResult doInBackground(Void... params) {
            // A null return only happens for cancelled tasks. AsyncTask then calls onCancelled
            // instead of onPostExecute.
            if (isCancelled()) {
                if (DEBUG_LOG) {
                    Logger2.verbose(TAG, "doInBackground cancelled for task=" + this);
                }
                return null;
            } else {
                if (DEBUG_LOG) {
                    Logger2.verbose(TAG, "doInBackground started for task=" + this);
                }

                Holders.Holder<QuerySource.LoadResult> rowResultHolder = new Holders.Holder<>();
                // Runs on the background thread. fetchRows fills the holder with load information.
                Row[] rows = fetchRows(offset, limit, rowResultHolder);
                LoadPageResult rowData = new LoadPageResult(rows, rowResultHolder.value);
                if (DEBUG_LOG) {
                    Logger2.verbose(TAG, "doInBackground completed for task=" + this);
                }
                return rowData;
            }
        }

        @Override
        protected void onPostExecute(LoadPageResult result) {
            if (DEBUG_LOG) {
                Logger2.verbose(TAG, "onPostExecute started for task=" + this);
            }

            // Never null here, because only cancelled tasks return null and AsyncTask does not
            // pass those to onPostExecute.
            Row[] rows = result.rows;
            if (rows != null) {
                // Merged before notifying, so listeners see these rows through isPositionLoaded.
                mergeRows(rows, offset);

                for (Integer row : pendingRows) {
                    // Make sure it's within bounds...
                    if (listener2 != null) {
                        // The row index within the page. Offset 40 with 15 rows returned makes row
                        // 57 give 17, which is out of range and reported as an error.
                        if (row - offset < rows.length) {
                            // A null holder makes the listener find the holder itself.
                            listener2.onRowLoaded(row, null, true);
                        } else {
                            // Fewer rows were loaded than requested
                            Log.i(TAG, "  rowData[] smaller than expected: length=" + rows.length);
                            listener2.onRowError(row, null, R.string.zmp_item_missing);
                        }
                    }
                }
            } else {
                // Error during row load

                for (Integer row : pendingRows) {
                    // Notify all pending rows of the error
                    if (listener2 != null) {
                        listener2.onRowError(row, null, getErrorCode());
                    }
                }

                Log.e(TAG, "  null rowData passed to onPostExecute for task=" + this);
            }

            // Unregistered only after the callbacks, so during them isRowPending still reports
            // this task's range.
            unregisterTask();

            if (result.rowInfo != null) {

                // Loaded rows may report a different row count; update it as appropriate
                QuerySource.LoadResult rowInfo = result.rowInfo;

                // Update row count:
                if (rowInfo.getRequestedPos() > -1) {
                    // The count may always grow, but shrinks only on a fresh result. With count
                    // 100: 120 sets 120; a stale 80 keeps 100; a fresh 80 sets 80.
                    if (rowInfo.getRequestedPos() > getCount() || !rowInfo.isStale()) {
                        setRowCount(rowInfo.getRequestedPos());
                    }
                }
            }

            if (DEBUG_LOG) {
                Logger2.verbose(TAG, "onPostExecute completed for task=" + this);
            }

        }

        @Override
        protected void onCancelled() {
            if (DEBUG_LOG) {
                Logger2.verbose(TAG, "task onCancelled() called for task=" + this);
            }
            // Cancelled tasks must leave the pending set, or isRowPending would keep reporting
            // their range. Their pending rows get no callback.
            unregisterTask();
        }

        @Override
        protected void onCancelled(LoadPageResult result) {
            if (DEBUG_LOG) {
                Logger2.verbose(TAG, "task onCancelled(RowData[]) called for task=" + this);
            }
            unregisterTask();
        }

        private void unregisterTask() {
            pendingTasks.remove(this);

            // Restart task ids once no tasks are pending
            if (pendingTasks.size() == 0) {
                // Safe to restart at 0 because no remaining task can share an id.
                nextTaskId = 0;
            }
        }
    }

    // Public methods -------------------------------------------------------------------------------

    public PagingDataSource(String errorMessage) {
        super(errorMessage);
        pendingTasks = new TreeSet<>();
    }

    public void setPredictiveEnabled(boolean predictiveEnabled) {
        this.predictiveEnabled = predictiveEnabled;
    }

    /**
     * Replaces any earlier listener. Passing null silences all row callbacks.
     */
    public void setStrings(PagingListener listener) {
        this.listener2 = listener;
    }

    public boolean isRowPending(int pos) {
        for (LoadPageTask task : pendingTasks) {
            if (task.containsRow(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request the specified row position to be loaded. Callbacks may or may not happen
     * synchronously depending on actual load position/status of requested row.
     * @param pos The (zero-based) row to load
     * @param holder The view holder to bind to
     */
    public boolean requestRow(int pos, Object holder) {
        ThreadUtils.isMainThread();

        // If row is already cached then we don't need to do anything at all
        if (isPositionLoaded(pos)) {
            // Row is already loaded, just immediately notify the caller and get out...
            if (listener2 != null) {
                listener2.onRowLoaded(pos, holder, false);
            }
            return true;
        }

        // Check with each pending task if the row is included within load range
        // If so, just add the row to the task's list of "to-be-loaded" items.
        for (LoadPageTask task : pendingTasks) {
            if (task.containsRow(pos)) {
                task.addPendingRow(pos);
                if (listener2 != null) {
                    listener2.onRowReady(pos, holder);
                }
                return true;
            }
        }

        // Row is not currently a part of any tasks still in progress
        if (pendingTasks.size() > 100) {
            Log.e(TAG, "Way too many paging tasks already in progress. Num=" + pendingTasks.size());
            if (listener2 != null) {
                listener2.onRowError(pos, holder, R.string.media_library_too_many_paging_tasks);
            }
            return false;
        }

        // With two or more pending, the oldest task not yet cancelled is cancelled, but never the
        // newest, so the latest request keeps loading. cancel(false) does not interrupt a running
        // load, so cancelled tasks can stay in the set until onCancelled runs.
        if (pendingTasks.size() >= 2) {
            Log.i(TAG, "Too many paging tasks already in progress. Num=" + pendingTasks.size());

            // Cancel the first task that is not already cancelled... (only if it's not last though!)
            for (LoadPageTask task : pendingTasks) {
                if (task.isCancelled()) {
                    Log.i(TAG, "  Task already cancelled, task=" + task + ", id=" + task.getTaskId());
                    // Don't break here. Try next task instead...
                } else if (pendingTasks.last() == task) {
                    Log.i(TAG, "  Task is last in list, not cancelling, task=" + task + ", id=" + task.getTaskId());
                    break;
                } else {
                    // Cancel this task and break out of loop
                    Log.i(TAG, "  Calling task.cancel on task=" + task + ", id=" + task.getTaskId());
                    task.cancel(false);
                    break;
                }
            }
        }

        startLoadTask(pos);

        // Notify listener that row has been "prepared" for loading.
        if (listener2 != null) {
            listener2.onRowReady(pos, holder);
        }

        return true;
    }

    private void startLoadTask(int pos) {
        // result[0] is the offset and result[1] the limit.
        int result[] = computeLoadRange(pos);
        // Create a new task and execute it after adding the row
        int id = nextTaskId++;
        LoadPageTask task = new LoadPageTask(id, result[0], result[1]);
        task.addPendingRow(pos);
        // Registered before execution, so rows requested before completion join this task.
        pendingTasks.add(task);
        if (DEBUG_LOG) {
            Logger2.verbose(TAG, "Executing task to load rows: "
                +"task=" + task
                +", offset=" + result[0]
                +", limit=" + result[1]
                +", id=" + id
            );
        }
        task.execute();
    }

    /** Starts a predictive load on every tenth position when predictive loading is enabled
     * and no tasks are pending. */
    @Override
    public boolean onMove(int oldPos, int newPos) {
        if (!predictiveEnabled) {
            return true;
        }

        if (pendingTasks.size() > 0) {
            return true;
        }

        // Triggers on positions 0, 10, 20 and so on.
        if (newPos % 10 == 0) {
            predictiveLoad(oldPos, newPos);
        }
        return true;
    }

    private void predictiveLoad(int oldPos, int newPos) {
        // Only when there is no error, some rows are still unloaded, and row 0 is already loaded.
        if (getExtra() == null && getErrorCode() == 0
                && getCount() != 0 && getCount() > getLoadedCount()
                && isPositionLoaded(0)) {

            // Only when one more batch still fits under getMaxRows.
            if (getLoadedCount() + getBatchSize() < getMaxRows()) {
                if (DEBUG_LOG) {
                    Logger2.debug(TAG, "Executing predictive load");
                }
                // Starts at the row after the last loaded one, so predictive loads extend the
                // loaded range contiguously.
                startLoadTask(getLastLoadedPos() + 1);
            }


        }
    }


    @Override
    public void close() {
        // Cleared before closing, so tasks finishing after close call no listener.
        listener2 = null;
        super.close();
    }

}
