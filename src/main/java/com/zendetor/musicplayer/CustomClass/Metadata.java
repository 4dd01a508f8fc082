package com.zendetor.musicplayer.CustomClass;

/**
 * Setters return this so values can be chained. Until set, strings stay null and explicit stays
 * false.
 */
public class Metadata {
    private String title;
    private String artist;
    private String album;
    private boolean explicit;

    public Metadata setExplicit(boolean explicit) {
        this.explicit = explicit;
        return this;
    }

    public Metadata setTitle(String title){
        this.title = title;
        return  this;
    }
    public Metadata setArtist(String artist){
        this.artist = artist;
        return  this;
    }
    public Metadata setAlbum(String album){
        this.album = album;
        return  this;
    }

    public String getAlbum(){
        return album;
    }
    public String getArtist(){
        return artist;
    }

    public String getTitle(){
        return title;
    }

    public boolean isExplicit(){
        return explicit;
    }

}
