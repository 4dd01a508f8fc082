/*
 * Holds recently added tracks as LiveData, filled once by a synchronous query when the view model
 * is built; nothing here reloads them.
 */
package com.zendetor.musicplayer.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;

import java.util.ArrayList;

public class AllTracksViewModel extends AndroidViewModel {

    private MutableLiveData<ArrayList<Track>> songs = new MutableLiveData<>();

    public AllTracksViewModel(Application application) {
        super(application);
        loadTracks(application);
    }

    public MutableLiveData<ArrayList<Track>> getTracks() {
        return songs;
    }

    private void loadTracks(Context context) {
        // setValue must run on the main thread, so the query runs there too and blocks it until
        // done.
        songs.setValue(MediaQueries.queryRecentlyAdded(context));
    }
}
