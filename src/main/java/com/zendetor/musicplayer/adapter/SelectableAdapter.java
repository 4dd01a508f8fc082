/*
 * Base for adapters that let the user select rows by position. It keeps the selected positions as
 * keys in a SparseBooleanArray. Every change redraws the affected rows through notifyItemChanged
 * so subclasses can show the state in their bind step. The keys are raw adapter positions, so each
 * one refers to whatever item currently sits at that index.
 */
package com.zendetor.musicplayer.adapter;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class which will provide selection features
 */

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final String TAG = "SelectableAdapter";
    private SparseBooleanArray selectedKeys;

    public SelectableAdapter() {
        selectedKeys = new SparseBooleanArray();
    }

    public boolean isSelected(int position) {
        // Copies all keys into a list and searches it, so the cost grows with the number of
        // selected rows.
        return getSelectedItems().contains(position);
    }

    public void toggleSelection(int position) {
        // Only true entries are ever stored, and deselecting deletes the key. Because of this,
        // getSelectedCount can simply return the map's size.
        if (selectedKeys.get(position, false)) {
            selectedKeys.delete(position);
        } else {
            selectedKeys.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {

        // The list is taken before clearing so that exactly those previously selected rows can be
        // redrawn.
        List<Integer> selection = getSelectedItems();

        selectedKeys.clear();

        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            // Already selected rows are skipped so selectAll never deselects anything.
            if (!selectedKeys.get(i, false)) {
                toggleSelection(i);
            }
        }
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedKeys.size());

        for (int i = 0; i < selectedKeys.size(); ++i) {
            items.add(selectedKeys.keyAt(i));
        }

        return items;
    }

}
