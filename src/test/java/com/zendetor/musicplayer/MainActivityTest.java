/*
 * Drives MainActivity under Robolectric over three tagged MP3 files. PlaybackService is bound and
 * a MediaControllerCompat is connected before the activity is built. The tests check each tab,
 * menu, popup, action mode and dialog against the screen, the media-store queries, the playlists,
 * and the queue and playback state the controller reports. Private fields (tabs, mediaHelper,
 * actionMode, actionModeCallback) are read by reflection, and menu, popup and dialog actions are
 * invoked through their listeners rather than by touch. Each helper that acts ends with a looper
 * idle, so the next read sees the result.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.EqualizerActivity;
import com.zendetor.musicplayer.activities.PlaylistActivity;
import com.zendetor.musicplayer.activities.SearchActivity;
import com.zendetor.musicplayer.activities.SettingsActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.tracks.AlbumFragment;
import com.zendetor.musicplayer.tracks.ArtistFragment;
import com.zendetor.musicplayer.tracks.FileBrowserFragment;
import com.zendetor.musicplayer.tracks.SongFragment;
import com.zendetor.musicplayer.viewmodel.TrackListViewModel;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's jobs through MainActivity, on a small library of MP3 files in external storage
 * (FILES lists MP3s only): Music/01-Alpha, Music/02-Bravo and Music/Live/03-Charlie, Alpha and
 * Charlie by Ann on Aurora, Bravo by Bob on Blue.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tree URI that is returned as the result of the tree picker and also taken directly as a
     * persisted grant in grantTree.
     */
    private static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
    /**
     * Tab indices in the order the first test asserts for the TabLayout.
     */
    private static final int TRACKS = 0, ALBUMS = 1, ARTISTS = 2, PLAYLISTS = 3, RECENT = 4, FILES = 5;
    private File music;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * Connected to the bound service before the activity exists; queue() and playing() read the
     * service's state through it.
     */
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // The files go under external storage's Music folder, which is also the only folder FILES
        // shows at the root.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        writeMp3(new File(music, "01-Alpha.mp3"), "Alpha", "Ann", "Aurora", "2001");
        writeMp3(new File(music, "02-Bravo.mp3"), "Bravo", "Bob", "Blue", "1999");
        writeMp3(new File(music, "Live/03-Charlie.mp3"), "Charlie", "Ann", "Aurora", "2001");
        // TestMedia.library is called only after all three files and their tags have been written.
        TestMedia.library(music);
        TestMedia.bindPlaybackService();
        controller = TestMedia.connect();
        // currentPath is static, so without this reset FILES would open at whatever folder an
        // earlier test left it in.
        FileBrowserFragment.currentPath = null;
        // lifecycle keeps its view model factory, with the first test's application, in a static
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Granted before setup() so the screen starts with read access already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = screen.get();
        // The private mediaHelper is handed to TestMedia.route after the first idle, and the
        // looper is idled again so that whatever the routing queues has run before a test reads
        // the screen.
        TestMedia.route((MediaBrowserHelper) ReflectionHelpers.getField(activity, "mediaHelper"));
        idle();
    }

    /** Silent MPEG-1 Layer III frames, tagged with jaudiotagger. */
    private static void writeMp3(File file, String title, String artist, String album, String year) throws Exception {
        file.getParentFile().mkdirs();
        // The frame is 417 bytes, all zero after the four bytes set below, and it is written 40
        // times back to back.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 40; i++) out.write(frame);
        }
        // The tag is added once the audio is on disk; getTagOrCreateAndSetDefault creates a tag
        // when the file has none, and commit writes the four fields back into the same file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.YEAR, year);
        audio.commit();
    }

    private static void idle() {
        // Runs only what is already due on the main looper without moving the clock, unlike row()
        // and playing(), which advance it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment tab(int tab) {
        // Indexed by the tab constants above; the array is the activity's own, so a tab's fragment
        // is available even before its page is shown.
        return ((Fragment[]) ReflectionHelpers.getField(activity, "tabs"))[tab];
    }

    private RecyclerView list(int tab) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        idle();
        return tab(tab).getView().findViewById(R.id.my_recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // without this frame the next line would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: the list lays out
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // The count comes from the adapter and each row is scrolled to in turn, so rows beyond the
        // first screen are read too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private List<String> queue() {
        // Idles first, so a queue change sent by the last action has reached the controller.
        idle();
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    private void playing(String title) throws InterruptedException {
        // Up to 500 rounds, each advancing the main looper 10 ms and sleeping 5 ms of real time,
        // stopping once the state is STATE_PLAYING and the title matches; if that never happens,
        // the asserts below fail showing the actual title.
        for (int i = 0; i < 500 && !(controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getMetadata() != null
                && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertEquals(title, controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
    }

    /** Clicks the item of the popup menu shown last. */
    private static void pick(int id) {
        // The popup's listener is called directly with the item that has the given id; in the
        // add-to-playlist popup the ids follow the positions, so pick(0) creates a playlist and
        // pick(1) chooses Mix.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    private static List<String> popupTitles() {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        // Only visible items count, so items the screen hides for a row, such as the ringtone item
        // for an album, are left out.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private void option(int id) {
        // Calls the activity's handler directly with the toolbar's own menu item, without opening
        // the menu.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent started() {
        // Each call takes the next started intent off Robolectric's record, so consecutive calls
        // see consecutive starts; share and mail are chooser intents, so the tests read their
        // target from EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowActivity.IntentForResult startedForResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private ActionMode actionMode() {
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private void modeItem(int id) {
        // Invokes the callback as a tap on the action bar would, with the item taken from the
        // current mode's menu.
        MainActivity.ActionModeCallback callback = ReflectionHelpers.getField(activity, "actionModeCallback");
        callback.onActionItemClicked(actionMode(), actionMode().getMenu().findItem(id));
        idle();
    }

    private static Track song(String title) {
        // Queries the store afresh on every call and returns null when no song has the title,
        // which the delete checks rely on.
        for (Track track : MediaQueries.querySongs(RuntimeEnvironment.getApplication(), null)) {
            if (track.getTitle().equals(title)) return track;
        }
        return null;
    }

    private static List<String> members(long playlistId) {
        List<String> titles = new ArrayList<>();
        for (Track track : MediaQueries.querySongsInPlaylist(RuntimeEnvironment.getApplication(), playlistId)) titles.add(track.getTitle());
        return titles;
    }

    private void grantTree() {
        // With the grant taken in advance, a delete goes straight to its confirmation without
        // asking for the tree.
        activity.getContentResolver().takePersistableUriPermission(TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void tabsInOrderATapPlaysTheTabsListAndSortOrdersTracksAndAlbums() throws Exception {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("TRACKS", "ALBUMS", "ARTISTS", "PLAYLISTS", "Recently added", "FILES"), titles);

        RecyclerView tracks = list(TRACKS);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), texts(tracks, R.id.text_track_title));
        // A tap on row 1 plays Bravo with the tab's whole list, in the order shown, as the queue.
        row(tracks, 1).performClick();
        playing("Bravo");
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());

        // sort: title descending, saved; the service takes all songs in that order
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sort).isVisible());
        option(R.id.action_sort);
        // Before a choice is made, the first sort item, the current one, is checked.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isChecked());
        pick(R.id.sort_track_title_desc);
        // Title descending is saved as 1 under TRACK_SORT_ID.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("TRACK_SORT_ID", 0));
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), texts(tracks, R.id.text_track_title));
        // After the new sort, row 0 is Charlie, and the queue follows the descending order.
        row(tracks, 0).performClick();
        playing("Charlie");
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), queue());

        RecyclerView albums = list(ALBUMS);
        assertEquals(List.of("Aurora", "Blue"), texts(albums, R.id.text_album));
        option(R.id.action_sort);
        pick(R.id.sort_album_desc);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SORT_ALBUM_ID", 0));
        assertEquals(List.of("Blue", "Aurora"), texts(list(ALBUMS), R.id.text_album));

        list(ARTISTS);
        // The artists tab hides the sort item.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sort).isVisible());
        assertEquals(List.of("Ann", "Bob"), texts(list(ARTISTS), R.id.text_track_title));
        // Ann has one album, Aurora, with two songs.
        assertEquals("1 albums, 2 tracks", texts(list(ARTISTS), R.id.text_track_artist).get(0));

        // Row 2 of Recently added is Charlie, and the tap queues that tab's list of Alpha, Bravo
        // and Charlie.
        row(list(RECENT), 2).performClick();
        playing("Charlie");
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());
    }

    @Test
    public void theFastScrollersHandleFollowsTheListAndDragsIt() throws Exception {
        RecyclerView tracks = list(TRACKS);
        View handle = tab(TRACKS).getView().findViewById(R.id.fastscroller_handle);
        RecyclerViewFastScroller scroller = tab(TRACKS).getView().findViewById(R.id.fastscroller);
        // With three songs fitting on the screen, the handle stays invisible.
        assertEquals(View.INVISIBLE, handle.getVisibility()); // three songs fit
        ArrayList<Track> many = new ArrayList<>();
        for (int i = 0; i < 40; i++) many.add(new Track(1, "Song " + i, "Ann", "/s" + i + ".mp3", 1000, 40, 100 + i, 1, "Aurora"));
        ((TrackListViewModel) ReflectionHelpers.getField(tab(TRACKS), "trackViewModel")).getTracks().setValue(many);
        // Lays the list out once before scrolling it.
        row(tracks, 0);
        tracks.scrollBy(0, 600);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // After a 600 px scroll the handle is shown and has moved down from the top.
        assertTrue(handle.getY() > 0);
        long now = SystemClock.uptimeMillis();
        float x = handle.getX() + 1;
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, handle.getY() + 1, 0));
        // Down on the handle, then a move to the scroller's bottom edge and an up there, all at
        // one x.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, scroller.getHeight(), 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, scroller.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(39, ((LinearLayoutManager) tracks.getLayoutManager()).findLastVisibleItemPosition());
        // Dragged to the bottom, the last row (39) is visible and the handle's top sits one
        // handle-height above the bottom, within half a pixel.
        assertEquals(scroller.getHeight() - handle.getHeight(), handle.getY(), 0.5);
    }

    @Test
    public void longPressStartsTheActionModeOnTracksAlbumsAndArtists() throws Exception {
        long mix = MediaUtils.createPlaylist(activity, "Mix");
        RecyclerView tracks = list(TRACKS);
        row(tracks, 0).performLongClick();
        // Row 0 was selected by the long press, and this tap adds row 2 instead of playing it.
        row(tracks, 2).performClick(); // a tap selects while the mode is on
        idle();
        assertEquals("2 item(s) selected", actionMode().getTitle().toString());
        modeItem(R.id.menu_mode_add_to_queue);
        // Add to queue appends the selected Alpha and Charlie after Alpha, Bravo and Charlie.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        modeItem(R.id.menu_mode_play_next);
        // Play next puts Alpha and Charlie right after the first entry: A, then the inserted A and
        // C, then B, C, A, C.
        assertEquals(List.of("Alpha", "Alpha", "Charlie", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        modeItem(R.id.menu_mode_add_to_playlist);
        assertEquals(List.of(activity.getString(R.string.create_new_playlist), "Mix"), popupTitles());
        pick(1);
        // Item 1 is Mix, so the two selected songs are added to it.
        assertEquals(List.of("Alpha", "Charlie"), members(mix));
        modeItem(R.id.menu_mode_share_song);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // One stream per selected song, sent as SEND_MULTIPLE.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        row(tracks, 0).performClick();
        row(tracks, 2).performClick();
        // Deselecting both rows ends the mode, so the field is null.
        assertNull(actionMode()); // the last row deselected ends it
        row(tracks, 1).performClick();
        playing("Bravo"); // and taps play again

        row(list(ALBUMS), 0).performLongClick();
        assertEquals("1 item(s) selected", actionMode().getTitle().toString());
        modeItem(R.id.menu_mode_add_to_queue);
        // Row 0 of the albums tab is Aurora, and its two songs are appended to the queue that the
        // Bravo tap set.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        row(list(ARTISTS), 1).performLongClick(); // another tab ends the albums' mode
        modeItem(R.id.menu_mode_play_next);
        // Bob's only song, Bravo, goes right after the Bravo that is playing.
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        modeItem(R.id.menu_mode_add_to_playlist);
        pick(0);
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0)).setText("Road");
        confirm();
        // PLAYLISTS follows what was added and made
        RecyclerView playlists = list(PLAYLISTS);
        assertEquals(List.of("Mix", "Road"), texts(playlists, R.id.text_track_title_with_image));
        // Mix holds Alpha and Charlie, and Road holds Bravo.
        assertEquals(List.of("2 songs", "1 songs"), texts(playlists, R.id.text_num_of_tracks_with_image));

        // select-all takes every row, beside one already selected
        AlbumFragment albums = (AlbumFragment) tab(ALBUMS);
        albums.selectItem(0);
        albums.selectAll();
        // Row 0 is selected first and then all rows, giving 2, so an already selected row is not
        // counted twice.
        assertEquals(2, albums.getSelectedCount());
        ((ArtistFragment) tab(ARTISTS)).selectAll();
        assertEquals(2, ((ArtistFragment) tab(ARTISTS)).getSelectedCount());
        ((SongFragment) tab(RECENT)).selectAll();
        assertEquals(3, ((SongFragment) tab(RECENT)).getSelectedCount());
    }

    @Test
    public void trackOverflowQueuesSharesSetsRingtoneDeletesAndEdits() throws Exception {
        RecyclerView tracks = list(TRACKS);
        row(tracks, 0).findViewById(R.id.imageButton_overflow_track).performClick();
        assertTrue(popupTitles().contains("Edit track info"));
        pick(R.id.overflow_track_add_to_queue);
        // The overflow's add to queue appends Alpha to the end.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Alpha"), queue());
        row(tracks, 1).findViewById(R.id.imageButton_overflow_track).performClick();
        pick(R.id.overflow_track_play_next);
        // Play next on Bravo puts a second Bravo beside the first.
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Charlie", "Alpha"), queue());
        // The popup shown last is still row 1's, so share acts on Bravo.
        pick(R.id.overflow_track_share_song);
        assertEquals(Intent.ACTION_SEND, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the ringtone asks for the write-settings permission first
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With write-settings denied, the ringtone item opens the system settings screen instead
        // of writing the setting.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(R.id.overflow_track_set_ringtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started().getAction());
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        pick(R.id.overflow_track_set_ringtone);
        // Once allowed, the ringtone is Bravo's content URI in the external audio table.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song("Bravo").getId()).toString(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // delete: the tree grant first (921), then a confirmation
        row(tracks, 1).performClick();
        // Bravo is playing when Alpha is deleted.
        playing("Bravo");
        row(tracks, 0).findViewById(R.id.imageButton_overflow_track).performClick();
        pick(R.id.overflow_track_delete);
        // Without a persisted tree grant, the first delete only asks for the tree, with request
        // code 921.
        ShadowActivity.IntentForResult request = startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(921, request.requestCode);
        // Returning TREE as the result leaves one persisted grant, and the second delete then
        // reaches the confirmation.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(TREE));
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        pick(R.id.overflow_track_delete);
        confirm();
        assertFalse(new File(music, "01-Alpha.mp3").exists());
        assertNull(song("Alpha"));
        assertEquals(List.of("Bravo", "Charlie"), texts(tracks, R.id.text_track_title));
        // The deleted song also leaves the service's queue.
        assertEquals(List.of("Bravo", "Charlie"), queue()); // the service dropped it

        // edit: TrackEditActivity with the song, its result 94 replaces the row
        row(tracks, 1).findViewById(R.id.imageButton_overflow_track).performClick();
        pick(R.id.overflow_edit_track);
        request = startedForResult();
        assertEquals(TrackEditActivity.class.getName(), request.intent.getComponent().getClassName());
        // The song to edit is passed under the SONG extra.
        assertEquals("Charlie", ((Track) request.intent.getParcelableExtra("SONG")).getTitle());
        // A result code of 94 with TITLE, ALBUM and ARTIST extras renames the row in place.
        shadowOf(activity).receiveResult(request.intent, 94,
                new Intent().putExtra("TITLE", "Charlie Live").putExtra("ALBUM", "Aurora").putExtra("ARTIST", "Ann"));
        assertEquals(List.of("Bravo", "Charlie Live"), texts(tracks, R.id.text_track_title));
    }

    @Test
    public void albumAndArtistOverflowsActOnTheirSongs() throws Exception {
        grantTree();
        RecyclerView albums = list(ALBUMS);
        row(albums, 0).findViewById(R.id.album_grid_overflow_popup).performClick();
        // The album popup hides the ringtone item.
        assertFalse(popupTitles().contains("Set as ringtone"));
        pick(R.id.overflow_track_add_to_queue);
        // The album Aurora appends both of its songs.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        row(list(ARTISTS), 1).findViewById(R.id.imageButton_overflow_track).performClick();
        pick(R.id.overflow_track_play_next);
        // Bob's Bravo goes in right after the first entry.
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Charlie", "Alpha", "Charlie"), queue());
        row(albums = list(ALBUMS), 0).findViewById(R.id.album_grid_overflow_popup).performClick();
        pick(R.id.overflow_track_delete);
        confirm();
        assertFalse(new File(music, "Live/03-Charlie.mp3").exists());
        assertEquals(List.of("Blue"), texts(albums, R.id.text_album));
        // From A, B, B, C, A, C the first Alpha and the first Charlie are removed, leaving B, B,
        // A, C.
        assertEquals(List.of("Bravo", "Bravo", "Alpha", "Charlie"), queue()); // one entry of each deleted song goes
        // the song tabs follow the store, and a tap plays the tapped song
        assertEquals(List.of("Bravo"), texts(list(RECENT), R.id.text_track_title));
        assertEquals(List.of("Bravo"), texts(list(TRACKS), R.id.text_track_title));
        row(list(TRACKS), 0).performClick();
        playing("Bravo");
        // A tap in TRACKS replaces the queue with that tab's single song.
        assertEquals(List.of("Bravo"), queue());
    }

    @Test
    public void playlistsAreCreatedOpenedRenamedAndDeleted() throws Exception {
        RecyclerView playlists = list(PLAYLISTS);
        TextView empty = tab(PLAYLISTS).getView().findViewById(R.id.empty_text_track);
        // With no playlists, the empty text is shown.
        assertEquals(View.VISIBLE, empty.getVisibility());
        tab(PLAYLISTS).getView().findViewById(R.id.playlist_button).performClick();
        idle();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        // The create dialog suggests "New Playlist".
        assertEquals("New Playlist", name.getText().toString());
        name.setText("Road");
        confirm();
        playlists = tab(PLAYLISTS).getView().findViewById(R.id.my_recycler_view);
        assertEquals(View.VISIBLE, playlists.getVisibility());
        assertEquals(List.of("Road"), texts(playlists, R.id.text_track_title_with_image));
        assertEquals(List.of("0 songs"), texts(playlists, R.id.text_num_of_tracks_with_image));

        row(playlists, 0).performClick();
        ShadowActivity.IntentForResult open = startedForResult();
        assertEquals(PlaylistActivity.class.getName(), open.intent.getComponent().getClassName());
        // Opening a playlist starts PlaylistActivity for result 9265, passing the id under
        // PLAYLIST_ID.
        assertEquals(9265, open.requestCode);
        long road = open.intent.getLongExtra("PLAYLIST_ID", -1);
        // Bravo is added directly while the playlist screen would be on top.
        MediaUtils.addTrackToPlaylist(road, song("Bravo"), activity);
        screen.pause().stop(); // the playlist screen over it (its scene transition holds the layout until the return)
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent());
        screen.restart().resume();
        playlists = tab(PLAYLISTS).getView().findViewById(R.id.my_recycler_view);
        // After the result and the return to the screen, the row counts the added song.
        assertEquals(List.of("1 songs"), texts(playlists, R.id.text_num_of_tracks_with_image));

        row(playlists, 0).findViewById(R.id.imageButton_overflow_track_with_image).performClick();
        pick(R.id.overflow_playlist_main_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Trip");
        confirm();
        // The rename reaches the store.
        assertEquals("Trip", MediaQueries.queryPlaylists(activity).get(0).getName());
        playlists = tab(PLAYLISTS).getView().findViewById(R.id.my_recycler_view);
        row(playlists, 0).findViewById(R.id.imageButton_overflow_track_with_image).performClick();
        pick(R.id.overflow_playlist_main_delete);
        confirm();
        assertTrue(MediaQueries.queryPlaylists(activity).isEmpty());

        // Called for its side effect: it creates Favorites, which reloadPlaylists then shows as
        // row 0.
        MediaUtils.getFavoritesPlaylistId(activity);
        ((com.zendetor.musicplayer.tracks.PlaylistFragment) tab(PLAYLISTS)).reloadPlaylists();
        playlists = tab(PLAYLISTS).getView().findViewById(R.id.my_recycler_view);
        row(playlists, 0).findViewById(R.id.imageButton_overflow_track_with_image).performClick();
        // popupTitles counts only visible items, so an empty list means every item of the
        // Favorites popup is hidden.
        assertTrue(popupTitles().isEmpty()); // Favorites is neither renamed nor deleted
    }

    @Test
    public void filesOpenFoldersPlayAFilesFolderAndBackGoesUp() throws Exception {
        RecyclerView files = list(FILES);
        TextView path = tab(FILES).getView().findViewById(R.id.file_par_text);
        // FILES opens at the external-storage root, since currentPath was reset in setUp.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
        assertEquals(List.of("Music"), texts(files, R.id.text_track_title_with_image));
        row(files, 0).performClick();
        files = tab(FILES).getView().findViewById(R.id.my_recycler_view);
        assertEquals(music.getPath(), path.getText().toString());
        // Folders come before files, so Live is row 0.
        assertEquals(List.of("Live", "01-Alpha.mp3", "02-Bravo.mp3"), texts(files, R.id.text_track_title_with_image));
        row(files, 2).performClick();
        playing("Bravo");
        // A tap on a file queues only the audio files in its own folder, not Charlie in Live.
        assertEquals(List.of("Alpha", "Bravo"), queue());
        row(files, 0).findViewById(R.id.imageButton_overflow_track_with_image).performClick();
        // The folder popup has these four items only.
        assertEquals(List.of("Add to queue", "Add to playlist", "Play next", "Share"), popupTitles());
        pick(R.id.overflow_track_add_to_queue);
        // Add to queue on the Live folder appends Charlie.
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());
        row(files, 1).findViewById(R.id.imageButton_overflow_track_with_image).performClick();
        pick(R.id.overflow_track_play_next);
        // Play next on Alpha puts it right after the playing Bravo.
        assertEquals(List.of("Alpha", "Bravo", "Alpha", "Charlie"), queue());

        activity.onBackPressed();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), path.getText().toString());
        // Back in a subfolder goes up to the root instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuOpensTheScreensSharesMailsAndPicksATheme() throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_item_theme).isVisible() && menu.findItem(R.id.menu_item_settings).isVisible());
        option(R.id.action_search);
        // Each option starts its own screen, and started() reads the starts one at a time.
        assertEquals(SearchActivity.class.getName(), started().getComponent().getClassName());
        option(R.id.menu_item_equalizer);
        assertEquals(EqualizerActivity.class.getName(), started().getComponent().getClassName());
        option(R.id.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        option(R.id.menu_item_share);
        assertEquals(Intent.ACTION_SEND, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        option(R.id.menu_item_feedback);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The rater's launch_count is 1 after one start.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        // dark to light builds the screen again in the light theme; a colour applies at once
        pickTheme(2);
        // Theme 2 rebuilds the activity, so the field is read again from the controller.
        activity = screen.get();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("theme_index", 0));
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The rebuilt activity resolves colorPrimary to the light primary colour.
        assertEquals(activity.getColor(R.color.colorPrimaryLight), primary.data);
        assertEquals(activity.getColor(R.color.theme_red), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        pickTheme(3);
        // Theme 3 only changes the colour, so the activity is the same one, now with a green
        // toolbar.
        assertEquals(activity, screen.get());
        assertEquals(activity.getColor(R.color.theme_green), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // The rebuild did not count as another launch.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    private void pickTheme(int position) {
        option(R.id.menu_item_theme);
        // The theme list is found as the grandparent of a row's circle view inside the dialog.
        RecyclerView themes = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.theme_row_circle).getParent().getParent();
        assertEquals(6, themes.getAdapter().getItemCount());
        // A tap on a row picks that theme.
        themes.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }
}
