/*
 * Shows a track list that can be kept in sync with a newer snapshot of device tracks. Row taps and
 * overflow taps are sent to the hosting context, which must implement SongListener. updateTracks
 * edits the list in three passes and sends a notification for each change: it removes tracks the
 * snapshot lacks, inserts new ones, then moves rows into the snapshot's order. The comparisons
 * rely on Track.equals. Rows reuse TrackSelectAdapter's holder, but their selection overlay is
 * never set here.
 */
package com.zendetor.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.SongListener;

import java.util.ArrayList;

public class SyncedTrackAdapter extends RecyclerView.Adapter<TrackSelectAdapter.SelectableTrackViewHolder> {

    private ArrayList<Track> tracks;
    /**
     * Set by an overflow tap and reset to -1 by replaceSelectedTrack.
     */
    private int selectedPosition = -1;
    private SongListener host;

    @Override
    public TrackSelectAdapter.SelectableTrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TrackSelectAdapter.SelectableTrackViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The list is copied, and the context must implement SongListener.
     */
    public SyncedTrackAdapter(Context context, ArrayList<Track> list) {

        tracks = new ArrayList<>(list);
        host = (SongListener) context;
    }

    /**
     * This requires an earlier overflow tap, because selectedPosition must point to a valid row
     * when this runs.
     */
    public void replaceSelectedTrack(Track track) {
        tracks.set(selectedPosition, track);
        notifyItemChanged(selectedPosition);
        selectedPosition = -1; // reset

    }

    public TrackSelectAdapter.SelectableTrackViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false);

        final TrackSelectAdapter.SelectableTrackViewHolder holder = new TrackSelectAdapter.SelectableTrackViewHolder(itemView);

        itemView.setOnClickListener(view -> onRowClick(holder, view));

        holder.overflowButton.setOnClickListener(view -> onOverflowClick(holder, view));

        return holder;

    }

    private void onRowClick(TrackSelectAdapter.SelectableTrackViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            // send callback to host
            host.onSongsChanged(tracks, position);

        }
    }

    private void onOverflowClick(TrackSelectAdapter.SelectableTrackViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            selectedPosition = position;
            host.onSongItemClick(view, tracks.get(position), selectedPosition);
        }
    }

    public void bindHolder(TrackSelectAdapter.SelectableTrackViewHolder holder, int position) {
        final Track track = tracks.get(position);
        holder.titleView.setText(track.getTitle());
        holder.artistView.setText(track.getArtist());
        holder.durationView.setText(MediaUtils.formatDuration(track.getDuration()));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * The order matters. After the remove and add passes, the list holds the same tracks as the
     * snapshot, so the reorder pass only needs to move rows.
     */
    public void updateTracks(ArrayList<Track> deviceTracks) {
        // iterate through the latest snapshot
        // of the tracks array and find any item
        // that might have changed
        removeMissingTracks(deviceTracks);
        addMissingTracks(deviceTracks);
        reorderTracks(deviceTracks); // to prevent disorder

    }

    private void removeMissingTracks(ArrayList<Track> deviceTracks) {

        // start from the back
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track track = tracks.get(i);
            if (!deviceTracks.contains(track)) {
                removeTrack(i);
            }

        }

    }

    private void addMissingTracks(ArrayList<Track> deviceTracks) {

        int size = deviceTracks.size();
        // Insertion at i stays in range. When index i is reached, every earlier snapshot track is
        // already in the list, so the size is at least i, assuming the snapshot has no duplicates.
        for (int i = 0; i < size; i++) {
            Track track = deviceTracks.get(i);
            // a new track
            if (!tracks.contains(track)) {
                addTrack(i, track);
            }
        }
    }

    private void reorderTracks(ArrayList<Track> deviceTracks) {
        // Example: list [B,A] and snapshot [A,B]. At i=1, B is found at 0, so moveTrack(0,1) gives
        // [A,B]. At i=0, A is already in place.
        for (int i = deviceTracks.size() - 1; i >= 0; i--) {
            Track track = deviceTracks.get(i);

            int index = tracks.indexOf(track);

            if (index >= 0 && index != i) {
                // track has been found but in different order
                // in adapter than in library, so reorder
                // in adapter too
                moveTrack(index, i);
            }
        }
    }

    public Track removeTrack(int position) {
        Track trackToBeDeleted = tracks.remove(position);
        notifyItemRemoved(position);
        return trackToBeDeleted;
    }

    public void addTrack(int position, Track track) {
        tracks.add(position, track);
        notifyItemInserted(position);
    }

    /**
     * Removing and then inserting matches what notifyItemMoved describes: the item leaves
     * fromPosition and lands at toPosition, with the rows in between shifting by one.
     */
    public void moveTrack(int fromPosition, int toPosition) {

        Track t = tracks.remove(fromPosition);

        tracks.add(toPosition, t);

        notifyItemMoved(fromPosition, toPosition);

    }
}
