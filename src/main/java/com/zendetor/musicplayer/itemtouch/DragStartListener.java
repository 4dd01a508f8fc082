package com.zendetor.musicplayer.itemtouch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for manual initiation of a drag.
 */
public interface DragStartListener {

    /**
     * Receives the view holder whose drag should begin.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
