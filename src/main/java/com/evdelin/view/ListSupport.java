/*
 * Keeps a tree of items flattened into one visible row list for a RecyclerView. A tap updates the
 * selection, then collapses an expanded row or expands a collapsed one; expanding inserts the
 * children right after their parent, loading them first on a background thread when they are not
 * loaded yet. Loaded results come back through a main-thread handler, so the row list and
 * selection change only on the main thread. Subclasses supply loadChildren and onItemClick and may
 * follow selection and loading through the other callbacks.
 */
package com.evdelin.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A tree of items shown in a RecyclerView: tapping a row selects it and expands it to its
 * children, which the subclass loads off the main thread.
 */
public class ListSupport {

    /**
     * What a tap hands to {@link Adapter#onItemClick}: the tapped item.
     */
    public interface ItemCursor {
    }

    public static class Item implements ItemCursor {
        private final String text;
        private boolean message;
        /**
         * Nesting level, set when the item becomes a root or a loaded child; it drives indentation
         * and where a collapse stops.
         */
        private int depth;
        private boolean expanded;
        /**
         * Null until a load finishes; after that it is a list, empty when the load returned null.
         */
        private List<Item> children;

        public Item(String text) {
            this.text = text;
        }

        /**
         * A message item reports a state (an error, an empty folder) and has no children.
         */
        public void setMessage(boolean message) {
            this.message = message;
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Posts load results back to the main thread, where the row list may be changed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The visible rows in display order: each expanded item is followed directly by its shown
         * descendants.
         */
        private final List<Item> rows = new ArrayList<>();
        /**
         * Insertion-ordered, so getSelected returns the earliest selection still held.
         */
        private final Set<Item> selected = new LinkedHashSet<>();
        private Item root;
        private boolean multiSelect = true;
        private boolean released;
        /**
         * Number of loads in flight, so onLoadStarted and onLoadFinished fire once for overlapping
         * loads: two loads give one start, then one finish after the second ends.
         */
        private int loading;

        public void setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        public Item getRoot() {
            return root;
        }

        /**
         * Starts over with the root as the only row and no selection.
         */
        public void setRoot(Item root) {
            this.root = root;
            root.depth = 0;
            rows.clear();
            selected.clear();
            rows.add(root);
            notifyDataSetChanged();
        }

        /**
         * The first selected item, or null when none is.
         */
        public ItemCursor getSelected() {
            return selected.isEmpty() ? null : selected.iterator().next();
        }

        /**
         * Stops delivering loads that finish later.
         */
        public void release() {
            released = true;
        }

        /**
         * Shows the children of the item at the position, loading them first when they are not
         * loaded yet.
         */
        public void expandItem(final int position) {
            final Item item = rows.get(position);
            // Message rows never expand, and an expanded row is already showing its children.
            if (item.message || item.expanded) {
                return;
            }
            item.expanded = true;
            // Children kept from an earlier load are shown again without reloading.
            if (item.children != null) {
                showChildren(item);
                return;
            }
            if (loading++ == 0) {
                onLoadStarted();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Always asks from the first child.
                    final List<Item> children = loadChildren(0, item);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (released) {
                                return;
                            }
                            // A row collapsed while loading keeps its children but shows none
                            // until it is expanded again.
                            item.children = children == null ? new ArrayList<Item>() : children;
                            for (Item child : item.children) {
                                child.depth = item.depth + 1;
                            }
                            if (item.expanded) {
                                showChildren(item);
                            }
                            // The position is looked up again because rows may have moved during
                            // the load.
                            onChildrenLoaded(rows.indexOf(item), item, item.children);
                            if (--loading == 0) {
                                onLoadFinished();
                            }
                        }
                    });
                }
            }, "ListSupport").start();
        }

        private void showChildren(Item item) {
            // A parent that is no longer a visible row gets nothing inserted.
            int position = rows.indexOf(item);
            if (position < 0) {
                return;
            }
            rows.addAll(position + 1, item.children);
            notifyItemRangeInserted(position + 1, item.children.size());
            notifyItemChanged(position);
        }

        private void collapseItem(int position) {
            Item item = rows.get(position);
            item.expanded = false;
            int end = position + 1;
            // Descendants sit right after their parent with greater depth, so the first row at the
            // same or lower depth ends the run. Example: rows A(1), A1(2), B(1) with A at 1 stop
            // at B, so one row goes. They are marked collapsed so they start closed when shown
            // again.
            while (end < rows.size() && rows.get(end).depth > item.depth) {
                rows.get(end).expanded = false;
                end++;
            }
            rows.subList(position + 1, end).clear();
            notifyItemRangeRemoved(position + 1, end - position - 1);
            notifyItemChanged(position);
        }

        private void onRowClicked(int position) {
            Item item = rows.get(position);
            // In single-select mode every other selected item is dropped before the tapped one is
            // added.
            if (!multiSelect) {
                for (Item other : new ArrayList<>(selected)) {
                    if (other != item) {
                        selected.remove(other);
                        notifyItemChanged(rows.indexOf(other));
                        onItemDeselected(rows.indexOf(other), other);
                    }
                }
            }
            // add is false when the item was already selected, so onItemSelected fires once per
            // selection.
            boolean added = selected.add(item);
            notifyItemChanged(position);
            if (added) {
                onItemSelected(position, item);
            }
            if (item.expanded) {
                collapseItem(position);
            } else {
                expandItem(position);
            }
            onItemClick(position, item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time because inserts and removals shift positions; NO_POSITION
                    // means a layout is pending.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onRowClicked(position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Item item = rows.get(position);
            TextView view = (TextView) holder.itemView;
            int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, view.getResources().getDisplayMetrics());
            // Indent grows by 16dp per level: depth 2 gets 48dp on the left.
            view.setPadding(unit * (item.depth + 1), unit / 2, unit, unit / 2);
            // The arrow points down for an expanded row and right for a collapsed one; message
            // rows have none.
            view.setText(item.message ? item.text : (item.expanded ? "\u25BE " : "\u25B8 ") + item.text);
            view.setBackgroundColor(selected.contains(item) ? 0x4033B5E5 : Color.TRANSPARENT);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public abstract void onItemClick(int position, ItemCursor cursor);

        /**
         * Runs off the main thread. Null means no children.
         */
        public abstract List<Item> loadChildren(int startIndex, Item item);

        protected void onChildrenLoaded(int position, Item item, List<Item> children) {
        }

        public void onItemSelected(int position, Item item) {
        }

        public void onItemDeselected(int position, Item item) {
        }

        public void onLoadStarted() {
        }

        public void onLoadFinished() {
        }
    }
}
