/*
 * Answers MediaStore's audio, album, artist, playlist and album-art URIs from one static in-memory
 * SQLite database, mapping each URI to a table or view through target. Only scan fills it: unlike
 * the device's media store, nothing here watches storage, so files added later appear only after
 * another scan.
 */
package com.zendetor.musicplayer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STAND-IN, not part of the app: a small working replacement for the device's media store (the
 * MediaProvider behind authority "media"), a host part that Robolectric lacks. Tests and the start
 * register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)
 * and fill it with {@link #scan(File)}, which reads the tags of real audio files with jaudiotagger.
 * <p>
 * It serves the external volume from an in-memory SQLite database (one per provider instance):
 * audio/media, audio/albums, audio/artists, audio/artists/#/albums, audio/playlists,
 * audio/playlists/#/members and audio/albumart, under MediaStore's column names, so projections,
 * selections (raw SQL such as "is_music != 0") and sort orders work as given. Albums and artists
 * get their ids by name. Writes: playlists, their members (with MediaStore.Audio.Playlists.Members
 * .moveItem), audio rows and albumart rows. openFile serves albumart/#: the stored file, else the
 * artwork embedded in one of the album's files. The files table (file) holds the audio rows, as
 * media_type 2.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, ARTIST_ALBUMS = 7, PLAYLISTS = 8, PLAYLIST_ID = 9, MEMBERS = 10,
            MEMBER_ID = 11, ALBUMART = 12, ALBUMART_ID = 13, FILES = 14, THUMBNAILS = 15;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#",
                "audio/artists", "audio/artists/#", "audio/artists/#/albums", "audio/playlists",
                "audio/playlists/#", "audio/playlists/#/members", "audio/playlists/#/members/#",
                "audio/albumart", "audio/albumart/#", "file", "images/thumbnails"};
        for (int i = 0; i < paths.length; i++) {
            // Any volume name matches, so internal and external share one set of tables, whereas
            // the device's media store keeps each volume apart.
            MATCHER.addURI("media", "*/" + paths[i], i + 1);
        }
    }

    /** Audio columns that members rows carry besides their own _id, audio_id and play_order. */
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, title, title_key,"
            + " artist, artist_id, artist_key, album, album_id, album_key, track, year, duration,"
            + " date_added, date_modified, is_music, mime_type";

    /** Held so that jaudiotagger's chatty logging stays off (the JDK keeps loggers weakly). */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    /** One database at a time: a new provider (a new test) closes the one before it. */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        TAGGER_LOG.setLevel(Level.OFF);
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        // is_music defaults to 1 and scan never sets it, so every file counts as music, whereas
        // the device's scanner clears it for files in ringtone, notification and alarm folders.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT,"
                + " track INTEGER, year INTEGER, duration INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT)");
        db.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE albumart (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER,"
                + " _data TEXT)");
        db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
                + " MIN(artist) AS artist, MIN(artist_id) AS artist_id, MIN(artist_key) AS artist_key,"
                + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear"
                + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW member_info AS SELECT members._id AS _id, playlist_id, audio_id,"
                + " play_order, " + AUDIO_COLUMNS + " FROM members JOIN audio ON audio._id = audio_id");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
        // the files table (MediaStore.Files) as far as this store knows files: its audio ones
        db.execSQL("CREATE VIEW files AS SELECT *, 2 AS media_type FROM audio");
        return true;
    }

    /**
     * Reads the tags of every audio file under dir (recursively) into the audio table; a file
     * already there (same path) is updated in place and keeps its id.
     *
     * @return the number of audio files read
     */
    public int scan(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += scan(file);
                continue;
            }
            AudioFile audio;
            try {
                audio = AudioFileIO.read(file);
            } catch (Exception notAudio) {
                continue;
            }
            Tag tag = audio.getTag();
            String name = file.getName();
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("_size", file.length());
            values.put("title", orElse(tag, FieldKey.TITLE, name.replaceFirst("\\.[^.]*$", "")));
            values.put("artist", orElse(tag, FieldKey.ARTIST, "<unknown>"));
            values.put("album", orElse(tag, FieldKey.ALBUM, file.getParentFile().getName()));
            // Only the first run of digits in the tag is kept, so "3/12" gives 3; MediaStore's
            // track column also carries the disc number, as 1xxx for tracks on disc one and 2xxx
            // for disc two.
            values.put("track", number(orElse(tag, FieldKey.TRACK, "0")));
            values.put("year", number(orElse(tag, FieldKey.YEAR, "0")));
            values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            // date_added is the file's modification time here, whereas MediaStore records when the
            // item entered the store.
            values.put("date_added", file.lastModified() / 1000);
            values.put("date_modified", file.lastModified() / 1000);
            // MediaStore records the file's MIME type; here it is "audio/" plus jaudiotagger's
            // format name in lower case, which need not be a registered type.
            values.put("mime_type", "audio/" + audio.getAudioHeader().getFormat().toLowerCase(Locale.ROOT));
            withKeys(values);
            if (db.update("audio", values, "_data=?", new String[]{file.getAbsolutePath()}) == 0) {
                db.insert("audio", null, values);
            }
            count++;
        }
        notifyChange(Uri.parse("content://media/external"));
        return count;
    }

    private static String orElse(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? "" : tag.getFirst(key).trim();
        return value.isEmpty() ? fallback : value;
    }

    private static int number(String text) {
        String digits = text.replaceFirst("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Adds the _key columns and the album and artist ids (by name) for the names in values. */
    private void withKeys(ContentValues values) {
        if (values.containsKey("title")) values.put("title_key", key(values.getAsString("title")));
        if (values.containsKey("album")) {
            values.put("album_key", key(values.getAsString("album")));
            values.put("album_id", idFor("album_names", values.getAsString("album")));
        }
        if (values.containsKey("artist")) {
            values.put("artist_key", key(values.getAsString("artist")));
            values.put("artist_id", idFor("artist_names", values.getAsString("artist")));
        }
    }

    /**
     * MediaStore builds its _key columns with MediaStore.Audio.keyFor, a collation key that also
     * drops leading articles and punctuation; here a key is only the lower-cased name.
     */
    private static String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    private long idFor(String table, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE name=?",
                new String[]{name});
    }

    /** What a uri addresses: the table or view to read, the table to write, a where and its args. */
    private static final class Target {
        String read, write, where;
        final List<String> args = new ArrayList<>();

        String where(String selection) {
            if (where == null) return selection;
            return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(args);
            if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
            return all.toArray(new String[0]);
        }
    }

    private Target target(Uri uri) {
        int match = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();
        Target t = new Target();
        switch (match) {
            case AUDIO: case AUDIO_ID: t.read = t.write = "audio"; break;
            case ALBUMS: case ALBUM_ID: t.read = "album_info"; break;
            case ARTISTS: case ARTIST_ID: t.read = "artist_info"; break;
            case ARTIST_ALBUMS:
                t.read = "album_info";
                t.where = "_id IN (SELECT album_id FROM audio WHERE artist_id=?)";
                t.args.add(segments.get(3));
                break;
            case PLAYLISTS: case PLAYLIST_ID: t.read = t.write = "playlists"; break;
            case MEMBERS: case MEMBER_ID:
                t.read = "member_info";
                t.write = "members";
                t.where = "playlist_id=?";
                t.args.add(segments.get(3));
                break;
            case ALBUMART: t.read = t.write = "albumart"; break;
            case FILES: t.read = "files"; break;
            case THUMBNAILS: t.read = "thumbnails"; break; // none: Glide asks before it opens albumart
            case ALBUMART_ID:
                t.read = t.write = "albumart";
                t.where = "album_id=?";
                t.args.add(segments.get(3));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == AUDIO_ID || match == ALBUM_ID || match == ARTIST_ID || match == PLAYLIST_ID
                || match == MEMBER_ID) {
            t.where = t.where == null ? "_id=?" : t.where + " AND _id=?";
            t.args.add(uri.getLastPathSegment());
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(t.read);
        Cursor cursor = builder.query(db, projection, t.where(selection), t.args(selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) return null; // e.g. an image picker's images/media
        // Item URIs also get a dir type, and the part after the slash is the table or view name,
        // whereas MediaStore answers vnd.android.cursor.item/audio for one song and
        // vnd.android.cursor.dir/albums for albums.
        return "vnd.android.cursor.dir/" + target(uri).read;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        values = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        int match = MATCHER.match(uri);
        if (match == PLAYLISTS) {
            if (!values.containsKey("date_added")) values.put("date_added", now);
            values.put("date_modified", now);
        } else if (match == MEMBERS) {
            values.put("playlist_id", Long.parseLong(t.args.get(0)));
            if (!values.containsKey("play_order")) {
                values.put("play_order", DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(play_order), 0) + 1 FROM members WHERE playlist_id=?",
                        t.args(null)));
            }
        } else if (match == AUDIO) {
            withKeys(values);
        }
        long id = db.insert(t.write, null, values);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        int match = MATCHER.match(uri);
        int count;
        if (match == MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            count = move(Long.parseLong(t.args.get(0)), Integer.parseInt(uri.getLastPathSegment()),
                    values.getAsInteger("play_order"));
        } else {
            values = new ContentValues(values);
            if (match == AUDIO || match == AUDIO_ID) withKeys(values);
            if (match == PLAYLISTS || match == PLAYLIST_ID) {
                values.put("date_modified", System.currentTimeMillis() / 1000);
            }
            count = db.update(t.write, values, t.where(selection), t.args(selectionArgs));
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    /**
     * What MediaStore.Audio.Playlists.Members.moveItem asks for: the member at position from (in
     * play order) goes to position to; play orders are renumbered from 1.
     */
    private int move(long playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM members WHERE playlist_id=? ORDER BY play_order",
                new String[]{String.valueOf(playlistId)})) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            db.execSQL("UPDATE members SET play_order=? WHERE _id=?", new Object[]{i + 1, ids.get(i)});
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        int count = db.delete(t.write, t.where(selection), t.args(selectionArgs));
        // As MediaStore does: a deleted song leaves its playlists, a deleted playlist its members.
        db.execSQL("DELETE FROM members WHERE audio_id NOT IN (SELECT _id FROM audio)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)");
        if (count > 0) notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** albumart/#: the file of the album's albumart row, else the artwork in one of its files. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUMART_ID) throw new FileNotFoundException(uri.toString());
        String albumId = uri.getLastPathSegment();
        String[] args = {albumId};
        String stored = DatabaseUtils.stringForQuery(db,
                "SELECT MAX(_data) FROM albumart WHERE album_id=?", args);
        if (stored != null) {
            return ParcelFileDescriptor.open(new File(stored), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        try (Cursor c = db.rawQuery("SELECT _data FROM audio WHERE album_id=?", args)) {
            while (c.moveToNext()) {
                Artwork artwork;
                try {
                    Tag tag = AudioFileIO.read(new File(c.getString(0))).getTag();
                    artwork = tag == null ? null : tag.getFirstArtwork();
                } catch (Exception unreadable) {
                    continue;
                }
                if (artwork == null) continue;
                File file = new File(getContext().getCacheDir(), "albumart-" + albumId);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(artwork.getBinaryData());
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException("No album art for " + uri);
    }
}
