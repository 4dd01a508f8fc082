package com.zendetor.musicplayer.itemtouch;

/**
 * Implemented by view holders that want to know when they are dragged or swiped
 * and when they return to their normal state.
 */
public interface ItemTouchViewHolder {
    /**
     * Called when the view holder is swiped or dragged. Implementations
     * should update the item view to indicate its active state.
     */
    void onItemSelected();

    /**
     * Called when the interaction with the view holder has ended.
     * Implementations should update the item view to its original state.
     */
    void onItemClear();
}
