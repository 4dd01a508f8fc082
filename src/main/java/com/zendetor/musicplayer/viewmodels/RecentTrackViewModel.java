/*
 * Fetches recent tracks from MediaLibrary once, during construction, and hands them to callers
 * through getRecentTracks. No sort preference is read, and nothing here reloads the list
 * afterward.
 */
package com.zendetor.musicplayer.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.m;
import android.content.Context;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaLibrary;

import java.util.ArrayList;

public class RecentTrackViewModel extends AndroidViewModel {
    private m<ArrayList<Track>> recentTracks = new m<>();

    public RecentTrackViewModel(Application application) {
        super(application);
        this.loadRecentTracks(application);
    }

    public m<ArrayList<Track>> getRecentTracks() {
        return recentTracks;
    }

    private void loadRecentTracks(Context context){
        // Runs from the constructor, so the list is loaded before any caller can obtain the
        // holder.
        recentTracks.a(MediaLibrary.getRecentTracks(context));
    }

}
