/*
 * Base type for queue row holders, each binding one `Entry` with its activity and click listener.
 * `OnStartDragListener` lets a row's drag handle ask the list to begin a drag.
 */
package com.evdelin.mediarenderer.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdelin.queue2.Entry;

public abstract class QueueViewHolder extends RecyclerView.ViewHolder {

    public QueueViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(android.support.v7.app.AppCompatActivity activity, Entry queueItem, View.OnClickListener clickListener);

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
