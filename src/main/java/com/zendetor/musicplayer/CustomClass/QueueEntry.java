package com.zendetor.musicplayer.CustomClass;

/**
 * Artist with id, name and its track and album counts, all read-only after construction.
 */
public class QueueEntry {
    private long id;
    private  String name;
    private int trackCount;
    private int albumCount;

    public QueueEntry(long id, String name, int trackCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }

    public String getName() {
        return name;
    }

    public long getId(){
        return id;
    }


    public int getTrackCount(){
        return trackCount;
    }

    public int getAlbumCount(){
        return albumCount;
    }
}
