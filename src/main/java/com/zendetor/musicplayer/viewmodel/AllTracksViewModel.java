package com.zendetor.musicplayer.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.q;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;

import java.util.ArrayList;

public class AllTracksViewModel extends AndroidViewModel {

    private q<ArrayList<Track>> songs = new q<>();

    public AllTracksViewModel(Application application) {
        super(application);
        loadTracks(application);
    }

    public q<ArrayList<Track>> getTracks() {
        return songs;
    }

    /**
     * Runs once, from the constructor. No sort preference is read, so the order is whatever
     * queryRecentlyAdded returns.
     */
    private void loadTracks(Context context) {
        songs.a(MediaQueries.queryRecentlyAdded(context));
    }
}
