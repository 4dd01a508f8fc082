/*
 * Shows tracks with per-row selection from SelectableAdapter. It holds the caller's list by
 * reference, so the host and adapter share the same list. A row tap sends the whole list and the
 * index to the host, and a long press asks the host for a menu action on that track. An overflow
 * tap records the row as selectedPosition before notifying the host. replaceSelectedTrack and
 * removeSelectedTrack then act on that remembered row and reset it to -1. Selected rows show the
 * overlay and hide their overflow button.
 */
package com.zendetor.musicplayer.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.SongListener;

import java.util.ArrayList;

/**
 * A common adapter for handling tracks with selection support
 */
public class TrackSelectAdapter extends SelectableAdapter<TrackSelectAdapter.SelectableTrackViewHolder> {

    // selectedPosition more like last clicked position
    private int selectedPosition = -1;

    /**
     * This is the caller's own list, not a copy, so changes made here are visible to the caller
     * and the reverse.
     */
    private ArrayList<Track> tracks;
    private SongListener host;

    @Override
    public SelectableTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SelectableTrackViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The context must implement SongListener, otherwise the cast throws.
     */
    public TrackSelectAdapter(Context context, ArrayList<Track> list) {

        tracks = list;
        host = (SongListener) context;
    }

    /**
     * This requires selectedPosition to have been set by an overflow tap since the last reset.
     */
    public void replaceSelectedTrack(Track track) {
        tracks.set(selectedPosition, track);
        notifyItemChanged(selectedPosition);
        selectedPosition = -1; // reset
    }

    /**
     * Example: with 6 tracks and row 2 remembered, the list shrinks to 5 and rows 2 onward are
     * rebound with notifyItemRangeChanged(2, 5).
     */
    public void removeSelectedTrack() {
        tracks.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        notifyItemRangeChanged(selectedPosition, tracks.size());
        selectedPosition = -1; // reset
    }


    public SelectableTrackViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false);

        final SelectableTrackViewHolder holder = new SelectableTrackViewHolder(itemView);

        itemView.setOnClickListener(view -> onRowClick(holder, view));

        itemView.setOnLongClickListener(view -> onRowLongClick(holder, view));

        holder.overflowButton.setOnClickListener(view -> onOverflowClick(holder, view));

        return holder;

    }

    /**
     * The host receives the full list and the tapped index, not just the single track.
     */
    private void onRowClick(SelectableTrackViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {

            // send callback to host
            host.onSongsChanged(tracks, position);

        }
    }

    private boolean onRowLongClick(SelectableTrackViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            host.onSongMenuAction(tracks.get(position), position);
        }
        // Returning true consumes the long press, so it is not also handled as a click.
        return true;
    }

    private void onOverflowClick(SelectableTrackViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // Recorded before the host is called, so the host can act on the row through
            // replaceSelectedTrack or removeSelectedTrack.
            selectedPosition = position;
            host.onSongItemClick(view, tracks.get(position), selectedPosition);
        }
    }

    public void bindHolder(SelectableTrackViewHolder holder, int position) {
        holder.titleView.setText(tracks.get(position).getTitle());
        holder.artistView.setText(tracks.get(position).getArtist());
        holder.durationView.setText(MediaUtils.formatDuration(tracks.get(position).getDuration()));
        // set overlay visibility
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

        // INVISIBLE, rather than GONE, keeps the button's space, so selected and unselected rows
        // lay out the same way.
        holder.overflowButton.setVisibility(!isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Static, so SyncedTrackAdapter can create and bind the same holder type.
     */
    public static class SelectableTrackViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView artistView;
        TextView durationView;
        View selectedOverlay;
        ImageButton overflowButton;

        SelectableTrackViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_track_title);
            artistView = view.findViewById(R.id.text_track_artist);
            durationView = view.findViewById(R.id.text_track_duration);
            selectedOverlay = view.findViewById(R.id.selected_overlay);
            overflowButton = view.findViewById(R.id.imageButton_overflow_track);
            setIconTint();
        }

        private void setIconTint() {

            // Read through the application context, which points to the same default-preferences
            // key the theme picker writes. A missing key counts as true.
            boolean mainHasLightTheme = PreferenceManager
                    .getDefaultSharedPreferences(overflowButton.getContext().getApplicationContext())
                    .getBoolean("theme_main_dark_white", true);

            // if has light theme then it means dark background so icon should be light

            overflowButton.setColorFilter(ContextCompat
                            .getColor(overflowButton.getContext(), mainHasLightTheme ? android.R.color.white : R.color.colorIconTint),
                    PorterDuff.Mode.MULTIPLY);

        }
    }
}
