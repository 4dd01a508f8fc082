/*
 * Keeps a handle view inside this frame in step with a RecyclerView in both directions. The list's
 * scroll listener moves the handle while the user is not dragging it, and touches on the handle
 * move it and jump the list; the dragging flag stops the two from fighting. setRecyclerView and
 * setHandle must both be called before anything happens, and until then updates and touches are
 * ignored.
 */
package com.zendetor.musicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A strip along a list's edge whose handle follows the list's scroll position; dragging the
 * handle scrolls the list to the same proportion of its items.
 */
public class RecyclerViewFastScroller extends FrameLayout {

    private View handle;
    private RecyclerView recyclerView;
    /**
     * Set by a press on the handle and cleared on release or cancel; while it is set, list
     * scrolling does not move the handle.
     */
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Skipping updates during a drag keeps the handle under the finger instead of snapping
            // to the list's computed offset.
            if (!dragging) {
                updateHandlePosition();
            }
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Removing the listener from the earlier list means only the current list moves the
        // handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Inflates the handle's layout into this strip and finds the handle in it.
     */
    public void setHandle(int layoutResId, int handleResId) {
        // Earlier views are cleared first, so repeated calls leave a single handle.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        handle = findViewById(handleResId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The handle's travel depends on this view's height, so it is placed again after every
        // resize.
        updateHandlePosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // only a press on the handle starts a drag
                if (event.getY() < handle.getY() || event.getY() > handle.getY() + handle.getHeight()) {
                    // Returning false for a press outside the handle gives up the gesture, so the
                    // touch goes to the views below.
                    return false;
                }
                dragging = true;
                // Keeps the parent from taking over the gesture as a scroll while the handle is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // Centers the handle on the finger; setHandleY keeps it inside the strip.
                setHandleY(event.getY() - handle.getHeight() / 2f);
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int itemCount = adapter.getItemCount();
        // Example: with 100 items, a height of 1000 px and the finger at y=255, the proportion is
        // 0.255 and the position is 25; at or past the bottom it clamps to 1, and min keeps the
        // last item, 99.
        float proportion = Math.max(0f, Math.min(1f, y / getHeight()));
        int position = Math.min(itemCount - 1, (int) (proportion * itemCount));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    private void updateHandlePosition() {
        if (handle == null || recyclerView == null) {
            return;
        }
        int offset = recyclerView.computeVerticalScrollOffset();
        int scrollable = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        // a list that fits on screen needs no handle
        handle.setVisibility(scrollable > 0 ? View.VISIBLE : View.INVISIBLE);
        // Example: a range of 5000 with an extent of 1000 leaves 4000 to scroll; an offset of 1000
        // gives 0.25, which puts the handle's top a quarter of the way down its free track, the
        // height minus the handle's height.
        float proportion = scrollable > 0 ? (float) offset / scrollable : 0f;
        setHandleY(proportion * (getHeight() - handle.getHeight()));
    }

    private void setHandleY(float y) {
        handle.setY(Math.max(0, Math.min(getHeight() - handle.getHeight(), y)));
    }
}
