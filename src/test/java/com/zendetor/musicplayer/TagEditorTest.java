/*
 * Checks the track and album tag editors on real tagged WAV files under the device's primary
 * storage. setUp makes the temporary folder the external storage root, writes two songs of album
 * Old, reads them back sorted by title, and runs AsyncTask work inline so a save's file writes
 * finish inside done. Saving needs a persisted tree grant for the Music folder: without one, Done
 * first opens the tree picker with request 92. The track editor finishes with 94 and the new tags;
 * the album editor finishes with 93 and the new name.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.AlbumEditActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The track and album tag editors, on tagged audio files in the device's primary storage. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A tree document URI for Music on the primary volume; tests persist this grant or return it
     * from the picker.
     */
    private final Uri treeUri = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:Music");
    private ArrayList<Track> album;

    @Before
    public void setUp() throws Exception {
        // The songs are written straight into the folder made primary storage, so their paths lie
        // on the primary volume.
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        TestMedia.library(folder.getRoot(), new String[]{"One", "Ann", "Old"}, new String[]{"Two", "Ann", "Old"});
        // Sorted by title, so index 0 is One and index 1 is Two.
        album = MediaQueries.querySongs(app, "title");
        // the editors' tasks run where they are started, their results come through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Tag tag(Track track) throws Exception {
        // Reads the tag from the file itself, so the assertions see what was written to disk, not
        // what the store holds.
        return AudioFileIO.read(new File(track.getPath())).getTag();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void done(Activity activity) {
        // The editors save from the Done menu item; idle delivers the task's result and any dialog
        // or finish it posts.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackEditAsksForTreeThenWritesTagsAndReturns94() throws Exception {
        Track track = album.get(0);
        TrackEditActivity activity = Robolectric.buildActivity(TrackEditActivity.class,
                new Intent(app, TrackEditActivity.class).putExtra("SONG", track)).setup().get();
        // The editor fills its fields from the Track passed in the SONG extra.
        assertEquals("One", ((EditText) activity.findViewById(R.id.title_edit)).getText().toString());
        type(activity, R.id.title_edit, "Uno");
        type(activity, R.id.album_edit, "New");
        type(activity, R.id.artist_edit, "Bob");

        // no persisted grant: the tree picker comes first; backing out of it saves nothing
        done(activity);
        // No grant is persisted yet, so Done starts the tree picker for a result instead of
        // writing.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(92, pick.requestCode);
        // Cancelling the picker leaves the file untouched and the editor open.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("One", tag(track).getFirst(FieldKey.TITLE));
        assertFalse(activity.isFinishing());

        done(activity);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Returning the tree URI persists the grant and carries on with the save, which the idle
        // lets finish.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(treeUri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(treeUri, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        Tag tag = tag(track);
        assertEquals("Uno", tag.getFirst(FieldKey.TITLE));
        assertEquals("New", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Bob", tag.getFirst(FieldKey.ARTIST));
        // Only the edited file changes; the album's other track keeps its title.
        assertEquals("Two", tag(album.get(1)).getFirst(FieldKey.TITLE));
        assertTrue(activity.isFinishing());
        assertEquals(94, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Uno", result.getStringExtra("TITLE"));
        assertEquals("New", result.getStringExtra("ALBUM"));
        assertEquals("Bob", result.getStringExtra("ARTIST"));
    }

    @Test
    public void trackEditOutsidePrimaryStorageAsksAgainWhenNoGrantIsItsVolumesRoot() throws Exception {
        // Primary storage moves to an empty sub-folder, so the song's file no longer lies under
        // it. Though the Music grant is persisted, Done still opens the tree picker and the editor
        // stays open.
        ShadowEnvironment.setExternalStorageDirectory(folder.newFolder("primary").toPath());
        app.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        TrackEditActivity activity = Robolectric.buildActivity(TrackEditActivity.class,
                new Intent(app, TrackEditActivity.class).putExtra("SONG", album.get(0))).setup().get();
        done(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAsksBeforeDiscarding() throws Exception {
        TrackEditActivity activity = Robolectric.buildActivity(TrackEditActivity.class,
                new Intent(app, TrackEditActivity.class).putExtra("SONG", album.get(0))).setup().get();
        type(activity, R.id.title_edit, "Uno");

        // With an unsaved change, cancel asks first; the negative button only closes the dialog
        // and editing goes on.
        activity.findViewById(R.id.cancel_tag).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.cancel_tag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button discards: the editor finishes with RESULT_CANCELED and the file
        // keeps its old title.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("One", tag(album.get(0)).getFirst(FieldKey.TITLE));
    }

    private AlbumEditActivity albumEditor() {
        // The album editor is opened by album name and album id, the id taken from the first
        // scanned track.
        Intent intent = new Intent(app, AlbumEditActivity.class)
                .putExtra("album_name", "Old").putExtra("album_id", album.get(0).getAlbumId());
        return Robolectric.buildActivity(AlbumEditActivity.class, intent).setup().get();
    }

    @Test
    public void albumEditWithNothingChangedDoesNothing() throws Exception {
        AlbumEditActivity activity = albumEditor();
        done(activity);
        // no task and not even the tree picker, though no grant is persisted
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
        for (Track track : album) {
            assertEquals("Old", tag(track).getFirst(FieldKey.ALBUM));
            assertNull(tag(track).getFirstArtwork());
        }
    }

    @Test
    public void albumEditRenamesAndSetsPickedArtworkOnEveryTrack() throws Exception {
        // The grant is persisted up front, so Done writes without the picker.
        app.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        byte[] png = TestMedia.png(0x3366CC);
        File art = folder.newFile("cover.png");
        Files.write(art.toPath(), png);
        // what the gallery hands back: an image uri whose _data column is the picture's file
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // Every column answers with the art file's path, so whichever column the editor reads
        // gives the picture's file.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int index) { return art.getAbsolutePath(); }
            public void close() {}
        });
        long albumId = album.get(0).getAlbumId();
        // An existing albumart row for this album, pointing at an empty file, lets the test see
        // that row replaced rather than a second one added.
        ContentValues old = new ContentValues();
        old.put("album_id", albumId);
        old.put("_data", folder.newFile("old.png").getAbsolutePath());
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), old);

        AlbumEditActivity activity = albumEditor();
        // The photo button starts ACTION_PICK with request 93; the result returns the gallery URI
        // registered above.
        activity.findViewById(R.id.photo_fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(93, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        type(activity, R.id.album_edit, "New");
        done(activity);

        // Every track of the album gets the new album name and the picked PNG's exact bytes
        // embedded.
        for (Track track : album) {
            Tag tag = tag(track);
            assertEquals("New", tag.getFirst(FieldKey.ALBUM));
            assertArrayEquals(png, tag.getFirstArtwork().getBinaryData());
        }
        // The album editor finishes with 93 and puts the new name under _album_name.
        assertEquals(93, shadowOf(activity).getResultCode());
        assertEquals("New", shadowOf(activity).getResultIntent().getStringExtra("_album_name"));
        assertTrue(activity.isFinishing());

        // the album's albumart row is replaced, and the store serves the picked picture
        Uri albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (Cursor rows = app.getContentResolver().query(albumArt, new String[]{"_data"}, null, null, null)) {
            // Exactly one row remains for the album, and it names the picked file.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(art.getAbsolutePath(), rows.getString(0));
        }
        try (InputStream in = app.getContentResolver().openInputStream(albumArt)) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }
}
