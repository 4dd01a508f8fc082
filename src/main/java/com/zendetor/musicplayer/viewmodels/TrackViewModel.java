/*
 * Loads tracks through MediaLibrary in the constructor, ordered by an index read from default
 * shared preferences, and exposes them through getTracks. loadTracks is private, so the list is
 * loaded only at construction.
 */
package com.zendetor.musicplayer.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.m;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.sort.TrackSortOrder;
import com.zendetor.musicplayer.MediaLibrary;

import java.util.ArrayList;

public class TrackViewModel extends AndroidViewModel {
    private m<ArrayList<Track>> tracks = new m<>();

    public TrackViewModel(Application application) {
        super(application);
        this.loadTracks(application);
    }

    public m<ArrayList<Track>> getTracks() {
        return tracks;
    }

    private void loadTracks(Context context){
        // This key differs from the album key, so track and album order are chosen separately. A
        // missing key gives 0, and the id must index SORT_ORDERS.
        int trackSortId = PreferenceManager.getDefaultSharedPreferences(context).getInt("TRACK_SORT_ID",0);
        tracks.a(MediaLibrary.getTracks(context, TrackSortOrder.SORT_ORDERS[trackSortId]));
    }

}
