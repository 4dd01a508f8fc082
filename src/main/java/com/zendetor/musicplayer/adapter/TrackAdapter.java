/*
 * Lists QueueEntry rows in the item_track layout, each with a name and a line of album and track
 * counts. Clicks go to the hosting context, which must implement TrackListener. A tap passes the
 * entry itself and a long press passes its position. The overflow button records the row in
 * selectedPosition, queries songs by the entry's id and passes them to showTrackMenu.
 * removeSelected later drops that same row from the adapter's own copy of the list, and long-press
 * highlighting is drawn from isSelected, inherited from SelectableAdapter.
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

import com.zendetor.musicplayer.CustomClass.QueueEntry;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;

import java.util.ArrayList;

public class TrackAdapter extends SelectableAdapter<TrackAdapter.TrackViewHolder> {


    private ArrayList<QueueEntry> artists;
    /**
     * Row whose overflow menu was last opened, or -1 for none. This is distinct from the
     * long-press selection behind isSelected.
     */
    private int selectedPosition = -1;
    private Context context;
    private TrackListener listener;


    public ArrayList<QueueEntry> getArtists() {
        return artists;
    }


    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public interface TrackListener {
        void onTrackClick(QueueEntry artist, int position);

        void showTrackMenu(ArrayList<Track> tracks, View v, int pos);

        void onTrackLongClick(int position);
    }

    public TrackAdapter(Context context, ArrayList<QueueEntry> artists) {
        this.context = context;
        // Copied, so removeSelected changes only this adapter's list, and getArtists returns this
        // copy rather than the list passed in.
        this.artists = new ArrayList<>(artists);
        listener = (TrackListener) context;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                // check if item still exists
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Passes the entry object as well as its position, both read at click time.
                    listener.onTrackClick(artists.get(adapterPosition), adapterPosition);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // check if item still exists
                if (pos == RecyclerView.NO_POSITION)
                    return false;
                else {
                    // Returning true consumes the long press, so the row's click listener does not
                    // also run.
                    listener.onTrackLongClick(pos);
                    return true;
                }
            }
        });

        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    selectedPosition = adapterPosition;
                    // Songs are queried with the entry's id through querySongsByArtist each time
                    // the menu opens. The overflow button is the anchor view.
                    ArrayList<Track> tracks = MediaQueries.querySongsByArtist(context, artists.get(adapterPosition).getId());
                    listener.showTrackMenu(tracks, v, adapterPosition);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.title.setText(artists.get(position).getName());
        // artist_detail is a format string filled with the album count, then the track count.
        holder.artist.setText(context.getResources().getString(R.string.artist_detail, artists.get(position).getAlbumCount(), artists.get(position).getTrackCount()));


        // Both states are set so a recycled holder does not keep a stale overlay.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    /**
     * Requires selectedPosition to have been set by an overflow click; at -1, ArrayList.remove
     * throws IndexOutOfBoundsException. Rows from the removed index onward are rebound, then the
     * marker resets to -1.
     */
    public void removeSelected() {
        artists.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        notifyItemRangeChanged(selectedPosition, artists.size());
        setSelectedPosition(-1);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        ImageButton overflowButton;
        View selectedOverlay;

        public TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_track_title);
            artist = itemView.findViewById(R.id.text_track_artist);
            overflowButton = itemView.findViewById(R.id.imageButton_overflow_track);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            applyTheme();
        }

        /**
         * Tints only the overflow button: white when the dark flag is set or missing,
         * colorIconTint otherwise. It runs once per holder, at construction.
         */
        private void applyTheme() {
            boolean isDark = PreferenceManager.getDefaultSharedPreferences(overflowButton.getContext()).getBoolean("theme_main_dark_white", true);
            overflowButton.setColorFilter(ContextCompat.getColor(overflowButton.getContext(), isDark ? android.R.color.white : R.color.colorIconTint), PorterDuff.Mode.MULTIPLY);
        }
    }
}
