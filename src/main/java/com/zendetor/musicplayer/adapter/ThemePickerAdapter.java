/*
 * Shows the theme colors from a resource array as a grid of circles and ticks the one saved under
 * "theme_index". Tapping a circle saves that index and a light/dark flag to the default shared
 * preferences. It then applies the theme to the host activity and dismisses the dialog. A
 * MainActivity host is asked to re-theme itself, with a flag saying whether the change crossed
 * between index 0 and the rest. Any other host must be an AppCompatActivity, and it gets its
 * window background and action bar drawable set directly.
 */
package com.zendetor.musicplayer.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.MainActivity;
import com.zendetor.musicplayer.R;

public class ThemePickerAdapter extends RecyclerView.Adapter<ThemePickerAdapter.ThemeViewHolder> {

    private static final String TAG = "ThemePickerAdapter";
    private Context context;
    /**
     * Each entry holds a drawable or color resource id, used both for the circle and for the
     * applied background.
     */
    private TypedArray themeColors;
    /**
     * Read once in the constructor, so the tick shows the theme that was saved when the dialog
     * opened.
     */
    private int selectedIndex;
    private Dialog dialog;

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public ThemePickerAdapter(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        themeColors = context.getResources().obtainTypedArray(R.array.theme_array);

        // get fall back index from prefs
        selectedIndex = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("theme_index", 0);

    }

    public ThemeViewHolder createHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.theme_row, null);

        final ThemeViewHolder holder = new ThemeViewHolder(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = holder.getAdapterPosition();

                // Read fresh from the preferences at tap time, before the new index overwrites it.
                int previousIndex = PreferenceManager.getDefaultSharedPreferences(context).
                        getInt("theme_index", 0);

                Log.d(TAG, "onClick: previousIndex " + previousIndex);

                // Since && binds tighter than ||, this is true only when exactly one of the two
                // indexes is 0. Example: previous 0 and tap 3 gives true; previous 2 and tap 5
                // gives false.
                boolean isSwitchedBetweenDarkLightBackground =
                        previousIndex == 0 && position > 0 ||
                                previousIndex > 0 && position == 0;

                // save selected index
                PreferenceManager
                        .getDefaultSharedPreferences(context).edit()
                        .putInt("theme_index", position)
                        .apply();

                // also save if background is dark or white
                PreferenceManager
                        .getDefaultSharedPreferences(context.getApplicationContext()).edit()
                        .putBoolean("theme_main_dark_white", position == 0)
                        .apply();

                if (context instanceof MainActivity) {
                    // set theme to activity

                    ((MainActivity) context).applyTheme(isSwitchedBetweenDarkLightBackground);
                } else {
                    // Set theme for activity
                    ((AppCompatActivity) context)
                            .getWindow().getDecorView().setBackgroundResource(themeColors.getResourceId(position, 0));
                    ((AppCompatActivity) context).getSupportActionBar()
                            .setBackgroundDrawable(ContextCompat.getDrawable(context, themeColors.getResourceId(position, 0)));
                }

                // The dialog closes after each pick, so this adapter's tick is never redrawn.
                dialog.dismiss();

            }
        });

        return holder;
    }

    public void bindHolder(ThemeViewHolder holder, int position) {
        // The same resource drives both the circle and the background applied on tap.
        holder.thumbnailView.setImageResource(themeColors.getResourceId(position, 0));

        if (selectedIndex == position) {
            holder.tickView.setVisibility(View.VISIBLE);
        } else {
            holder.tickView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return themeColors.length();
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnailView;
        ImageView tickView;

        public ThemeViewHolder(View v) {
            super(v);
            thumbnailView = v.findViewById(R.id.theme_row_circle);
            tickView = v.findViewById(R.id.tick_image);
        }
    }
}
