/*
 * Holds the album list as LiveData, loading it from MediaQueries at construction using the sort
 * order picked by a stored index.
 */
package com.zendetor.musicplayer.viewmodel;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.tracks.AlbumFragment;

import java.util.ArrayList;

public class AlbumListViewModel extends AndroidViewModel {

    private MutableLiveData<ArrayList<MediaItem>> albums = new MutableLiveData<>();

    public AlbumListViewModel(Application application) {
        super(application);
        loadAlbums(application);
    }

    public MutableLiveData<ArrayList<MediaItem>> getAlbums() {
        return albums;
    }

    public void loadAlbums(Context context) {
        // Defaults to 0 when no sort is saved; a stored index outside SORT_OPTIONS would throw on
        // lookup.
        int sortId = PreferenceManager.getDefaultSharedPreferences(context).getInt("SORT_ALBUM_ID", 0);
        // setValue must run on the main thread. Each call replaces the whole list, so calling
        // again after a sort change refreshes observers.
        albums.setValue(MediaQueries.queryAlbums(context, AlbumFragment.SORT_OPTIONS[sortId]));
    }

}
