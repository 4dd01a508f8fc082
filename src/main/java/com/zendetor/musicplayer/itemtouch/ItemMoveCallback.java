package com.zendetor.musicplayer.itemtouch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Connects ItemTouchHelper to an ItemTouchListener and folds a drag's many shifts into a single
 * onItemMoved call when the item is cleared.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    private final boolean dragEnabled;

    // Storage for the "from" and "to" positions of the move operation.
    int fromPosition = RecyclerView.NO_POSITION;
    /**
     * Both values return to NO_POSITION after every clear, so each drag starts fresh.
     */
    int toPosition = RecyclerView.NO_POSITION;

    public ItemMoveCallback(ItemTouchListener adapter, boolean dragEnabled) {
        this.listener = adapter;
        this.dragEnabled = dragEnabled;
    }

    /**
     * Returns {@code true} if item drag is enabled.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    /**
     * Always returns {@code true}.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * Defines the drag and swipe directions. In a {@link GridLayoutManager} items can be dragged
     * in all four directions and not swiped; otherwise they can be dragged up and down and
     * swiped sideways.
     *
     * @return flags of the allowed directions
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        int swipeFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            swipeFlags = 0;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Records the first source and the latest target position of a drag and forwards
     * each shift to {@link ItemTouchListener#onItemMove}.
     *
     * @return {@code false} if the view types differ, otherwise {@code true}
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        if (sourceViewHolder.getItemViewType() != targetViewHolder.getItemViewType()) {
            return false;
        }

        final int source = sourceViewHolder.getAdapterPosition();
        final int target = targetViewHolder.getAdapterPosition();

        // Store the items to be swapped and update their positions when the user drops the moving view
        if (fromPosition == RecyclerView.NO_POSITION) {
            fromPosition = source;
        }
        toPosition = target;

        // The listener's result is ignored; a move between matching holders always returns true.
        listener.onItemMove(sourceViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
        return true;
    }

    /**
     * Dismisses a view by swiping.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Notify the listener of the dismissal
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Tells a view holder that it has become active unless the new state is idle.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Idle arrives here when an interaction ends. Only active states signal selection;
        // clearing is done in clearView().
        if ((actionState != ItemTouchHelper.ACTION_STATE_IDLE) && (viewHolder instanceof ItemTouchViewHolder)) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * Restores the view, tells the view holder it is cleared and reports a finished move
     * to the listener.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Opacity is restored to full after both swipes and drags.
        viewHolder.itemView.setAlpha(1.0f);
        // Inform the view holder that dragging has ended
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
        // Check if the position was changed (NOT RecyclerView.NO_POSITION and not equal to toPosition!)
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition) {
            listener.onItemMoved(fromPosition, toPosition);
        }
        // Reset the positions.
        fromPosition = RecyclerView.NO_POSITION;
        toPosition = RecyclerView.NO_POSITION;
    }
}
