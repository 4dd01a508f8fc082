package com.zendetor.musicplayer.CustomClass;

/**
 * Holds an album's title, artist and id. Only the title can change after construction, and the
 * boxed id may be null.
 */
public class MediaItem {
    private String artist;
    private String title;
    private Long albumId;

    public MediaItem(String title, String artist, Long albumId) {
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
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
    //Album id
    public Long getAlbumId() {
        return albumId;
    }
}
