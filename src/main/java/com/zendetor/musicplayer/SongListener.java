/*
 * Receives song-list events: a tapped item with its view and position, a menu action on a song,
 * and a replaced song list.
 */
package com.zendetor.musicplayer;

import android.view.View;

import com.zendetor.musicplayer.CustomClass.Track;

import java.util.ArrayList;

/**
 * Callbacks for actions on song items.
 */
public interface SongListener{
    void onSongItemClick(View v, Track song, int position);
    void onSongMenuAction(Track song, int position);
    void onSongsChanged(ArrayList<Track> songs, int position);
}
