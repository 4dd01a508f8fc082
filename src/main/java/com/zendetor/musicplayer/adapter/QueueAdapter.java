/*
 * Shows the play queue. Rows can be reordered by dragging the handle and removed by swiping, but
 * only while the host reports isEditing(). The hosting context serves as both DragStartListener
 * and QueueListener. Row taps, menu actions, moves and removals are forwarded to it as positions.
 * The adapter tracks the selected row both as an index and as the Track itself. After a drag it
 * finds the selected track again with indexOf and updates the index, and a removal shifts the
 * index to match.
 */
package com.zendetor.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.itemtouch.DragStartListener;
import com.zendetor.musicplayer.itemtouch.ItemTouchListener;
import com.zendetor.musicplayer.itemtouch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.QueueViewHolder> implements ItemTouchListener {

    private final DragStartListener dragListener;
    private ArrayList<Track> tracks;
    /**
     * The value -1 equals RecyclerView.NO_POSITION, which onRowTouch and removeTrack compare it
     * against.
     */
    private int selectedPosition = -1; // for move callback
    /**
     * Kept alongside the index so the selected row can be found by identity after a reorder
     * changes its position.
     */
    private Track selectedTrack;
    private boolean dragging;
    private QueueListener listener;
    private Context context;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(QueueViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    /**
     * Stores the reference without copying and sends no change notification.
     */
    public QueueAdapter setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    /**
     * Only the index changes here. selectedTrack is read again from this index the next time the
     * drag handle is touched.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * The context is cast to both DragStartListener and QueueListener, so it must implement both.
     * The track list is copied, not shared.
     */
    public QueueAdapter(ArrayList<Track> trackList, Context context) {

        dragListener = (DragStartListener) context;
        tracks = new ArrayList<>(trackList);
        listener = (QueueListener) context;
        this.context = context;


    }

    /**
     * Each listener passes its own holder so the private handlers can read the holder's current
     * adapter position when the event fires.
     */
    @SuppressLint("ClickableViewAccessibility")
    public QueueViewHolder createHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.queue_items, parent, false);

        final QueueViewHolder holder = new QueueViewHolder(itemView);

        itemView.setOnClickListener(view -> onRowClick(holder, view));

        // make handle responsive
        holder.handleView.setOnTouchListener((v, event) -> onRowTouch(holder, v, event));

        holder.overflowButton.setOnClickListener(view -> onOverflowClick(holder, view));

        return holder;

    }

    /**
     * The host is notified first, and then both the index and the track are recorded for later
     * drag bookkeeping.
     */
    private void onRowClick(QueueViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // send callback to host
            listener.onQueueItemSelected(position);
            selectedPosition = position;
            selectedTrack = tracks.get(position);
        }
    }

    /**
     * Returning false leaves the touch unconsumed.
     */
    private boolean onRowTouch(QueueViewHolder holder, View v, MotionEvent event) {

        if (event.getActionMasked() ==
                MotionEvent.ACTION_DOWN) {

            // be sure whether selected track has been set.
            // If by any chance user doesn't click on item,
            // this is important otherwise track will be null
            if (selectedPosition != RecyclerView.NO_POSITION) {
                selectedTrack = tracks.get(selectedPosition);
            }

            // Before a drag starts, selectedTrack is brought up to date so onItemMove and
            // onItemMoved can locate it afterwards.
            dragging = true;
            dragListener.startDrag(holder);

        }
        return false;

    }

    private void onOverflowClick(QueueViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {

            PopupMenu popup = new PopupMenu(context, holder.overflowButton);
            popup.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks, popup.getMenu());
            // show edit only
            popup.getMenu().findItem(R.id.overflow_edit_track).setVisible(true);
            // findItem returns null for an id missing from the inflated menu, so all four ids must
            // exist in that menu resource.
            popup.getMenu().findItem(R.id.overflow_track_play_next).setVisible(false);
            popup.getMenu().findItem(R.id.overflow_track_delete).setVisible(false);
            popup.getMenu().findItem(R.id.overflow_track_add_to_queue).setVisible(false);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Uses the position captured when the overflow button was tapped.
                    listener.onQueueMenuAction(
                            tracks.get(position), // track
                            menuItem, // menu item
                            holder.overflowButton, // view
                            position); // position
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Only the title and artist are bound for queue rows.
     */
    public void bindHolder(QueueViewHolder holder, int position) {
        holder.titleView.setText(tracks.get(position).getTitle());
        holder.artistView.setText(tracks.get(position).getArtist());
    }

    /**
     * Swipe removal goes through removeTrack, so it follows the same editing rule as any other
     * removal.
     */
    @Override
    public void onItemDismissed(int position) {
        removeTrack(position);

    }

    /**
     * Called after the touch helper finishes a move. Example: with queue [A,B,C,D,E] and C
     * selected at 2, dragging A down to the end leaves [B,C,D,E,A]. indexOf(C) then returns 1,
     * which becomes the new selectedPosition.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        dragging = false;
        if (listener.isEditing()) { // only when editing
            // The target position is passed first, matching the parameter order (newPos, oldPos).
            // callPlay is false.
            listener.moveQueueItem(toPosition, fromPosition, false);
            // update selected position
            int updatedPosition = tracks.indexOf(selectedTrack);
            if (updatedPosition != -1) { // if track is in list
                selectedPosition = updatedPosition;
            }
        }
    }


    /**
     * Example: with row 4 selected, removing row 2 moves the selection to 3. Removing row 4 itself
     * clears the selection to NO_POSITION.
     */
    public void removeTrack(int fromPosition) {
        if (listener.isEditing()) {
            tracks.remove(fromPosition);
            // the selected row goes with it, or moves up when it stood below
            if (selectedPosition == fromPosition) selectedPosition = RecyclerView.NO_POSITION;
            else if (selectedPosition > fromPosition) selectedPosition--;
            notifyItemRemoved(fromPosition);
            // Rows from the removed index onward are rebound so they reflect their shifted
            // positions.
            notifyItemRangeChanged(fromPosition, tracks.size());
            // The host hears about the removal only after the adapter's list and selection are
            // updated.
            listener.onQueueItemRemoved(fromPosition);
        } else {
            // When not editing, the list is left unchanged and the row is simply rebound.
            notifyItemChanged(fromPosition);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Outside editing, no rows move, but the method still returns true.
        if (listener.isEditing()) { // only when editing
            Collections.swap(tracks, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }

        return true;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Contract the hosting context must implement. The constructor casts the context to this type.
     */
    public interface QueueListener {
        void moveQueueItem(int newPos, int oldPos, boolean callPlay);

        boolean isEditing();

        void onQueueItemSelected(int position);

        void onQueueItemRemoved(int position);

        void onQueueMenuAction(Track track, MenuItem menuItem, View view, int position);
    }

    /**
     * A non-static inner class, so each holder is tied to its enclosing adapter instance.
     */
    class QueueViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView handleView;
        ImageView overflowButton;

        QueueViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.txt_title);
            artistView = v.findViewById(R.id.txt_artist);
            durationView = v.findViewById(R.id.txt_duration);
            handleView = v.findViewById(R.id.handle);
            overflowButton = v.findViewById(R.id.imageButton_overflow_queue);
            setIconTint();
        }

        /**
         * Reads the same default-preferences key that the theme picker writes. A missing key
         * counts as true.
         */
        private void setIconTint() {

            boolean mainHasLightTheme = PreferenceManager
                    .getDefaultSharedPreferences(overflowButton.getContext())
                    .getBoolean("theme_main_dark_white", true);

            // if has light theme then it means dark background so icon should be light

            overflowButton.setColorFilter(ContextCompat
                            .getColor(overflowButton.getContext(), mainHasLightTheme ? android.R.color.white : R.color.colorIconTint),
                    PorterDuff.Mode.MULTIPLY);

            handleView.setColorFilter(ContextCompat
                            .getColor(handleView.getContext(), mainHasLightTheme ? android.R.color.white : R.color.colorIconTint),
                    PorterDuff.Mode.MULTIPLY);

        }

        /**
         * Gray marks the row while it is dragged; onItemClear resets it to transparent.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
