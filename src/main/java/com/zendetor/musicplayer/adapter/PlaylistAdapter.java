/*
 * Lists playlists with their track counts and handles two gestures. A row tap starts
 * PlaylistActivity for a result, passing the playlist's name, id and list index as extras, with a
 * scene transition on Lollipop and later. The overflow button opens the playlist menu and hides
 * rename and delete for the playlist named Favorites. A pick from that menu queries the playlist's
 * songs and passes them to onPlaylistMenuAction on the hosting activity, which must implement
 * PlaylistListener.
 */
package com.zendetor.musicplayer.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.activities.PlaylistActivity;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Held by reference, so getPlaylists returns the caller's own list.
     */
    private ArrayList<Playlist> playlists;

    private Activity activity;
    private PlaylistListener listener;

    public interface PlaylistListener {
        void onPlaylistMenuAction(ArrayList<Track> tracks, String playlistName, MenuItem item, long playlistId, int position);
    }


    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public PlaylistAdapter(Activity activity, ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        this.activity = activity;
        // The cast throws ClassCastException at construction if the activity does not implement
        // PlaylistListener.
        listener = (PlaylistListener) activity;
    }


    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_with_image, parent, false);
        final PlaylistViewHolder holder = new PlaylistViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();

                // check if item still exists
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    Intent intent = new Intent(activity, PlaylistActivity.class);
                    intent.putExtra("PLAYLIST_NAME", playlists.get(adapterPosition).getName());
                    intent.putExtra("PLAYLIST_ID", playlists.get(adapterPosition).getId());
                    // LIST_INDEX is the adapter position at click time. The result comes back to
                    // the activity's onActivityResult with request code 9265.
                    intent.putExtra("LIST_INDEX", adapterPosition);
                    // Scene transitions need API 21; older devices start the same intent without
                    // options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
                        activity.startActivityForResult(intent, 9265, options.toBundle());
                    } else {
                        activity.startActivityForResult(intent, 9265);
                    }
                }
            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured when the popup opens and reused by the menu-item callback below.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    PopupMenu pop = new PopupMenu(activity, holder.overflowButton);
                    pop.getMenuInflater().inflate(R.menu.playlist_main, pop.getMenu());
                    // The match is exact and case-sensitive, so only a playlist named exactly
                    // Favorites has rename and delete hidden; every other playlist shows the full
                    // menu.
                    if ("Favorites".equals(playlists.get(adapterPosition).getName())) {
                        pop.getMenu().findItem(R.id.overflow_playlist_main_rename).setVisible(false);
                        pop.getMenu().findItem(R.id.overflow_playlist_main_delete).setVisible(false);

                    }
                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Songs are queried when a menu item is picked, not when the menu
                            // opens.
                            ArrayList<Track> tracks = MediaQueries.querySongsInPlaylist(activity, playlists.get(adapterPosition).getId());

                            try {

                                listener.onPlaylistMenuAction(tracks, playlists.get(adapterPosition).getName(), item, playlists.get(adapterPosition).getId(), adapterPosition);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                    pop.show();

                }
            }
        });


        return holder;
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        holder.title.setText(playlists.get(position).getName());
        // playlist_detail is a format string filled with the playlist's track count.
        holder.subtitle.setText(activity.getResources().getString(R.string.playlist_detail, playlists.get(position).getTrackCount()));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }


    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageButton overflowButton;
        private ImageView thumbnail;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_track_title_with_image);
            subtitle = itemView.findViewById(R.id.text_num_of_tracks_with_image);
            overflowButton = itemView.findViewById(R.id.imageButton_overflow_track_with_image);
            thumbnail = itemView.findViewById(R.id.album_thumbnail_with_image);
            applyTheme();

        }

        /**
         * Computes the theme tint once and applies it to both the overflow button and the
         * thumbnail: white when the dark flag is set or missing, colorIconTint otherwise.
         */
        private void applyTheme() {
            boolean isDark = PreferenceManager.getDefaultSharedPreferences(overflowButton.getContext()).getBoolean("theme_main_dark_white", true);
            int color = ContextCompat.getColor(overflowButton.getContext(), isDark ? android.R.color.white : R.color.colorIconTint);
            overflowButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            thumbnail.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
