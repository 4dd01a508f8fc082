package com.zendetor.musicplayer.CustomClass;

/**
 * Setters return this so values can be chained. Until set, strings stay null and folder stays
 * false.
 */
public class Metadata {
    private String subtitle;
    private String path;
    private String name;
    private boolean folder;

    public Metadata setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public Metadata setSubtitle(String subtitle){
        this.subtitle = subtitle;
        return  this;
    }
    public Metadata setPath(String path){
        this.path = path;
        return  this;
    }
    public Metadata setName(String name){
        this.name = name;
        return  this;
    }

    public String getName(){
        return name;
    }
    public String getPath(){
        return path;
    }

    public String getSubtitle(){
        return subtitle;
    }

    public boolean isFolder(){
        return folder;
    }

}
