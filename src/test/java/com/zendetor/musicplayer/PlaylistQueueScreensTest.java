/*
 * Exercises the playlist, track picker and queue screens against the bound playback service, using
 * a four-song library written to a temporary folder. setUp binds the service and routes every
 * controller to the test's one, so screens that send commands as soon as they connect reach the
 * service. Drags and swipes are produced as real MotionEvent streams dispatched to the lists, and
 * overflow menus are driven through ShadowPopupMenu. Each step is checked in up to three places:
 * the service's queue through COMMAND_GET_QUEUE_DATA, the playlist as read back by MediaQueries,
 * and the rows the list shows.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zendetor.musicplayer.TestMedia.row;
import static com.zendetor.musicplayer.TestMedia.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.PlaylistActivity;
import com.zendetor.musicplayer.activities.QueueActivity;
import com.zendetor.musicplayer.activities.SelectTrackActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playlist screen with its track picker, and the queue screen, on the stand-in store and the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistQueueScreensTest {
    private static final String P = "com.zendetor.musicplayer.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private MediaControllerCompat controller;
    private ArrayList<Track> songs;
    /**
     * Shared across the touch calls so every event in one gesture carries the down time of its
     * ACTION_DOWN, as MotionEvent expects within a single gesture.
     */
    private long downTime;

    @Before
    public void setUp() throws Exception {
        TestMedia.library(folder.getRoot(), new String[]{"Alpha", "Ann"}, new String[]{"Bravo", "Bob"},
                new String[]{"Charlie", "Cid"}, new String[]{"Delta", "Dan"});
        // Sorted by title, so indexes 0 to 3 are Alpha, Bravo, Charlie and Delta.
        songs = MediaQueries.querySongs(app, "title ASC");
        TestMedia.bindPlaybackService();
        controller = TestMedia.connect();
        // screens send commands as soon as they connect
        TestMedia.routeEveryController(controller);
    }

    /**
     * Advances the clock by 20 ms rather than only draining the queue, so short delayed posts such
     * as list updates also run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Returns the service's own queue order, which is what the screens display.
     */
    private List<String> queue() {
        Bundle[] reply = new Bundle[1];
        controller.sendCommand(P + "COMMAND_GET_QUEUE_DATA", null, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply[0] = resultData;
            }
        });
        idle();
        ArrayList<Track> tracks = reply[0].getParcelableArrayList(P + "QUEUE_DATA");
        return titles(tracks);
    }

    private void playing(String title) throws InterruptedException {
        TestMedia.await(Duration.ZERO, () -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && controller.getMetadata() != null && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) titles.add(track.getTitle());
        return titles;
    }

    private List<String> playlist(long id) {
        return titles(MediaQueries.querySongsInPlaylist(app, id));
    }

    private void touch(RecyclerView list, int action, float x, float y) {
        // Only a down starts a new gesture; moves and the lift reuse its time.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // Each event is recycled after dispatch, and the looper is idled so the list reacts before
        // the next step.
        event.recycle();
        idle();
    }

    /** A finger put down on the view (a row's handle, or the row) and moved by dx, dy in steps, then lifted. */
    private void gesture(RecyclerView list, View view, float dx, float dy) {
        // The view's centre is converted from window coordinates to the list's coordinates, since
        // the list receives the events.
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of a tenth each, so the list's helper sees movement past its touch slop
        // gradually; for example dy of 1.2 row heights carries row 0 just past row 1.
        for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
        // A full second lets the drop or swipe animation settle before the store and rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void menu(View overflow, int itemId) {
        overflow.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails the test if the item exists but is hidden, before the item's action runs.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private PlaylistActivity openPlaylist(long id) {
        // The screen reads the playlist's name, id and LIST_INDEX from these extras.
        Intent intent = new Intent(app, PlaylistActivity.class).putExtra("PLAYLIST_NAME", "Road")
                .putExtra("PLAYLIST_ID", id).putExtra("LIST_INDEX", 2);
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void playlistTapPlaysItFromThereDragReordersAndSwipeRemovesInTheStore() throws Exception {
        long id = MediaUtils.createPlaylist(app, "Road");
        // The playlist holds the first three songs, so its order starts as title order.
        MediaUtils.addTracksToPlaylist(id, new ArrayList<>(songs.subList(0, 3)), app);
        PlaylistActivity activity = openPlaylist(id);
        RecyclerView list = activity.findViewById(R.id.recycler_playlist_tracks);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows(list, R.id.text_track_title));

        // Tapping row 1 plays Bravo with the whole playlist as the queue, not just the tapped
        // song.
        row(list, 1).performClick();
        playing("Bravo");
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());

        View alpha = row(list, 0);
        // Dragging Alpha's handle down 1.2 rows drops it after Bravo, and the new order must reach
        // the store as well as the list.
        gesture(list, alpha.findViewById(R.id.playlist_track_handle), 0, alpha.getHeight() * 1.2f);
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), playlist(id));
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), rows(list, R.id.text_track_title));
        // the playlist played again after the drag plays its new order
        row(list, 0).performClick();
        playing("Bravo");
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), queue());

        // Swiping the last row across 0.8 of the list's width removes Charlie from the playlist in
        // the store.
        gesture(list, row(list, 2), list.getWidth() * 0.8f, 0);
        assertEquals(List.of("Bravo", "Alpha"), playlist(id));
        assertEquals(List.of("Bravo", "Alpha"), rows(list, R.id.text_track_title));
    }

    @Test
    public void playlistPopupQueuesOrRemovesATrackAndTheTrackPickerAddsTheTickedOnes() throws Exception {
        long id = MediaUtils.createPlaylist(app, "Road");
        // Each song appears twice, so the removals below must take one entry and leave the song's
        // other one.
        MediaUtils.addTracksToPlaylist(id, new ArrayList<>(List.of(songs.get(0), songs.get(1), songs.get(0), songs.get(1))), app);
        PlaylistActivity activity = openPlaylist(id);
        RecyclerView list = activity.findViewById(R.id.recycler_playlist_tracks);
        row(list, 0).performClick();
        playing("Alpha");
        // Play next inserts Bravo after the playing Alpha, and add to queue appends Alpha, turning
        // [Alpha, Bravo, Alpha, Bravo] into the six entries asserted.
        menu(row(list, 1).findViewById(R.id.imageButton_overflow_track), R.id.overflow_playlist_play_next);
        menu(row(list, 0).findViewById(R.id.imageButton_overflow_track), R.id.overflow_playlist_add_to_queue);
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Alpha", "Bravo", "Alpha"), queue());
        // a removal takes that entry only, not the song's other one
        menu(row(list, 0).findViewById(R.id.imageButton_overflow_track), R.id.overflow_playlist_remove_from_playlist);
        assertEquals(List.of("Bravo", "Alpha", "Bravo"), playlist(id));
        menu(row(list, 0).findViewById(R.id.imageButton_overflow_track), R.id.overflow_playlist_remove_from_playlist);
        assertEquals(List.of("Alpha", "Bravo"), playlist(id));
        assertEquals(List.of("Alpha", "Bravo"), rows(list, R.id.text_track_title));

        // the picker: Cancel adds nothing, OK adds the ticked songs in the list's order, last whatever gaps removals left
        activity.findViewById(R.id.btn_add_tracks).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started with the playlist's id so it adds to that playlist.
        assertEquals(id, pick.intent.getLongExtra("PLAYLIST_ID", 0));
        SelectTrackActivity picker = Robolectric.buildActivity(SelectTrackActivity.class, pick.intent).setup().get();
        idle();
        RecyclerView choices = picker.findViewById(R.id.recyclerView);
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), rows(choices, R.id.txt_select));
        // Delta, Charlie and Alpha are ticked and Alpha is then unticked, so only Charlie and
        // Delta are added, in list order.
        row(choices, 3).performClick();
        row(choices, 2).performClick();
        row(choices, 0).performClick();
        row(choices, 0).performClick();
        idle();
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), playlist(id));
        // Delivering OK back to the playlist screen makes it reload its rows from the store.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), rows(list, R.id.text_track_title));

        // A second picker opened on the same intent is cancelled after a tick, and the store must
        // not change.
        SelectTrackActivity cancelled = Robolectric.buildActivity(SelectTrackActivity.class, pick.intent).setup().get();
        idle();
        row(cancelled.findViewById(R.id.recyclerView), 0).performClick();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), playlist(id));

        // leaving gives the playlists tab's request 9265 a result to reload on
        activity.finish();
        // Finishing the playlist screen must set RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void queueScreenShowsPlaysMovesRemovesAndEditsTheServicesQueue() throws Exception {
        Bundle all = new Bundle();
        all.putInt(P + "POSITION", 1);
        all.putString(P + "CURRENT_QUEUE_NAME", P + "QUEUE_TRACK");
        // Whole-library queue at position 1, so Bravo is loaded, then played.
        controller.getTransportControls().sendCustomAction(P + "ACTION_ALL_TRACKS", all);
        idle();
        controller.getTransportControls().play();
        playing("Bravo");
        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view_playlist);
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), rows(list, R.id.txt_title));

        // Tapping a queue row plays that entry, here Charlie at 2.
        row(list, 2).performClick();
        playing("Charlie");

        View alpha = row(list, 0);
        // Dragging row 0's handle down 1.2 rows moves Alpha after Bravo in the service's queue as
        // well as in the list.
        gesture(list, alpha.findViewById(R.id.handle), 0, alpha.getHeight() * 1.2f);
        assertEquals(List.of("Bravo", "Alpha", "Charlie", "Delta"), queue());
        assertEquals(List.of("Bravo", "Alpha", "Charlie", "Delta"), rows(list, R.id.txt_title));

        // Swiping row 3 away removes Delta from the service's queue.
        gesture(list, row(list, 3), list.getWidth() * 0.8f, 0);
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), queue());
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), rows(list, R.id.txt_title));

        // edit the first item (not the playing one): the editor saves, the queue takes the new tags there
        menu(row(list, 0).findViewById(R.id.imageButton_overflow_queue), R.id.overflow_edit_track);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrackEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is expected under request code 94, with the row's track in the SONG extra.
        assertEquals(94, edit.requestCode);
        Track bravo = edit.intent.getParcelableExtra("SONG");
        assertEquals("Bravo", bravo.getTitle());
        // The tags are saved here through MediaUtils, as the editor would save them, before the
        // result is delivered to the queue screen.
        MediaUtils.updateSongInfo(app, bravo, "Bravo Edited", bravo.getAlbum(), bravo.getArtist());
        shadowOf(activity).receiveResult(edit.intent, 94, new Intent());
        idle();
        // The renamed title must appear at position 0 while Charlie keeps playing.
        assertEquals(List.of("Bravo Edited", "Alpha", "Charlie"), queue());
        assertEquals(List.of("Bravo Edited", "Alpha", "Charlie"), rows(list, R.id.txt_title));
        playing("Charlie");

        // the selected last row swiped away, a handle still takes a touch
        row(list, 2).performClick();
        // After the selected last row is swiped away, a zero-length touch on row 0's handle must
        // still be handled without disturbing the remaining queue.
        gesture(list, row(list, 2), list.getWidth() * 0.8f, 0);
        gesture(list, row(list, 0).findViewById(R.id.handle), 0, 0);
        assertEquals(List.of("Bravo Edited", "Alpha"), queue());
    }
}
