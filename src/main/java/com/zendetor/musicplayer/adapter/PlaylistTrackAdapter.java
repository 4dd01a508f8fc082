/*
 * Displays one playlist's tracks and keeps the MediaStore playlist in step as rows are dragged or
 * swiped away. createHolder attaches the click, overflow-menu and drag-handle listeners; those
 * listeners pass the tapped track and its position to the hosting context, which must implement
 * PlaylistTrackListener. The touch helper drives the drag and swipe callbacks. They edit the
 * in-memory list, notify the RecyclerView and write the same change to the playlist through the
 * content resolver, all using the playlistId given at construction. Both host callbacks carry the
 * fixed request code 584 unchanged.
 */
package com.zendetor.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.itemtouch.DragStartListener;
import com.zendetor.musicplayer.itemtouch.ItemTouchListener;
import com.zendetor.musicplayer.itemtouch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Special adapter for showing and managing tracks in a playlist
 */
public class PlaylistTrackAdapter extends RecyclerView.Adapter<PlaylistTrackAdapter.PlaylistTrackViewHolder>
        implements ItemTouchListener {

    /**
     * Creation and binding are delegated so that click listeners are attached once per holder,
     * while binding only refreshes text and the handle listener.
     */
    @Override
    public PlaylistTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(PlaylistTrackViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    /**
     * The constructor fills this with a copy of the caller's list. setTracks instead stores the
     * given list itself, so later swaps and removals here also change that caller's list.
     */
    private ArrayList<Track> tracks;
    private PlaylistTrackListener listener;
    private Context context;
    /**
     * Told to begin a drag as soon as a finger goes down on a row's handle.
     */
    private final DragStartListener dragListener;
    /**
     * MediaStore playlist id used both to move members and to remove a track from the library
     * playlist.
     */
    private long playlistId;

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    /**
     * This only replaces the reference and sends no change notification, so the caller must
     * refresh the RecyclerView itself.
     */
    public PlaylistTrackAdapter setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    /**
     * The context must implement PlaylistTrackListener, otherwise the cast throws
     * ClassCastException while the adapter is being built.
     */
    public PlaylistTrackAdapter(Context context, DragStartListener dragListener, ArrayList<Track> tracks, long playlistId) {
        this.tracks = new ArrayList<>(tracks);
        this.context = context;
        this.dragListener = dragListener;
        this.listener = (PlaylistTrackListener) context;
        this.playlistId = playlistId;
    }

    /**
     * Listeners read the row index through getAdapterPosition when the event fires, not when the
     * holder is created. A recycled or moved holder therefore reports its current row.
     */
    public PlaylistTrackViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track_playlist, parent, false);
        final PlaylistTrackViewHolder holder = new PlaylistTrackViewHolder(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder's row was removed or a layout update is still
                // pending, so the tap is ignored.
                if (position != RecyclerView.NO_POSITION) {
                    // send callback to host
                    listener.onTrackClick(tracks, position, 584);

                }
            }
        });

        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                    // The popup is anchored to the tapped overflow button, and the host receives
                    // that button as the view argument.
                    PopupMenu popup = new PopupMenu(context, holder.overflowButton);
                    popup.getMenuInflater().inflate(R.menu.playlist_inner_popup, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The callback uses the position captured when the button was tapped;
                            // it is not read again when the menu item is chosen.
                            listener.onTrackMenuItem(
                                    tracks.get(position), // track
                                    menuItem, // menu item
                                    holder.overflowButton, // view
                                    playlistId,
                                    position, // position
                                    584);
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });

        return holder;

    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindHolder(PlaylistTrackViewHolder holder, int position) {

        // Each field is read from the list by position, so the list must already contain at least
        // position + 1 tracks when binding runs.
        holder.titleView.setText(tracks.get(position).getTitle());

        holder.artistView.setText(tracks.get(position).getArtist());

        holder.durationView.setText(MediaUtils.formatDuration(tracks.get(position).getDuration()));

        // make handle responsive
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag starts on the first touch of the handle, with no long press. Returning
                // false leaves the event unconsumed.
                if (event.getActionMasked() ==
                        MotionEvent.ACTION_DOWN) {
                    dragListener.startDrag(holder);
                }
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    // define drag and drop functions

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Each step exchanges two rows and writes the same move to the library. Example: dragging
        // row 2 down one step calls onItemMove(2, 3); tracks 2 and 3 swap places and MediaStore
        // moves member 2 to 3. The method returns true in every case.
        Collections.swap(tracks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // update library too
        MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlistId, fromPosition, toPosition );
        return true;
    }

    @Override
    public void onItemDismissed(int position) {
        // The library removal must run before the list removal, while tracks.get(position) still
        // returns the dismissed track.
        MediaUtils.removeTrackFromPlaylist(context, playlistId, tracks.get(position));
        tracks.remove(position);
        notifyItemRemoved(position);
        // Rows from position onward are rebound so they show their new indexes. Example:
        // dismissing row 1 of 5 leaves 4 tracks, then calls notifyItemRemoved(1) and
        // notifyItemRangeChanged(1, 4).
        notifyItemRangeChanged(position, tracks.size());
        // The host is told only after both the list and the library have changed.
        listener.onTrackListChanged();
    }

    /**
     * Nothing is left to do when the drag ends, because onItemMove already updated the list, the
     * screen and the library at each step.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    /**
     * ViewHolder class
     */
    public class PlaylistTrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public TextView titleView;
        public TextView artistView;
        public ImageButton overflowButton;
        public TextView durationView;
        public ImageView handleView;

        /**
         * The tint is applied only here, so a theme preference change reaches only holders created
         * afterwards.
         */
        public PlaylistTrackViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.text_track_title);
            artistView = v.findViewById(R.id.text_track_artist);
            overflowButton = v.findViewById(R.id.imageButton_overflow_track);
            durationView = v.findViewById(R.id.text_track_duration);
            handleView = v.findViewById(R.id.playlist_track_handle);
            setIconTint();
        }

        private void setIconTint() {

            // If the key was never written, the default true gives white icons.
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
         * Gray marks the row while it is being dragged or swiped.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Transparent clears the LTGRAY set while the row was selected.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Contract the hosting context must implement, because the constructor casts the context to
     * this type.
     */
    public interface PlaylistTrackListener {
        void onTrackClick(ArrayList<Track> playlist, int position, int requestCode);

        void onTrackMenuItem(Track track, MenuItem menuItem, View view, long playlistId, int position, int requestCode);

        void onTrackListChanged();
    }
}
