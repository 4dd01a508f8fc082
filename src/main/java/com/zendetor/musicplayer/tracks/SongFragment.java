/*
 * Shows tracks from the AllTracksViewModel's LiveData in a linear list with a fast scroller. Each
 * new list gets a TrackSelectAdapter, and the empty-state text replaces the list when it has no
 * tracks. reloadTracks sets that LiveData to MediaQueries.queryRecentlyAdded, which makes the
 * observer rebuild the list. The selection methods forward to the current adapter, which is null
 * until a list has been delivered.
 */
package com.zendetor.musicplayer.tracks;

import android.os.Bundle;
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
import com.zendetor.musicplayer.adapter.TrackSelectAdapter;
import com.zendetor.musicplayer.viewmodel.AllTracksViewModel;

import java.util.ArrayList;

public class SongFragment extends Fragment {

    private RecyclerView recyclerView;
    TextView emptyText;
    RecyclerViewFastScroller fastScroller;
    private TrackSelectAdapter adapter;
    private AllTracksViewModel viewModel;

    public TrackSelectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.m_list, viewGroup, false);
        emptyText = view.findViewById(R.id.empty_text_track);

        recyclerView = view.findViewById(R.id.my_recycler_view);
        fastScroller = view.findViewById(R.id.fastscroller);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);

        viewModel = ViewModelProviders.of(this).get(AllTracksViewModel.class);

        // Bound to the view lifecycle, so a recreated view gets the latest value as soon as it
        // starts observing.
        viewModel.getTracks().observe(getViewLifecycleOwner(), new Observer<ArrayList<com.zendetor.musicplayer.CustomClass.Track>>() {
            @Override
            public void onChanged(ArrayList<com.zendetor.musicplayer.CustomClass.Track> tracks) {
                // Each delivery builds a new adapter, so an adapter obtained earlier through
                // getAdapter stops backing the list.
                adapter = new TrackSelectAdapter(requireActivity(), tracks);
                recyclerView.setAdapter(adapter);
                if (adapter.getItemCount() == 0) {
                    // No text is set here, so the empty view shows whatever the layout holds.
                    emptyText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // The fast scroller is attached again after each delivery, because the adapter it
                // scrolls has just been replaced.
                fastScroller.setRecyclerView(recyclerView);
                fastScroller.setHandle(R.layout.fastscroller, R.id.fastscroller_handle);
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        emptyText = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        fastScroller = null;
        super.onDestroyView();
    }

    /**
     * Reads the recently added songs again, as the view model first did.
     */
    public void reloadTracks() {
        // setValue must run on the main thread, and it calls onChanged at once while the view is
        // active, which rebuilds the adapter.
        viewModel.getTracks().setValue(MediaQueries.queryRecentlyAdded(requireActivity().getApplicationContext()));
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
}
