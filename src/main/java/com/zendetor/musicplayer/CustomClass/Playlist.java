/*
 * Holds one media store playlist's id, name and song count as given at construction; there are no
 * setters, so the count is never updated after it is read.
 */
package com.zendetor.musicplayer.CustomClass;

/**
 * A playlist of the media store with the number of songs it held when it was read.
 */
public class Playlist {
    private long id;
    private String name;
    private int size;

    public Playlist(long id, String name, int size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTrackCount() {
        return size;
    }
}
