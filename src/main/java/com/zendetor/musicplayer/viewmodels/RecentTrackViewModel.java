package com.zendetor.musicplayer.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaLibrary;

import java.util.ArrayList;

public class RecentTrackViewModel extends AndroidViewModel {
    private MutableLiveData<ArrayList<Track>> recentTracks = new MutableLiveData<>();

    public RecentTrackViewModel(Application application) {
        super(application);
        this.loadRecentTracks(application);
    }

    public MutableLiveData<ArrayList<Track>> getRecentTracks() {
        return recentTracks;
    }

    /**
     * Called only from the constructor, so the list is read once per instance and never refreshed
     * here.
     */
    private void loadRecentTracks(Context context){
        recentTracks.setValue(MediaLibrary.getRecentTracks(context));
    }

}
