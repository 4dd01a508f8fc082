/*
 * Static helpers over the Android media store and document trees, used by the screens and the
 * playback service; each method takes a Context and works through its ContentResolver, and nothing
 * is kept between calls. The playlist helpers build on each other: getFavoritesPlaylistId and the
 * create dialog go through createPlaylist, and the single-track forms wrap the list forms. Song
 * rows are reached through audioUri, built from the track's media id, which sharing, the ringtone,
 * deletion and info updates all use. Files outside direct reach go through a persisted tree grant:
 * copyFile brings a document into the cache, overWriteFile puts it back, and deleteSong falls back
 * to getTreeDocument.
 */
package com.zendetor.musicplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers for the screens and the service: media store reads and writes, sharing,
 * ringtones, files and formatting.
 */
public class MediaUtils {

    /**
     * Matched exactly and case-sensitively against playlist names to find the favorites playlist,
     * and used as the name when it has to be created.
     */
    private static final String FAVORITES = "Favorites";

    /**
     * @return the number of songs in the playlist, 0 when it cannot be read
     */
    public static int getPlaylistSize(long playlistId, Context context) {
        // Only the audio id column is asked for, since only the row count is used.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, null);
        // A null cursor counts as an empty playlist rather than an error.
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
        // Integer division drops the fraction, so 59,999 ms shows as 0:59.
        long seconds = millis / 1000;
        // Example: 3,725,000 ms is 3725 s, giving 1:02:05; below an hour the minutes are not
        // padded, so 125 s gives 2:05 and 600 s gives 10:00.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @return the size in MB with two decimals, e.g. 3.52 MB
     */
    public static String formatFileSize(long bytes) {
        // A MB here is 1,048,576 bytes: 3,690,987 bytes divide to 3.51999…, which rounds to 3.52
        // MB.
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Returns the drawable's own bitmap when it has one, without drawing; any other drawable is
     * painted onto a new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, so the floor of 1 gives it a 1x1 bitmap,
        // as createBitmap rejects sizes of zero or less.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The songs of a folder, in path order: for a folder (isFolder) those under it at any depth,
     * for a file's folder only the songs directly in it.
     */
    public static ArrayList<Track> getFolderSongs(Context context, String path, boolean isFolder) {
        ArrayList<Track> songs = new ArrayList<>();
        // The pattern path + "/%" matches every row whose file path starts with the folder, at any
        // depth; the rows come back sorted by that path.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{path + "/%"},
                MediaStore.Audio.Media.DATA);
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            // For a file's folder, a slash after the prefix marks a subfolder: with path /music,
            // /music/a.mp3 is kept, while in /music/live/b.mp3 the search from index 7 finds a
            // slash at 11 and the row is dropped.
            if (isFolder || data.indexOf('/', path.length() + 1) < 0) {
                // Each kept row becomes a Track from its album id, title, artist, path, duration,
                // media id, artist id and album.
                songs.add(new Track(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), data,
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)), 0,
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM))));
            }
        }
        cursor.close();
        return songs;
    }

    /**
     * @return the playlists for an "add to playlist" popup: the first entry stands for a new
     * playlist, the device's playlists follow
     */
    public static ArrayList<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // The placeholder gets id -1, the same value createPlaylist returns on failure, and a size
        // of 0.
        playlists.add(new Playlist(-1, context.getString(R.string.create_new_playlist), 0));
        playlists.addAll(MediaQueries.queryPlaylists(context));
        return playlists;
    }

    /**
     * @return the new playlist's id, -1 when the media store did not take it
     */
    public static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // DATE_ADDED is kept in seconds since the epoch, hence the division of the milliseconds.
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the row is refused; otherwise the new id is the last segment of
        // the returned uri.
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * @return the id of the Favorites playlist, made on first use; -1 when it cannot be made
     */
    public static long getFavoritesPlaylistId(Context context) {
        // Every call scans all playlists; the first name equal to FAVORITES wins, so with
        // duplicate names the query order decides.
        for (Playlist playlist : MediaQueries.queryPlaylists(context)) {
            if (FAVORITES.equals(playlist.getName())) {
                return playlist.getId();
            }
        }
        // When no such playlist exists it is created, so the next call finds it; a failed create
        // returns -1 and the next call tries again.
        return createPlaylist(context, FAVORITES);
    }

    /**
     * True when at least one member of the playlist has exactly this title; matching goes by
     * title, so different songs that share a title count as present.
     */
    public static boolean isInPlaylist(Context context, long playlistId, String title) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MediaStore.Audio.Playlists.Members.TITLE + "=?", new String[]{String.valueOf(title)}, null);
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * Wrapping the one track in a list gives it the same play-order logic and toast as a bulk add.
     */
    public static void addTrackToPlaylist(long playlistId, Track track, Context context) {
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(track);
        addTracksToPlaylist(playlistId, tracks, context);
    }

    /**
     * Appends the tracks at the end of the playlist, in their order: after the highest play order,
     * as a removal leaves a gap.
     */
    public static void addTracksToPlaylist(long playlistId, ArrayList<Track> tracks, Context context) {
        int base = 0;
        // Sorting by play order descending puts the highest order in the first row, so only that
        // row is read.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Example: orders 0, 1 and 4 left after removals give base 5, and three new tracks
                // get 5, 6 and 7; an empty playlist starts at 0.
                base = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        ContentValues[] values = new ContentValues[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, tracks.get(i).getId());
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
        }
        // bulkInsert returns the number of rows actually inserted, and that number, not the list's
        // size, is what the toast reports.
        int added = context.getContentResolver().bulkInsert(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), values);
        // The count is passed twice: once to pick the plural form and once as the format argument.
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.tracks_added, added, added),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes every entry of the song from the playlist.
     */
    public static void removeFromPlaylist(Context context, long playlistId, Track track) {
        // Matching on AUDIO_ID deletes every row that points at the song, so a song added twice
        // disappears from the playlist entirely.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(track.getId())});
    }

    /**
     * Removes the track's own entry, its playlist entry id, so that another entry of the song stays.
     */
    public static void removeTrackFromPlaylist(Context context, long playlistId, Track track) {
        // _ID here is the member row's id, not the song's media id, so the track needs its
        // playlist entry id filled from a playlist listing.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members._ID + "=?", new String[]{String.valueOf(track.getPlaylistEntryId())});
    }

    public static void showCreatePlaylistWithSongDialog(Activity activity, Track track) {
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(track);
        showCreatePlaylistWithSongsDialog(activity, tracks);
    }

    /**
     * Asks for a name, then makes the playlist with the tracks in it.
     *
     * @return the dialog shown
     */
    public static AlertDialog showCreatePlaylistWithSongsDialog(final Activity activity, final ArrayList<Track> tracks) {
        final EditText nameText = new EditText(activity);
        nameText.setHint(R.string.playlist_name_hint);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.create_new_playlist)
                .setView(nameText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The name is taken as typed, empty included; the tracks are only added when
                    // the media store accepted the playlist.
                    long playlistId = createPlaylist(activity, nameText.getText().toString());
                    if (playlistId != -1) {
                        addTracksToPlaylist(playlistId, tracks, activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * @return an intent that shares the app's store link as text
     */
    public static Intent createShareAppIntent(Context context) {
        // With plain text as the type, any app that shares text can take the message; the link
        // follows this app's package name.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        return intent;
    }

    /**
     * Shares the song stored at the path through its media store uri.
     */
    public static void shareSoundFile(Context context, String path) {
        // The path is looked up in the media store because the song is sent as a content uri, not
        // a file path; a path that is not found shares nothing.
        Track track = MediaQueries.findSongByPath(context, path);
        if (track == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, audioUri(track));
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity,
        // such as the service.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_song))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * One content uri per track, in list order, all sent in a single intent; an empty list still
     * opens the chooser.
     */
    public static void shareSoundFiles(Context context, ArrayList<Track> tracks) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Track track : tracks) {
            uris.add(audioUri(track));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_song))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * @return true when the app may write system settings; otherwise opens the screen that
     * grants it and returns false
     */
    public static boolean checkWriteSettingsPermission(Context context) {
        // Below API level 23 there is no runtime grant for writing system settings, so the check
        // passes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            return true;
        }
        // The package uri opens the grant screen for this app only; false is returned right away,
        // so the caller has to try again after the user comes back.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return false;
    }

    public static void setRingtone(Context context, Track track) {
        // The default ringtone is set to the song's content uri; this writes a system setting, so
        // checkWriteSettingsPermission has to pass first.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, audioUri(track));
        Toast.makeText(context, context.getString(R.string.ringtone_set, track.getTitle()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the song's file, through the granted document tree where the file itself cannot
     * be deleted (a removable card), then its media store row.
     *
     * @return true when the file is gone
     */
    public static boolean deleteSong(Context context, Track track) {
        // File.delete returns false instead of throwing when the file cannot be removed, which
        // leads into the document-tree attempt.
        boolean deleted = new File(track.getPath()).delete();
        if (!deleted) {
            DocumentFile document = getTreeDocument(context, track.getPath());
            // A null document, from having no grant or from a path segment not found in the tree,
            // counts as not deleted.
            deleted = document != null && document.delete();
        }
        if (deleted) {
            // The media store row is removed only once the file is gone, so a failed delete leaves
            // the song listed.
            context.getContentResolver().delete(audioUri(track), null, null);
        }
        return deleted;
    }

    /**
     * The persisted grant whose tree is the root of the volume that holds the path
     * (/storage/VOLUME/...), where the tag editors walk down to the file from.
     *
     * @return its uri, or null when no grant is that volume's root
     */
    public static Uri getVolumeTreeUri(Context context, String path) {
        // Splitting "/storage/VOLUME/Music/a.mp3" gives "", "storage", "VOLUME", "Music" and
        // "a.mp3", so parts[2] is the volume; shorter paths never match.
        String[] parts = path.split("/");
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // A volume root's tree document id is the volume name followed by a colon, so only a
            // grant on a whole volume matches; a grant on a subfolder has a path after the colon
            // and is passed over.
            if (parts.length > 2 && (parts[2] + ":").equals(DocumentsContract.getTreeDocumentId(permission.getUri()))) {
                return permission.getUri();
            }
        }
        return null;
    }

    /**
     * Copies a document to a file of the same name in the cache folder, where tags can be
     * written.
     *
     * @return the copy, or null when the document cannot be read
     */
    public static File copyFile(Context context, DocumentFile document) {
        // The copy takes the document's name inside the cache folder, so an earlier copy with that
        // name is overwritten.
        File copy = new File(context.getCacheDir(), document.getName());
        // Both streams are closed by try-with-resources, even when the copy fails partway.
        try (InputStream in = context.getContentResolver().openInputStream(document.getUri());
             OutputStream out = new FileOutputStream(copy)) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or write failure returns null, so callers must check the result before
            // writing tags.
            return null;
        }
        return copy;
    }

    /**
     * Writes the file into the document folder under its own name, replacing a document of
     * that name.
     */
    public static void overWriteFile(Context context, File file, DocumentFile folder) {
        // The old document is deleted first, so that the new one can take the same name.
        DocumentFile old = folder.findFile(file.getName());
        if (old != null) {
            old.delete();
        }
        DocumentFile target = folder.createFile("audio/*", file.getName());
        // When the folder refuses to create the document, the method returns without writing
        // anything.
        if (target == null) {
            return;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(target.getUri())) {
            copyStream(in, out);
        } catch (IOException e) {
            // Failures are only logged, and the caller gets no signal that the write did not
            // happen.
            e.printStackTrace();
        }
    }

    /**
     * Gives the album's songs the new album name in the media store.
     */
    public static void renameAlbum(Context context, long albumId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, name);
        // Every song row with this album id is updated, so the whole album shows the new name
        // after one call.
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(albumId)});
    }

    /**
     * Writes the song's title, album and artist into its media store row.
     */
    public static void updateSongInfo(Context context, Track track, String title, String album, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // Only the media store row changes; the file's own tags are not written here.
        context.getContentResolver().update(audioUri(track), values, null, null);
    }

    private static Uri audioUri(Track track) {
        // Appends the media id to the external audio table's uri, which gives the row that the
        // share, ringtone, delete and update calls all target.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getId());
    }

    /**
     * Walks the first persisted tree grant down to the file, the path's segments from the
     * fourth on (after "", "storage" and the volume).
     */
    private static DocumentFile getTreeDocument(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        // With no persisted grant there is no tree to walk, so the result is null.
        if (resolver.getPersistedUriPermissions().isEmpty()) {
            return null;
        }
        // The walk always starts at the first persisted grant's tree, whichever volume that grant
        // covers.
        DocumentFile document = DocumentFile.fromTreeUri(context, resolver.getPersistedUriPermissions().get(0).getUri());
        String[] parts = path.split("/");
        // Example: "/storage/VOLUME/Music/a.mp3" looks up "Music" and then "a.mp3"; a segment that
        // is not found makes the document null, which ends the loop.
        for (int i = 3; i < parts.length && document != null; i++) {
            document = document.findFile(parts[i]);
        }
        return document;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The 8 KB buffer is reused on every pass; each pass writes only the n bytes just read,
        // and the loop ends when read reports no more data.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
