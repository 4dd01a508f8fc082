/*
 * Loads albums through MediaLibrary when the view model is built, sorted by an index stored in
 * default shared preferences. loadAlbums is public, so callers can run it again after that index
 * changes.
 */
package com.zendetor.musicplayer.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.m;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zendetor.musicplayer.CustomClass.Album;
import com.zendetor.musicplayer.MediaLibrary;
import com.zendetor.musicplayer.sort.AlbumSortOrder;

import java.util.ArrayList;

public class AlbumViewModel extends AndroidViewModel {

    private m<ArrayList<Album>> albums = new m<>();

    public AlbumViewModel(Application application) {
        super(application);
        this.loadAlbums(application);
    }

    public m<ArrayList<Album>> getAlbums() {
        return albums;
    }

    public void loadAlbums(Context context){
        // A missing key yields 0, the first sort order. Any stored id must lie within SORT_ORDERS,
        // or the array lookup throws.
        int sortId = PreferenceManager.getDefaultSharedPreferences(context).getInt("SORT_ALBUM_ID",0);
        albums.a(MediaLibrary.getAlbums(context, AlbumSortOrder.SORT_ORDERS[sortId]));
    }
}
