/*
 * Shows a fixed array of drawable resources, one image per row in the item_sd_dialog layout. The
 * row count is the array length, and no click handling is set.
 */
package com.zendetor.musicplayer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.R;

public class SdCardAdapter extends RecyclerView.Adapter<SdCardAdapter.SdCardViewHolder> {


    private int[] imageResIds;

    public SdCardAdapter(int[] imageResIds) {
        this.imageResIds = imageResIds;
    }

    @Override
    public SdCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the item's own layout_ attributes are not applied, so the layout
        // manager gives the row default layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sd_dialog, null);
        return new SdCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SdCardViewHolder holder, int position) {
        holder.image.setImageResource(imageResIds[position]);

    }

    @Override
    public int getItemCount() {
        return imageResIds.length;
    }

    public class SdCardViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public SdCardViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_sd);
        }
    }
}
