/*
 * Shows album items as grid cards and forwards clicks to the hosting context, which must implement
 * AlbumListener. The layout code picks the card: 12 inflates the large card with an artist line,
 * an overflow button and long-click selection, and any other value inflates the small card with
 * title and cover only. An overflow click records the row in selectedPosition, then queries that
 * album's songs and hands them to showTrackMenu. removeSelected later deletes that same row.
 * Long-click highlighting is read through isSelected, inherited from SelectableAdapter, and drawn
 * at bind time.
 */
package com.zendetor.musicplayer.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;

import java.util.ArrayList;

public class AlbumAdapter extends SelectableAdapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * Held by reference, not copied, so removeSelected also removes from the caller's list, and
     * getAlbums exposes this live list.
     */
    private ArrayList<MediaItem> albums;
    private Context context;
    private int layout;
    private AlbumListener listener;
    /**
     * Row whose overflow menu was last opened, or -1 for none. This is separate from the
     * long-click selection read through isSelected.
     */
    private int selectedPosition = -1;

    public ArrayList<MediaItem> getAlbums() {
        return albums;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public interface AlbumListener {
        void onAlbumClick(int position, String albumName, long albumId);

        void showTrackMenu(ArrayList<Track> tracks, View v, int pos);

        void onAlbumLongClick(int position);
    }

    public AlbumAdapter(Context context, ArrayList<MediaItem> albums, int layout) {
        this.albums = albums;
        this.context = context;
        this.layout = layout;
        // The cast throws ClassCastException at construction if the context does not implement
        // AlbumListener.
        listener = (AlbumListener) context;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder holder;
        View view;
        // layout 12 is the large grid with overflow menu and long-click selection
        if (layout == 12) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid, parent, false);
            holder = new AlbumViewHolder(view);
            holder.overflowButton.setOnClickListener(v -> {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after inserts or removals shift the row.
                int adapterPosition = holder.getAdapterPosition();
                // check if item still exists
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    selectedPosition = adapterPosition;
                    // Songs are queried each time the menu opens, using the album id of the row at
                    // the current position.
                    ArrayList<Track> tracks = MediaQueries.querySongsByAlbum(context, albums.get(adapterPosition).getAlbumId());
                    listener.showTrackMenu(tracks, holder.overflowButton, adapterPosition);
                }
            });
            view.setOnLongClickListener(v -> {
                int pos = holder.getAdapterPosition();
                // check if item still exists
                if (pos == RecyclerView.NO_POSITION)
                    return false;
                else {
                    // Returning true consumes the long press, so the plain click listener set
                    // below does not also fire.
                    listener.onAlbumLongClick(pos);
                    return true;
                }
            });
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_small, parent, false);
            holder = new AlbumViewHolder(view);
        }
        // This listener is set for both layouts, so small cards also open the album, with its
        // title and id passed alongside the position.
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // check if item still exists
            if (position != RecyclerView.NO_POSITION) {
                listener.onAlbumClick(position, albums.get(position).getTitle(), albums.get(position).getAlbumId());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        holder.title.setText(albums.get(position).getTitle());
        if (layout == 12) {
            holder.artist.setText(albums.get(position).getArtist());
            // Selected cards hide the overflow button and turn gray. The else branch must reset
            // both, because a recycled holder keeps the last row's state.
            if (isSelected(position)) {
                holder.overflowButton.setVisibility(View.INVISIBLE);
                holder.cardView.setCardBackgroundColor(Color.GRAY);
            } else {
                holder.overflowButton.setVisibility(View.VISIBLE);
                holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            }
        }
        Uri thumbnailUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albums.get(position).getAlbumId());
        Picasso.with(holder.cover.getContext()).load(thumbnailUri)
                .placeholder(R.drawable.ic_default)
                .error(R.drawable.ic_default)
                .into(holder.cover);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Requires selectedPosition to have been set by an overflow click; at -1, ArrayList.remove
     * throws IndexOutOfBoundsException. Rows from the removed index onward are rebound so their
     * positions redraw, then the marker resets to -1.
     */
    public void removeSelected() {
        albums.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        notifyItemRangeChanged(selectedPosition, albums.size());
        setSelectedPosition(-1);
    }


    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        ImageView cover;
        ImageButton overflowButton;
        View selectedOverlay;
        private CardView cardView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_album);
            cover = itemView.findViewById(R.id.image_album);
            overflowButton = itemView.findViewById(R.id.album_grid_overflow_popup);
            artist = itemView.findViewById(R.id.text_artist_name);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            cardView = itemView.findViewById(R.id.card_view);

            applyTheme();
        }

        /**
         * Reads the dark-theme flag, which counts as dark when unset. Dark gives a white icon tint
         * and a dark card; light gives colorIconTint and a white card. For layout 12,
         * onBindViewHolder overwrites this card color with gray or transparent, and applyTheme
         * tolerates a null overflowButton.
         */
        private void applyTheme() {
            boolean isDark = PreferenceManager.getDefaultSharedPreferences(cardView.getContext()).getBoolean("theme_main_dark_white", true);
            if (overflowButton != null) {
                overflowButton.setColorFilter(ContextCompat.getColor(cardView.getContext(), isDark ? android.R.color.white : R.color.colorIconTint), PorterDuff.Mode.MULTIPLY);
            }
            cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), isDark ? R.color.cardview_dark_background : android.R.color.white));

        }
    }
}
