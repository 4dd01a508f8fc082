/*
 * Static helpers that read the device's audio library through the MediaStore content provider and
 * turn cursor rows into Track, MediaItem, QueueEntry and Playlist objects. Each query method
 * builds a content URI, selection and sort order, walks the cursor row by row, closes it, and
 * returns a new list that is empty rather than null when nothing matches. querySongs, queryAlbums
 * and queryPlaylists catch a SecurityException from the query, as when storage permission is
 * missing, and return an empty list; the other queries do not catch it. The last helpers convert
 * Tracks into media-session queue items and metadata, and findSongByPath returns null when no row
 * matches.
 */
package com.zendetor.musicplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.zendetor.musicplayer.CustomClass.MediaItem;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.QueueEntry;
import com.zendetor.musicplayer.CustomClass.Track;

import java.util.ArrayList;

public class MediaQueries {

    /**
     * method return to list of all the songs in music library
     *
     * @param c context used to query local music library
     * @return list of the songs found
     */
    public static ArrayList<Track> querySongs(Context c, String sort_order) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Track> songsList = new ArrayList<>();
        // The external volume holds the shared music library that the other song queries also
        // read.
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = null;
        try {
            // A null projection returns every column, which is why each value below is found by
            // column name. sort_order is used as the ORDER BY clause, and the IS_MUSIC test keeps
            // only rows MediaStore flags as music.
            musicCursor = musicResolver.query(musicUri,
                    null,
                    MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                    null,
                    sort_order);
        } catch (SecurityException e) {
            // The query failed before a cursor existed, so there is nothing to close.
            return songsList;
        }
        if (musicCursor != null) {
            // The same row count goes into every Track built here. For example, 120 matching rows
            // give each Track 120 in that constructor slot, while querySongsInPlaylist passes a
            // running index and queryRecentlyAdded and findSongByPath pass 0.
            int total = musicCursor.getCount();
            if (musicCursor.getCount() > 0) {
                while (musicCursor.moveToNext()) {
                    long albumId = musicCursor.getLong(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    String songTitle = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String songArtist = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                    String songLocation = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songDuration = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long songId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    long artistId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String songAlbum = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    //add song to list
                    songsList.add(new Track(albumId, songTitle, songArtist, songLocation,
                            songDuration, total, songId, artistId, songAlbum));
                }
            }
        }
        if (musicCursor != null) {
            // The cursor is closed only after the loop, once every row has been copied into a
            // Track.
            musicCursor.close();
        }

        return songsList;
    }

    /**
     * method returns to list of all the albums in music library
     *
     * @param c context used to query local music library
     * @return list of the albums found
     */
    public static ArrayList<MediaItem> queryAlbums(Context c, String sort_order) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<MediaItem> albumsList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = null;
        try {
            musicCursor = musicResolver.query(musicUri,
                    null,
                    MediaStore.Audio.Albums.ALBUM + " IS NOT NULL",
                    null,
                    sort_order);
        } catch (SecurityException e) {
            return albumsList;
        }
        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                String albumName = musicCursor.getString(musicCursor
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String artistName = musicCursor.getString(musicCursor
                        .getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                // The album table's _ID is the value songs carry in ALBUM_ID, so it can be passed
                // straight to querySongsByAlbum.
                long albumId = musicCursor.getLong(musicCursor
                        .getColumnIndex(BaseColumns._ID));

                //add album to list
                albumsList.add(new MediaItem(albumName, artistName, albumId));
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return albumsList;
    }

    /**
     * method return to list of all the songs contain in a particular album
     *
     * @param c context used to query local music library
     * @return list of the songs found
     */
    public static ArrayList<Track> querySongsByAlbum(Context c, long albumId) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Track> songsList = new ArrayList<>();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The album id is bound as a "?" argument rather than joined into the SQL text.
        String selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
        String[] selectionArgs = {String.valueOf(albumId)};
        // Songs come back in track-number order. There is no IS_MUSIC filter here, so every audio
        // row tagged with this album is returned.
        Cursor musicCursor = musicResolver.query(musicUri,
                null,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.TRACK);
        if (musicCursor != null) {
            int total = musicCursor.getCount();
            if (musicCursor.getCount() > 0) {
                while (musicCursor.moveToNext()) {
                    long songAlbumId = musicCursor.getLong(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    String songTitle = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String songArtist = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                    String songLocation = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songDuration = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long songId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    long artistId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String songAlbum = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    //add song to list
                    songsList.add(new Track(songAlbumId, songTitle, songArtist, songLocation,
                            songDuration, total, songId, artistId, songAlbum));
                }
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return songsList;
    }

    /**
     * method returns to list of all the artist in music library
     *
     * @param c context used to query local music library
     * @return list of the artist found
     */
    public static ArrayList<QueueEntry> queryArtists(Context c) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<QueueEntry> artistsList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        // The loop reads columns by position, so the indices 0 to 3 below depend on this order.
        String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        Cursor musicCursor = musicResolver.query(musicUri,
                projection, null, null,
                MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);

        //iterate over results if valid
        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                long id = musicCursor.getLong(0);
                String name = musicCursor.getString(1);
                // Index 3 is NUMBER_OF_TRACKS and index 2 is NUMBER_OF_ALBUMS. They are passed to
                // QueueEntry as (id, name, tracks, albums), so reordering the projection means
                // updating these indices.
                int tracks = musicCursor.getInt(3);
                int albums = musicCursor.getInt(2);
                artistsList.add(new QueueEntry(id, name, tracks, albums));
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return artistsList;
    }

    /**
     * method returns to list of all the albums by an Artist in music library
     *
     * @param c        context used to query local music library
     * @param artistId Id of the artist
     * @return list of the albums found
     */
    public static ArrayList<MediaItem> queryAlbumsByArtist(Context c, long artistId) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<MediaItem> albumsList = new ArrayList<>();
        // This URI lists only the albums that belong to the given artist on the external volume.
        Uri musicUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        String[] projection = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.FIRST_YEAR};
        Cursor musicCursor =
                musicResolver.query(musicUri, projection, null, null,
                        MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                // Only the first three projected columns are read: id, album name and artist name.
                long id = musicCursor.getLong(0);
                String name = musicCursor.getString(1);
                String artist_name = musicCursor.getString(2);
                albumsList.add(new MediaItem(name, artist_name, id));
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return albumsList;
    }

    /**
     * method return to list of all the songs of an artist
     *
     * @param c        context used to query local music library
     * @param artistId Id of the artist
     * @return list of the songs found
     */
    public static ArrayList<Track> querySongsByArtist(Context c, long artistId) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Track> songsList = new ArrayList<>();
        Uri musicUri =
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The fragment starts with " AND " because it is appended after the title condition.
        // artistId is a long, so only digits and a possible sign reach the SQL. For example,
        // artistId 42 gives "is_music=1 AND title != '' AND artist_id=42".
        String selection = " AND " + MediaStore.Audio.Media.ARTIST_ID + "=" + artistId;
        // _ID appears at both index 0 and index 6. The loop reads indices 1 to 8, so the song id
        // comes from index 6 and each index must stay matched to this order.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ARTIST_ID};
        Cursor musicCursor =
                musicResolver.query(musicUri, projection,
                        MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                                MediaStore.Audio.Media.TITLE + " != ''" + selection,
                        null,
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);

        //query succeeded, iterate over audio files if present
        if (musicCursor != null) {
            // As in querySongs, the total row count goes into every Track built here.
            int total = musicCursor.getCount();
            if (musicCursor.getCount() > 0) {
                while (musicCursor.moveToNext()) {
                    //retrieve data from queries columns
                    String title = musicCursor.getString(1);
                    String artist = musicCursor.getString(2);
                    String album = musicCursor.getString(3);
                    String data = musicCursor.getString(4);
                    long album_id = musicCursor.getLong(5);
                    // Index 6 is the second _ID entry in the projection.
                    long id = musicCursor.getLong(6);
                    long duration = musicCursor.getLong(7);
                    long artist_id = musicCursor.getLong(8);
                    //add the Song object
                    songsList.add(new Track(album_id, title, artist, data, duration, total, id,
                            artist_id, album));
                }
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return songsList;
    }

    /**
     * method returns to list of all the playlist in music library
     *
     * @param c context used to query local music library
     * @return list of the playlists found
     */
    public static ArrayList<Playlist> queryPlaylists(Context c) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Playlist> playlistsList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor musicCursor = null;
        try {
            musicCursor = musicResolver.query(musicUri,
                    projection, null, null, MediaStore.Audio.Playlists.NAME);
        } catch (SecurityException e) {
            return playlistsList;
        }
        //iterate over results if valid
        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                long id = musicCursor.getLong(0);
                String name = musicCursor.getString(1);
                // This helper is called once per playlist row while the outer cursor is still
                // open.
                int size = MediaUtils.getPlaylistSize(id, c);
                playlistsList.add(new Playlist(id, name, size));
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return playlistsList;
    }

    /**
     * method return to list of all the songs in a playlist
     *
     * @param c context used to query local music library
     * @return list of the songs found
     */
    public static ArrayList<Track> querySongsInPlaylist(Context c, long playlistId) {

        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Track> songsList = new ArrayList<>();
        // The index notes only record column order, because the loop below looks each column up by
        // name.
        String[] columns = new String[]{
                MediaStore.Audio.Playlists.Members.ALBUM_ID,             //0
                MediaStore.Audio.Playlists.Members.TITLE,                //1
                MediaStore.Audio.Playlists.Members.ARTIST,               //2
                MediaStore.Audio.Playlists.Members.DATA,                 //3
                MediaStore.Audio.Playlists.Members.DURATION,             //4
                MediaStore.Audio.Playlists.Members._ID,                  //5
                MediaStore.Audio.Playlists.Members.AUDIO_ID,             //6
                MediaStore.Audio.Playlists.Members.ARTIST_ID,            //7
                MediaStore.Audio.Playlists.Members.ALBUM,            //8
        };
        // The members URI covers one playlist, and the provider's default member order sets the
        // sequence.
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                columns, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        if (musicCursor != null) {
            if (musicCursor.getCount() > 0) {
                int count = 0;
                while (musicCursor.moveToNext()) {
                    long albumId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                    String songTitle = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
                    String songArtist = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST));
                    String songLocation = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    long songDuration = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION));
                    // This is the id of the membership row, not of the song, so the same song
                    // added twice has two different entry ids while AUDIO_ID is the same for both.
                    int playlistEntryId = musicCursor.getInt(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members._ID));
                    long songId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    long artistId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST_ID));
                    // Playlist members share the audio column names, so Media.ALBUM names the same
                    // "album" column projected above.
                    String album = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    //add song to list
                    Track track = new Track(albumId, songTitle, songArtist, songLocation,
                            songDuration, count, songId, artistId, album);
                    track.setPlaylistEntryId(playlistEntryId);
                    songsList.add(track);

                    // count gives each Track its 0-based position in the playlist, where other
                    // queries pass the total row count.
                    count++;
                }
            }
        }
        if (musicCursor != null)
            musicCursor.close();
        return songsList;
    }

    /**
     * method return to list of all the songs that are recently added
     *
     * @param c context used to query local music library
     * @return list of the songs found
     */
    public static ArrayList<Track> queryRecentlyAdded(Context c) {
        ContentResolver musicResolver = c.getContentResolver();
        ArrayList<Track> songsList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor =
                musicResolver.query(musicUri, null,
                        MediaStore.Audio.Media.IS_MUSIC + "!= 0", null,
                        MediaStore.Audio.Media.TITLE_KEY);
        long weekDate = weekAgoSeconds();

        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                Long dateAdded = musicCursor
                        .getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                // DATE_ADDED is stored in seconds, which is why the cutoff is in seconds too. A
                // row is kept when it was added at or after the cutoff.
                if (dateAdded.compareTo(weekDate) >= 0) {
                    long albumId = musicCursor.getLong(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    String songTitle = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String songArtist = musicCursor.getString(musicCursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                    String songLocation = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    long songDuration = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long songId = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    long artistID = musicCursor.getLong(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String album = musicCursor.getString(musicCursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    //add song to list
                    songsList.add(new Track(albumId, songTitle, songArtist, songLocation, songDuration,
                            0, songId, artistID, album));
                }
            }
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return songsList;
    }

    private static Long weekAgoSeconds() {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 fits in an int, so this product does not overflow
        // before it is subtracted from the long time. For example, a clock of 700,000,000 ms gives
        // (700,000,000 - 604,800,000) / 1000 = 95,200 seconds.
        return (System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)) / 1000;
    }

    public static ArrayList<MediaSessionCompat.QueueItem> toQueueItems(ArrayList<Track> trackList) {
        ArrayList<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

        // The output list has the same order and size as trackList.
        for (int i = 0; i < trackList.size(); i++) {
            Track currentEntry = trackList.get(i);
            MediaDescriptionCompat.Builder descBuilder = new MediaDescriptionCompat.Builder();
            descBuilder.setTitle(currentEntry.getTitle())
                    .setSubtitle(currentEntry.getArtist())
                    .setMediaId(String.valueOf(currentEntry.getId()));

            MediaDescriptionCompat desc = descBuilder.build();
            // The track id serves as both the media id string and the queue id, so a track listed
            // twice produces two items with the same queue id.
            queueItems.add(new MediaSessionCompat.QueueItem(desc, currentEntry.getId()));
        }
        return queueItems;
    }

    /**
     * This builds one item the same way toQueueItems builds each of its items, with the track id
     * as both media id and queue id.
     */
    public static MediaSessionCompat.QueueItem toQueueItem(Track currentEntry) {

        MediaDescriptionCompat.Builder descBuilder = new MediaDescriptionCompat.Builder();
        descBuilder.setTitle(currentEntry.getTitle())
                .setSubtitle(currentEntry.getArtist())
                .setMediaId(String.valueOf(currentEntry.getId()));

        MediaDescriptionCompat desc = descBuilder.build();
        return new MediaSessionCompat.QueueItem(desc, currentEntry.getId());
    }

    public static MediaMetadataCompat toMediaMetadata(Track track, Bitmap artwork) {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitle());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.getAlbum());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.getArtist());
        // The media id here comes from getMediaId(), while the queue item helpers use getId().
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(track.getMediaId()));
        // The file path from the DATA column is stored as the media URI string.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, track.getPath());
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.getDuration());
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);

        return metadata.build();
    }

    /**
     * method to for song details given path as input
     *
     * @param path path of the song
     * @param c    context used to query local music library
     * @return Song Object
     */
    public static Track findSongByPath(Context c, String path) {
        Track entry = null;
        ContentResolver musicResolver = c.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The match is on the exact DATA path, which is bound as an argument.
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = {String.valueOf(path)};

        Cursor musicCursor = musicResolver.query(musicUri, null, selection, selectionArgs, null);

        if (musicCursor != null && musicCursor.getCount() > 0) {
            // Only the first matching row is used if several rows share the path.
            musicCursor.moveToFirst();
            String location = musicCursor.getString(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.DATA));
            long album_id = musicCursor.getLong(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String title = musicCursor.getString(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = musicCursor.getString(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST));
            long duration = musicCursor.getLong(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.DURATION));
            long id = musicCursor.getLong(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media._ID));
            long artist_id = musicCursor.getLong(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            String album = musicCursor.getString(musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.ALBUM));

            // 0 fills the count slot, as in queryRecentlyAdded.
            entry = new Track(album_id, title, artist, location, duration, 0, id, artist_id, album);
            musicCursor.close();
        } else if (musicCursor != null) {
            // A cursor with no rows is still closed, and entry stays null.
            musicCursor.close();
        }
        return entry;
    }
}
