/*
 * Holds the full track list as LiveData, queried once at construction using the sort order chosen
 * by a stored index.
 */
package com.zendetor.musicplayer.viewmodel;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.tracks.TrackListFragment;

import java.util.ArrayList;

public class TrackListViewModel extends AndroidViewModel {
    private MutableLiveData<ArrayList<Track>> songs = new MutableLiveData<>();

    public TrackListViewModel(Application application) {
        super(application);
        loadTracks(application);
    }

    public MutableLiveData<ArrayList<Track>> getTracks() {
        return songs;
    }

    private void loadTracks(Context context) {
        // A missing preference gives index 0; a stored value outside SORT_ORDERS would throw on
        // lookup.
        int sortId = PreferenceManager.getDefaultSharedPreferences(context).getInt("TRACK_SORT_ID", 0);
        // setValue needs the main thread. This load is private, so the list stays fixed for the
        // life of the view model.
        songs.setValue(MediaQueries.querySongs(context, TrackListFragment.SORT_ORDERS[sortId]));
    }

}
