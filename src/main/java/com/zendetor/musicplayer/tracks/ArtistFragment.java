/*
 * Lists artists in a linear RecyclerView with a fast scroller. MediaQueries.queryArtists runs once
 * each time the view is created, and the no_artist text replaces the list when the result is
 * empty. removeItem edits the adapter's own list, and every selection call goes to the adapter,
 * which exists only after onCreateView.
 */
package com.zendetor.musicplayer.tracks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.QueueEntry;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.RecyclerViewFastScroller;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.adapter.TrackAdapter;

import java.util.ArrayList;

public class ArtistFragment extends Fragment {

    RecyclerView recyclerView;
    TextView emptyText;
    RecyclerViewFastScroller fastScroller;
    private TrackAdapter adapter;
    private ArrayList<QueueEntry> artists;

    public TrackAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.m_list, viewGroup, false);

        emptyText = view.findViewById(R.id.empty_text_track);
        recyclerView = view.findViewById(R.id.my_recycler_view);
        fastScroller = view.findViewById(R.id.fastscroller);
        // Tells RecyclerView that item changes never change its own size, so it can skip relayouts
        // when rows are added or removed.
        recyclerView.setHasFixedSize(true);

        // The query runs synchronously on the calling thread, which is the main thread during
        // onCreateView.
        artists = MediaQueries.queryArtists(requireActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TrackAdapter(requireActivity(), artists);
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.no_artist));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The fast scroller attaches after the adapter is set, and its handle is inflated from the
        // fastscroller layout.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setHandle(R.layout.fastscroller, R.id.fastscroller_handle);

        return view;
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

    @Override
    public void onDestroyView() {
        emptyText = null;
        // The adapter is detached first so the destroyed view does not keep it; the later null
        // assignments drop this fragment's own references.
        recyclerView.setAdapter(null);
        recyclerView = null;
        fastScroller = null;
        super.onDestroyView();
    }

    public void removeItem(int position) {
        adapter.getArtists().remove(position);
        // The removal animation plays first, then the shifted rows after position are rebound so
        // their positions match the shorter list.
        adapter.notifyItemRemoved(position);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
    }

    public void clearSelection() {
        adapter.removeSelected();
    }

}
