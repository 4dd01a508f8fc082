/*
 * Shows the device's tracks in a fast-scrolling list, or a text view in its place when there are
 * none. The view model's LiveData drives the screen: each list it emits builds a new adapter.
 * setSortOrder re-queries the tracks, pushes the result into that same LiveData and saves the
 * chosen index. The selection and track accessors delegate to the current adapter, so they need at
 * least one emission first.
 */
package com.zendetor.musicplayer.tracks;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.RecyclerViewFastScroller;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.adapter.TrackSelectAdapter;
import com.zendetor.musicplayer.viewmodel.TrackListViewModel;

import java.util.ArrayList;

public class TrackListFragment extends Fragment {

    private RecyclerView trackList;
    private TrackSelectAdapter adapter;
    /**
     * Assigned in onCreateView, so setSortOrder works only after the view has been created.
     */
    TrackListViewModel trackViewModel;
    private TextView emptyText;

    public TrackSelectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_list, container, false);

        emptyText = view.findViewById(R.id.empty_text_track);
        trackList = view.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = view.findViewById(R.id.fastscroller);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        trackList.setLayoutManager(layoutManager);

        // Scoped to this fragment, so the loaded list outlives view recreation on configuration
        // changes.
        trackViewModel = ViewModelProviders.of(this).get(TrackListViewModel.class);

        // Tying the observer to the view lifecycle stops callbacks after onDestroyView, when the
        // views below have been nulled.
        trackViewModel.getTracks().observe(getViewLifecycleOwner(), new Observer<ArrayList<Track>>() {
            @Override
            public void onChanged(ArrayList<Track> tracks) {
                // The field is replaced on every emission, so the accessors always act on the
                // latest list.
                adapter = new TrackSelectAdapter(requireActivity(), tracks);
                trackList.setAdapter(adapter);

                // With no tracks the list is hidden and the empty message shown; otherwise the
                // reverse, so exactly one of the two is visible.
                if(adapter.getItemCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    trackList.setVisibility(View.GONE);
                }
                else {
                    emptyText.setVisibility(View.GONE);
                    trackList.setVisibility(View.VISIBLE);
                }
            }
        });

        fastScroller.setRecyclerView(trackList);
        // Set up the scroller's layout and its handle
        fastScroller.setHandle(R.layout.fastscroller,
                R.id.fastscroller_handle);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The fragment can outlive its view, for example on the back stack, so view references and
        // the adapter link are dropped to let the old view be released.
        emptyText = null;
        trackList.setAdapter(null);
        trackList = null;
        super.onDestroyView();
    }

    /**
     * The index passed to setSortOrder picks an entry: pairs for title, album, artist and year,
     * with the even index ascending and the odd one descending.
     */
    public static final String[] SORT_ORDERS = { MediaStore.Audio.Media.TITLE + " ASC",
                                MediaStore.Audio.Media.TITLE + " DESC",
                                MediaStore.Audio.AlbumColumns.ALBUM + " ASC",
                                MediaStore.Audio.AlbumColumns.ALBUM + " DESC",
                                MediaStore.Audio.ArtistColumns.ARTIST + " ASC",
                                MediaStore.Audio.ArtistColumns.ARTIST + " DESC",
                                MediaStore.Audio.Media.YEAR + " ASC",
                                MediaStore.Audio.Media.YEAR + " DESC"};


    /**
     * sortOrder must be 0 to 7. For example, 5 queries with the artist column descending,
     * publishes the list through the observer, which builds a new adapter, and stores 5 under
     * TRACK_SORT_ID. setValue must run on the main thread.
     */
    public void setSortOrder(int sortOrder) {
        trackViewModel.getTracks().setValue(MediaQueries.querySongs(requireActivity().getApplicationContext(), SORT_ORDERS[sortOrder]));
        PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplicationContext()).edit().putInt("TRACK_SORT_ID", sortOrder).apply();
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
    }

    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    public void clearSelection() {
        adapter.clearSelections();
    }

    /**
     * Looks up the adapter's selected position in its own track list.
     */
    public Track getSelectedTrack() {
        return adapter.getTracks().get(adapter.getSelectedPosition());
    }

    public void replaceSelectedTrack(Track newSelectedTrack) {
        // Overwrites the entry in place, then notifies only that row so just that item is redrawn.
        adapter.getTracks().set(adapter.getSelectedPosition(), newSelectedTrack);
        adapter.notifyItemChanged(adapter.getSelectedPosition());
    }

    public ArrayList<Track> getTracks() {
        return adapter.getTracks();
    }
}
