package com.zendetor.musicplayer.CustomClass;

/**
 * Holds a track's title, artist and duration. Only the title can change after construction, and
 * the boxed duration may be null.
 */
public class MediaItem {
    private String artist;
    private String title;
    private Long duration;

    public MediaItem(String title, String artist, Long duration) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }

    public MediaItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle(){
        return  title;
    }

    public String getArtist() {
        return artist;
    }
    //Duration
    public Long getDuration() {
        return duration;
    }
}
