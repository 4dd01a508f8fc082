package com.zendetor.musicplayer.itemtouch;

/**
 * Receives item moves and dismissals from {@link ItemMoveCallback}. Implementors of this
 * interface should provide any logic for handling item moves and dismissals, as well as any
 * transient state during the process.
 */
public interface ItemTouchListener {

    /**
     * Called when an item has been dismissed by a swipe.
     * <p>
     * Implementers should update the data set accordingly.
     *
     * @param position The position of the item dismissed.
     */
    void onItemDismissed(int position);

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called once a drag has ended with the item at a different position than where it started.
     */
    void onItemMoved(int fromPosition, int toPosition);
}
