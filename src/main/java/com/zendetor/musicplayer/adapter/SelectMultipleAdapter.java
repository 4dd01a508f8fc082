/*
 * Shows tracks with a checkbox each. Tapping a row toggles its selection through toggleSelection,
 * inherited from SelectableAdapter, and binding checks the box from isSelected. The track list is
 * held by reference and exposed by getTracks, so callers can map selected positions back to
 * tracks.
 */
package com.zendetor.musicplayer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.R;

import java.util.ArrayList;

public class SelectMultipleAdapter extends SelectableAdapter<SelectMultipleAdapter.SelectViewHolder> {

    private static final String TAG = "SelectMultipleAdapter";

    private ArrayList<Track> tracks;

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public SelectMultipleAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;

    }

    @Override
    public SelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_multiple, parent, false);
        final SelectViewHolder viewHolder = new SelectViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int adapterPosition = viewHolder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The checkbox is not set here; it shows the new state only once the row is
                    // rebound in onBindViewHolder.
                    toggleSelection(adapterPosition);
                }

            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SelectViewHolder holder, int position) {
        holder.text.setText(tracks.get(position).getTitle());
        // Set on every bind, so a recycled holder does not keep another row's check state.
        holder.checkBox.setChecked(isSelected(position));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        CheckBox checkBox;

        public SelectViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.txt_select);
            checkBox = itemView.findViewById(R.id.select_checkBox);
        }
    }
}
