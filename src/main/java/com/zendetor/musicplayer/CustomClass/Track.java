/*
 * Holds one song's media store columns and moves between components either as a plain object or
 * parcelled, as when a queue travels to the playback service inside a Bundle. The parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, with
 * playlistEntryId last, so a new field has to go in at the same place in both. The public
 * constructor does not take playlistEntryId, so a new Track holds 0 there until setPlaylistEntryId
 * is called. Identity is the song id alone: equals and hashCode ignore every other field, so
 * edited or re-read copies of a song match in lists and sets.
 */
package com.zendetor.musicplayer.CustomClass;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A song of the media store. Plain fields, so that Gson can save a queue of them; parcelled
 * copies are equal when they hold the same song id.
 */
public class Track implements Parcelable {
    private long albumId;
    private String title;
    private String artist;
    private String path;
    private long duration;
    private int total;
    private long id;
    private long artistId;
    private String album;
    /**
     * Left at 0 by the public constructor; it is set only by the setter and by the parcel
     * constructor.
     */
    private long playlistEntryId;

    public Track(long albumId, String title, String artist, String path, long duration, int total,
                 long id, long artistId, String album) {
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.total = total;
        this.id = id;
        this.artistId = artistId;
        this.album = album;
    }

    /**
     * Mirrors writeToParcel field for field; a read out of order would shift every later value
     * into the wrong field.
     */
    protected Track(Parcel in) {
        albumId = in.readLong();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        duration = in.readLong();
        total = in.readInt();
        id = in.readLong();
        artistId = in.readLong();
        album = in.readString();
        playlistEntryId = in.readLong();
    }

    /**
     * Android looks up the static field named CREATOR to rebuild parcelled Tracks, which it does
     * through the parcel constructor.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeInt(total);
        dest.writeLong(id);
        dest.writeLong(artistId);
        dest.writeString(album);
        dest.writeLong(playlistEntryId);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    /** The album id: the play screen reads the metadata's media id as one. */
    public long getMediaId() {
        return albumId;
    }

    public String getSubtitle() {
        return artist;
    }

    public String getFileName() {
        // Returns the last path segment, so /sdcard/Music/a.mp3 gives a.mp3; path must be
        // non-null, because File rejects a null path.
        return new File(path).getName();
    }

    public long getPlaylistEntryId() {
        return playlistEntryId;
    }

    public void setPlaylistEntryId(long playlistEntryId) {
        this.playlistEntryId = playlistEntryId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false; two Tracks with id 7 are equal
        // whatever their titles or paths.
        return o instanceof Track && ((Track) o).id == id;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use id alone.
        return Long.hashCode(id);
    }
}
