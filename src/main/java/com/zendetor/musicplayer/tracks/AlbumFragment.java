/*
 * Shows albums in a grid built from the AlbumListViewModel's observed list. Whenever that list
 * changes, the observer builds a new AlbumAdapter and switches between the grid and an empty-state
 * text. setSortOrder queries a newly sorted list and puts it into the same LiveData, so the
 * observer redraws; it also stores the chosen index in default shared preferences. The selection
 * and edit methods forward to the current adapter, which stays null until the observer has
 * delivered a list.
 */
package com.zendetor.musicplayer.tracks;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.adapter.AlbumAdapter;
import com.zendetor.musicplayer.viewmodel.AlbumListViewModel;

import java.util.ArrayList;

public class AlbumFragment extends Fragment {

    /**
     * Each entry is passed as the sort order to MediaQueries.queryAlbums, so setSortOrder accepts
     * positions 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] SORT_OPTIONS = {
            "album ASC", "album DESC", "artist ASC", "artist DESC", "maxyear ASC", "maxyear DESC"
    };
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private TextView emptyText;
    private AlbumListViewModel viewModel;

    public AlbumAdapter getAdapter(){return adapter;}
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.m_list, viewGroup, false);
        emptyText = view.findViewById(R.id.empty_text_track);

        recyclerView = view.findViewById(R.id.my_recycler_view);

        // The column count comes from a boolean resource: three columns when it is true, two
        // otherwise.
        if (getResources().getBoolean(R.bool.isTablet)) {
            recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 3));
        } else
            recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));

        viewModel = ViewModelProviders.of(this).get(AlbumListViewModel.class);
        // Observing with the view lifecycle owner ties delivery to the current view, so a
        // recreated view receives the latest list again.
        viewModel.getAlbums().observe(getViewLifecycleOwner(), new Observer<ArrayList<MediaItem>>() {
            @Override
            public void onChanged(ArrayList<MediaItem> mediaItems) {
                // Every delivered list gets a new adapter, so an adapter obtained earlier through
                // getAdapter no longer backs the grid.
                adapter = new AlbumAdapter(requireActivity(), mediaItems, 12);
                recyclerView.setAdapter(adapter);
                if (adapter.getItemCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(getResources().getString(R.string.no_album));
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        emptyText = null;
        // Detaching the adapter before dropping the view references lets the destroyed view
        // release it.
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    public void setSortOrder(int position) {
        // LiveData.setValue must run on the main thread, and it calls onChanged above, which
        // rebuilds the adapter with the re-sorted albums.
        viewModel.getAlbums().setValue(MediaQueries.queryAlbums(requireActivity().getApplicationContext(), SORT_OPTIONS[position]));
        // apply writes the index asynchronously under SORT_ALBUM_ID.
        PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().putInt("SORT_ALBUM_ID", position).apply();
    }

    public void selectItem(int position) {
        adapter.toggleSelection(position);
    }

    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void replaceAlbum(MediaItem album, int position) {
        // Replaces the entry in the adapter's own list and redraws only that row.
        adapter.getAlbums().set(position, album);
        adapter.notifyItemChanged(position);
    }

    public MediaItem getAlbum(int position) {
        return adapter.getAlbums().get(position);
    }

    public void removeAlbum(int position) {
        adapter.getAlbums().remove(position);
        adapter.notifyItemRemoved(position);
        // The rows after the removed one shift down by one, so they are rebound from position
        // onward; for example, removing position 2 of 5 leaves 4 rows, and rows 2 and 3 are
        // rebound.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
    }

    public void clearSelection() {
        adapter.removeSelected();
    }
}
