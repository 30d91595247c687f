/*
 * Keeps a drag handle level with a RecyclerView's scroll position and lets a drag on the handle
 * jump the list to a position. Call setupViews first, to inflate and find the handle and bubble,
 * then setRecyclerView, which moves the scroll listener from any earlier list to the new one. The
 * handle's selected flag is shared state: onTouchEvent sets it for the length of a drag, and the
 * scroll listener leaves the handle alone while it is set. During a drag, scrollTo also fetches a
 * label for the target row through labelFor and shows it in the bubble above the handle.
 */
package com.evdelin.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.window.SparseStrings;
import com.evdelin.paging.adapter.PagingAdapter;

/**
 * A handle beside a RecyclerView that follows its scroll position and, when dragged, scrolls it.
 * While dragging, the bubble shows the position label of the row under the handle, taken from the
 * list's paging data source when it has labels.
 */
public class RecyclerViewFastScroller extends LinearLayout {
    private RecyclerView recyclerView;
    private View handle;
    private TextView bubble;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // A selected handle means a drag is under way, so the list's own scrolling from
            // scrollToPosition does not pull the handle away from the finger; a null handle means
            // setupViews has not run yet.
            if (handle == null || handle.isSelected()) {
                return;
            }
            // Scrollable distance, e.g. range 3000 minus extent 1000 = 2000; an offset of 500
            // gives 0.25, so on an 800 px tall scroller the handle centres at y 200.
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            // A range of zero or less means the content fits, which also avoids dividing by zero.
            float proportion = range <= 0 ? 0f : (float) rv.computeVerticalScrollOffset() / range;
            setHandlePosition(proportion * getHeight());
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Lets the bubble and handle draw past this layout's bounds instead of being cut off.
        setClipChildren(false);
    }

    /**
     * Inflates the scroller's own layout into this view and finds its bubble and handle.
     */
    public void setupViews(int layoutResId, int bubbleId, int handleId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = (TextView) findViewById(bubbleId);
        handle = findViewById(handleId);
        if (bubble != null) {
            // The bubble stays hidden until a drag finds a label for it.
            bubble.setVisibility(INVISIBLE);
        }
    }

    public View getHandle() {
        return handle;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaching from the old list stops its scrolling from moving this handle too.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before both setupViews and setRecyclerView, touches are handled as in a plain layout.
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press left of the handle is declined, so the rest of that gesture is not
                // delivered here.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                handle.setSelected(true);
                // fall through: the press itself moves the list
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                setHandlePosition(y);
                // Math.max(1, …) guards a zero height before layout; y 400 on an 800 px view gives
                // 0.5.
                scrollTo(y / Math.max(1, getHeight()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the flag lets the scroll listener track the list again.
                handle.setSelected(false);
                if (bubble != null) {
                    bubble.setVisibility(INVISIBLE);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollTo(float proportion) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        // Proportion 0.5 with 7 items gives 3; a drag to the very bottom gives 7, clamped to 6,
        // and a drag above the top clamps to 0.
        int position = Math.max(0, Math.min(itemCount - 1, (int) (proportion * itemCount)));
        recyclerView.scrollToPosition(position);
        String label = labelFor(adapter, position);
        // With no label the bubble keeps its current text and visibility.
        if (bubble != null && label != null) {
            bubble.setText(label);
            bubble.setVisibility(VISIBLE);
        }
    }

    private static String labelFor(RecyclerView.Adapter adapter, int position) {
        if (!(adapter instanceof PagingAdapter)) {
            return null;
        }
        PagingAdapter pagingAdapter = (PagingAdapter) adapter;
        // The data source is only consulted when the adapter has a cache, and the adapter position
        // is turned into a local one before the lookup.
        PagingDataSource dataSource = pagingAdapter.getCache() == null ? null : pagingAdapter.getDataSource();
        SparseStrings labels = dataSource == null ? null : dataSource.getStrings();
        return labels == null ? null : labels.get(pagingAdapter.toLocalPosition(position));
    }

    private void setHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        // Centres the handle on y inside 0..height minus handle height: with height 800 and a 40
        // px handle, y 10 gives 0 and y 790 gives 760.
        float top = Math.max(0, Math.min(getHeight() - handleHeight, y - handleHeight / 2f));
        handle.setY(top);
        if (bubble != null) {
            // Keeps the bubble just above the handle, never above the view's top.
            bubble.setY(Math.max(0, top - bubble.getHeight()));
        }
    }
}
