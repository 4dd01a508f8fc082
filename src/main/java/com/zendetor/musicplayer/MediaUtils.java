package com.zendetor.musicplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Static helpers for the screens and the service: media store reads and writes, formatting.
 */
public class MediaUtils {

    /**
     * @return the number of songs in the playlist, 0 when it cannot be read
     */
    public static int getPlaylistSize(long playlistId, Context context) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    /**
     * @param millis a duration or position in milliseconds
     * @return m:ss, or h:mm:ss from one hour on
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
