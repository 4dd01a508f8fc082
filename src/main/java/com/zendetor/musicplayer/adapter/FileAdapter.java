/*
 * Lists the entries of the current folder in the file browser and routes taps to the hosting
 * context, which must implement FileListener. Folder rows open through openFolder. File rows
 * collect the songs of FileBrowserFragment.currentPath via MediaUtils.getFolderSongs and pass them
 * to playPath along with the file's full path. The overflow button shows a folder or track menu,
 * and a picked item sends the row's songs to onMenuAction. Every path is built from the static
 * currentPath at tap time, so that path must name the folder whose items this adapter holds.
 */
package com.zendetor.musicplayer.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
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

import com.zendetor.musicplayer.CustomClass.Metadata;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.tracks.FileBrowserFragment;

import java.util.ArrayList;

/**
 * Folder browser rows. isFolder marks a folder, which gets the folder icon and opens on click.
 * Any other row is a file that plays from the current folder.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    /**
     * Final reference to the caller's list. getItems returns this same list, so changes made
     * through it appear here after a notify call.
     */
    private final ArrayList<Metadata> items;
    private final Context context;
    private FileListener listener;

    public ArrayList<Metadata> getItems() {
        return items;
    }

    public interface FileListener {
        void openFolder(int position);

        void playPath(ArrayList<Track> tracks, String path);

        void onMenuAction(ArrayList<Track> tracks, MenuItem item, View v, boolean isFolder, String path, int position);
    }

    public FileAdapter(Context context, ArrayList<Metadata> items) {
        this.context = context;
        this.items = items;
        // The cast throws ClassCastException at construction if the context does not implement
        // FileListener.
        listener = (FileListener) context;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_with_image, parent, false);
        final FileViewHolder holder = new FileViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays correct after rows shift.
                int adapterPosition = holder.getAdapterPosition();

                // check if item still exists
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (items.get(adapterPosition).isFolder()) {
                        listener.openFolder(adapterPosition);
                    } else {
                        // currentPath is read at click time, not bind time. The path passed on
                        // joins it with the row's name, e.g. /music and a.mp3 give
                        // /music/a.mp3.
                        listener.playPath(MediaUtils.getFolderSongs(context, FileBrowserFragment.currentPath, items.get(adapterPosition).isFolder()), FileBrowserFragment.currentPath + "/" + items.get(adapterPosition).getName());
                    }
                }

            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captured as final when the menu opens and reused by the menu-item callback,
                // rather than re-read when an item is picked.
                final int adapterPosition = holder.getAdapterPosition();
                // check if item still exists
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    PopupMenu pop = new PopupMenu(context, holder.overflowButton);
                    // Folders get the files menu and tracks get the track menu. The same isFolder
                    // flag is also passed to onMenuAction.
                    if (items.get(adapterPosition).isFolder()) {
                        pop.getMenuInflater().inflate(R.menu.overflow_menu_for_files, pop.getMenu());
                    } else {
                        pop.getMenuInflater().inflate(R.menu.overflow_menu_for_tracks, pop.getMenu());
                    }
                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // For a folder, songs come from the subfolder currentPath + "/" +
                            // name, and for a file from currentPath itself. The path argument is
                            // the joined one in both cases.
                            listener.onMenuAction(MediaUtils.getFolderSongs(context, items.get(adapterPosition).isFolder() ? (FileBrowserFragment.currentPath + "/" + items.get(adapterPosition).getName()) : FileBrowserFragment.currentPath, items.get(adapterPosition).isFolder()), item, holder.overflowButton, items.get(adapterPosition).isFolder(), FileBrowserFragment.currentPath + "/" + items.get(adapterPosition).getName(), adapterPosition);
                            // Returning true marks the menu click as handled.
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
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.title.setText(items.get(position).getName());
        holder.subtitle.setText(items.get(position).getSubtitle());
        // Both branches set the image, so a recycled holder never keeps the other kind's icon.
        if (items.get(position).isFolder())
            holder.thumbnail.setImageResource(R.drawable.ic_folder_white_48dp);
        else
            holder.thumbnail.setImageResource(R.drawable.ic_default_album);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class FileViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;
        public ImageButton overflowButton;
        public ImageView thumbnail;


        public FileViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_track_title_with_image);
            subtitle = itemView.findViewById(R.id.text_num_of_tracks_with_image);
            overflowButton = itemView.findViewById(R.id.imageButton_overflow_track_with_image);
            thumbnail = itemView.findViewById(R.id.album_thumbnail_with_image);

            applyTheme();

        }

        /**
         * Tints the overflow button and the thumbnail with the same theme color: white when the
         * dark flag is set or missing, colorIconTint otherwise. It runs only from the constructor,
         * so each holder is tinted once, when it is created.
         */
        private void applyTheme() {
            boolean isDark = PreferenceManager.getDefaultSharedPreferences(overflowButton.getContext()).getBoolean("theme_main_dark_white", true);
            overflowButton.setColorFilter(ContextCompat.getColor(overflowButton.getContext(), isDark ? android.R.color.white : R.color.colorIconTint), PorterDuff.Mode.MULTIPLY);
            thumbnail.setColorFilter(ContextCompat.getColor(overflowButton.getContext(), isDark ? android.R.color.white : R.color.colorIconTint), PorterDuff.Mode.MULTIPLY);
        }
    }
}
