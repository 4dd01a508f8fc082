/*
 * Drives PlaybackService end to end under Robolectric, with each test building a three-song
 * library in a temporary folder, binding the service and connecting a MediaControllerCompat that
 * acts as a screen would. Custom actions and commands are sent under names prefixed with P, and
 * every send is followed by idling the main looper so the session's callbacks have run before
 * anything is asserted. playing polls through TestMedia.await until both the playback state and
 * the metadata title match, because metadata can reach the controller after the state does. Some
 * tests read the service's private playerController by reflection to drive its sleep timer or
 * inspect its equalizer. ShadowWidgets routes widget updates made by provider to the per-id update
 * that Robolectric records, so widget views can be read back.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PlaybackService through a MediaControllerCompat connected to it as a screen connects, and MainActivity's footer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.ShadowWidgets.class)
public class PlaybackServiceTest {
    /**
     * Every action name, command name and extra key in this class is P followed by a name, so the
     * bundles built here carry the same prefixed keys the service replies with.
     */
    private static final String P = "com.zendetor.musicplayer.";
    /**
     * A fresh root for each test, where TestMedia writes the library, so no test sees songs left
     * by another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept rather than discarded so a test can read service fields by reflection, take its
     * foreground notification, or destroy it and bind a new one.
     */
    private ServiceController<PlaybackService> service;
    private MediaControllerCompat controller;
    /**
     * Queried sorted by title, so indexes 0, 1 and 2 are always Alpha, Bravo and Charlie in these
     * tests.
     */
    private ArrayList<Track> songs;

    /** Robolectric's AppWidgetManager lacks updateAppWidget(provider, views); the system updates its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgets extends ShadowAppWidgetManager {
        /**
         * Looks up every widget id registered for the provider and hands them to the id-based
         * update, so an update by provider reaches each widget view; with no widget registered the
         * id array is empty and nothing is updated.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The library must exist before it is queried, and the service must be bound before the
        // controller connects to it.
        TestMedia.library(folder.getRoot(), new String[]{"Alpha", "Ann"}, new String[]{"Bravo", "Bob"},
                new String[]{"Charlie", "Cid"});
        songs = MediaQueries.querySongs(RuntimeEnvironment.getApplication(), "title ASC");
        service = TestMedia.bindPlaybackService();
        controller = TestMedia.connect();
    }

    /**
     * Sends the custom action and then runs the looper, so the service has handled it before the
     * next statement reads the queue or the state.
     */
    private void action(String name, Bundle extras) {
        controller.getTransportControls().sendCustomAction(P + name, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-element array lets the anonymous receiver hand its bundle back; it stays null if no
     * reply arrives while the looper is idled.
     */
    private Bundle command(String name, Bundle args) {
        Bundle[] reply = new Bundle[1];
        controller.sendCommand(P + name, args, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply[0] = resultData;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    /**
     * With no tracks this builds an empty list under the key, which one test uses to send an empty
     * file queue.
     */
    private static Bundle tracks(String key, Track... tracks) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(P + key, new ArrayList<>(List.of(tracks)));
        return extras;
    }

    /** Waits for the state and the metadata (its art comes through Glide) of a title. */
    private void playing(int state, String title) throws InterruptedException {
        // Checks for null metadata before reading the title, since the controller may not have
        // received any metadata yet.
        TestMedia.await(Duration.ZERO, () -> controller.getPlaybackState().getState() == state && controller.getMetadata() != null
                && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    /** What the tracks tab sends on a tap at position, then, once prepared, play. */
    private void playAll(int position) throws InterruptedException {
        // Mirrors a tap on the tracks tab: position picks the song and the queue name marks the
        // whole-library queue.
        Bundle extras = new Bundle();
        extras.putInt(P + "POSITION", position);
        extras.putString(P + "CURRENT_QUEUE_NAME", P + "QUEUE_TRACK");
        action("ACTION_ALL_TRACKS", extras);
        // The state is read once, at the call, so this first wait only really requires the tapped
        // title to be loaded; for example playAll(2) waits for Charlie and then for Charlie
        // playing.
        playing(controller.getPlaybackState().getState(), songs.get(position).getTitle());
        controller.getTransportControls().play();
        playing(PlaybackStateCompat.STATE_PLAYING, songs.get(position).getTitle());
    }

    /**
     * Reads the session's published queue, which can differ from the service's own queue data
     * while shuffle is on, so tests compare both.
     */
    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) titles.add(track.getTitle());
        return titles;
    }

    @Test
    public void mainActivityStartsAsksForStorageAndItsFooterShowsAndDrivesThePlayingSong() throws Exception {
        // Playback starts before the activity is built, so the footer must show a song that was
        // already playing when it connected.
        playAll(0);
        // Launching through the package manager's launch intent covers the launcher entry rather
        // than naming MainActivity directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's private mediaHelper is read by reflection and passed to TestMedia.route;
        // the looper is idled on both sides so connection callbacks run before the footer is read.
        TestMedia.route((MediaBrowserHelper) ReflectionHelpers.getField(activity, "mediaHelper"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = activity.findViewById(R.id.tx_footer_title);
        assertEquals("Alpha", title.getText().toString());
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.tx_footer_artist)).getText().toString());
        // Next from Alpha loads Bravo; the footer text is awaited because it changes only when the
        // metadata callback reaches the activity.
        activity.findViewById(R.id.btnNext).performClick();
        TestMedia.await(Duration.ZERO, () -> "Bravo".equals(title.getText().toString()));
        activity.findViewById(R.id.btnPlayPause).performClick();
        playing(PlaybackStateCompat.STATE_PAUSED, "Bravo");
    }

    @Test
    public void playAllSongsThenNextAndPreviousWrapAtTheEnds() throws Exception {
        // Starting from the last position still queues the whole library in title order, so the
        // queue does not depend on which row was tapped.
        playAll(2);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());
        assertEquals("Cid", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // Next from the last entry wraps to index 0 (Charlie to Alpha), and previous from index 0
        // wraps back to the last (Alpha to Charlie).
        controller.getTransportControls().skipToNext();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        controller.getTransportControls().skipToPrevious();
        playing(PlaybackStateCompat.STATE_PLAYING, "Charlie");
    }

    @Test
    public void shuffleOnAndOffKeepsTheQueuesTracksAndTheCurrentOne() throws Exception {
        playAll(1);
        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        // With shuffle on, QUEUE_DATA holds the shuffled order and QUEUE_INDEX is the current
        // song's place in that order.
        Bundle data = command("COMMAND_GET_QUEUE_DATA", null);
        List<String> shuffled = titles(data.getParcelableArrayList(P + "QUEUE_DATA"));
        // Sorting the shuffled titles proves shuffling neither drops nor duplicates a track.
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), shuffled.stream().sorted().toList());
        assertEquals("Bravo", shuffled.get(data.getInt(P + "QUEUE_INDEX")));
        assertEquals(shuffled, queue());
        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning shuffle off restores title order, and the index goes back to 1, Bravo's place in
        // that order.
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());
        assertEquals(1, command("COMMAND_GET_QUEUE_DATA", null).getInt(P + "QUEUE_INDEX"));
    }

    @Test
    public void repeatOneReplaysTheSongAndRepeatAllGoesOnFromTheLast() throws Exception {
        playAll(2);
        // The clock is run 100 ms past one song's length, so the song ends; with repeat one,
        // Charlie starts again.
        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.SONG_MILLIS + 100));
        playing(PlaybackStateCompat.STATE_PLAYING, "Charlie");
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller.getRepeatMode());
        // With repeat all the next end of Charlie, the last entry, continues at the first entry,
        // Alpha.
        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.SONG_MILLIS + 100));
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
    }

    @Test
    public void queueCommandsAndActionsEditTheQueueAroundTheCurrentSong() throws Exception {
        playAll(0);
        Track alpha = songs.get(0), bravo = songs.get(1), charlie = songs.get(2);
        // Add to queue appends Charlie to [Alpha, Bravo, Charlie]; play next then inserts Bravo
        // right after the current Alpha, giving the five entries asserted below.
        action("ACTION_ADD_TO_QUEUE", tracks("TRACK_QUEUE_NAME", charlie));
        action("ACTION_PLAY_NEXT", tracks("TRACK_QUEUE_NAME", bravo));
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Charlie", "Charlie"), queue());
        Bundle move = new Bundle();
        move.putInt(P + "POSITION_FROM", 0);
        move.putInt(P + "POSITION_TO", 3);
        // Moving 0 to 3 takes Alpha out ([Bravo, Bravo, Charlie, Charlie]) and reinserts it at 3,
        // so the playing Alpha's index follows it to 3.
        action("ACTION_QUEUE_CHANGE", move);
        Bundle data = command("COMMAND_GET_QUEUE_DATA", null);
        assertEquals(List.of("Bravo", "Bravo", "Charlie", "Alpha", "Charlie"), titles(data.getParcelableArrayList(P + "QUEUE_DATA")));
        assertEquals(3, data.getInt(P + "QUEUE_INDEX"));
        // a song queued twice: the copy at POSITION_FROM moves, and back
        move.putInt(P + "POSITION_FROM", 4);
        move.putInt(P + "POSITION_TO", 0);
        action("ACTION_QUEUE_CHANGE", move);
        assertEquals(List.of("Charlie", "Bravo", "Bravo", "Charlie", "Alpha"),
                titles(command("COMMAND_GET_QUEUE_DATA", null).getParcelableArrayList(P + "QUEUE_DATA")));
        // Moving 0 back to 4 restores [Bravo, Bravo, Charlie, Alpha, Charlie] with Alpha current
        // at 3.
        move.putInt(P + "POSITION_FROM", 0);
        move.putInt(P + "POSITION_TO", 4);
        action("ACTION_QUEUE_CHANGE", move);
        Bundle removed = new Bundle();
        removed.putInt(P + "POSITION_REMOVED", 0);
        // Removing entry 0 gives [Bravo, Charlie, Alpha, Charlie]; the playing Alpha shifts from 3
        // to 2, which the reply reports as POSITION_NEW.
        assertEquals(2, command("ACTION_QUEUE_ITEM_REMOVED", removed).getInt(P + "POSITION_NEW"));
        Bundle play = new Bundle();
        play.putInt(P + "POSITION", 1);
        // Position 1 of the shortened queue is Charlie, so Charlie starts playing.
        action("ACTION_QUEUE_ITEM_PLAY", play);
        playing(PlaybackStateCompat.STATE_PLAYING, "Charlie");
        Bundle delete = new Bundle();
        delete.putBoolean(P + "IS_ONE_TRACK", true);
        delete.putParcelable(P + "DELETE_TRACK", charlie);
        // Deleting the playing Charlie as a single track leaves one Charlie entry, and playback
        // continues at Alpha, the entry after it.
        action("ACTION_RESET_IDS", delete);
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), queue());
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        Bundle deleteAll = tracks("DELETE_TRACK_MULTIPLE", alpha, charlie);
        // Deleting several tracks at once removes every entry of Alpha and Charlie, leaving Bravo
        // alone and playing.
        action("ACTION_RESET_IDS", deleteAll);
        assertEquals(List.of("Bravo"), queue());
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
        // The current track read back compares equal to the Track object that was first queried
        // for Bravo.
        Track current = command("GET_CURRENT_TRACK", null).getParcelable(P + "GET_CURRENT_TRACK");
        assertEquals(bravo, current);
    }

    @Test
    public void filesSearchAndShuffleReplaceTheQueue() throws Exception {
        // An empty file list at position 0 must leave the queue empty rather than fail.
        Bundle none = tracks("TRACK_QUEUE_NAME");
        none.putInt(P + "POSITION", 0);
        action("ACTION_ALL_FILE_SONG", none);
        assertTrue(queue().isEmpty());
        // File songs keep the order they were sent in, not title order: [Charlie, Alpha] at
        // position 1 plays Alpha.
        Bundle files = tracks("TRACK_QUEUE_NAME", songs.get(2), songs.get(0));
        files.putInt(P + "POSITION", 1);
        action("ACTION_ALL_FILE_SONG", files);
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        assertEquals(List.of("Charlie", "Alpha"), queue());
        Bundle file = new Bundle();
        // Opening one file replaces the whole queue with that single song.
        file.putParcelable(P + "SONG_METADATA_FROM_FILE", songs.get(1));
        action("ACTION_PLAY_FROM_FILE_INTENT", file);
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
        assertEquals(List.of("Bravo"), queue());
        // The shuffle action turns on shuffle mode, queues the whole library in some order, and
        // plays from that queue's first entry.
        action("ACTION_PLAY_SHUFFLE", new Bundle());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue().stream().sorted().toList());
        playing(PlaybackStateCompat.STATE_PLAYING, queue().get(0));
    }

    @Test
    public void sleepTimerPausesAtItsEndAndCanBeCancelled() throws Exception {
        playAll(0);
        // The timer is held by the service's private playerController, so reflection is the only
        // way to tick or finish it.
        Object player = ReflectionHelpers.getField(service.get(), "playerController");
        Bundle minutes = new Bundle();
        minutes.putInt(P + "PAR_TIME", 30);
        command("COMMAND_TIMER_ON", minutes);
        CountDownTimer timer = ReflectionHelpers.getField(player, "sleepTimer");
        // A tick with a minute left must leave the timer reported as running.
        shadowOf(timer).invokeTick(60_000);
        assertTrue(command("COMMAND_GET_TIMER", null).getBoolean(P + "IS_TIMER_RUNNING"));
        // Turning the timer off both reports it stopped and clears the field to null.
        command("COMMAND_TIMER_OFF", null);
        assertFalse(command("COMMAND_GET_TIMER", null).getBoolean(P + "IS_TIMER_RUNNING"));
        assertNull(ReflectionHelpers.getField(player, "sleepTimer"));
        command("COMMAND_TIMER_ON", minutes);
        CountDownTimer first = ReflectionHelpers.getField(player, "sleepTimer");
        command("COMMAND_TIMER_ON", minutes); // set again: only the new one runs
        assertTrue(shadowOf(first).isCancelled());
        timer = ReflectionHelpers.getField(player, "sleepTimer");
        // Finishing the new timer pauses playback, and afterwards the timer is reported as not
        // running.
        shadowOf(timer).invokeTick(1000);
        shadowOf(timer).invokeFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertFalse(command("COMMAND_GET_TIMER", null).getBoolean(P + "IS_TIMER_RUNNING"));
    }

    @Test
    public void aFocusGainDoesNotResumeWhatTheUserPausedAfterAFocusLoss() throws Exception {
        playAll(0);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The listener comes from the last audio focus request the service made; a permanent loss
        // pauses playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        playing(PlaybackStateCompat.STATE_PAUSED, "Alpha");
        controller.getTransportControls().play();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        controller.getTransportControls().pause();
        playing(PlaybackStateCompat.STATE_PAUSED, "Alpha");
        // This gain arrives after the user paused, so playback must stay paused even though focus
        // was lost earlier.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
    }

    @Test
    public void aSongThatFailedToLoadLoadsWhenPlayedAgain() throws Exception {
        File song = new File(songs.get(0).getPath()), away = new File(folder.getRoot(), "away.wav");
        assertTrue(song.renameTo(away)); // unreadable, as without the storage permission
        Bundle extras = new Bundle();
        extras.putInt(P + "POSITION", 0);
        extras.putString(P + "CURRENT_QUEUE_NAME", P + "QUEUE_TRACK");
        // The file is missing when play is first pressed, so this load fails.
        action("ACTION_ALL_TRACKS", extras);
        controller.getTransportControls().play();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(away.renameTo(song));
        // Once the file is back, pressing play again must load the song rather than stay failed.
        controller.getTransportControls().play();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        // Running the clock past the song's length shows it played through to the end and advanced
        // to the next entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.SONG_MILLIS + 100));
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo"); // Alpha played to its end
    }

    @Test
    public void effectCommandsReachThePlaybackController() throws Exception {
        playAll(0);
        Object player = ReflectionHelpers.getField(service.get(), "playerController");
        // Turning the equalizer on creates it in the player controller and enables it.
        command("COMMAND_EQUALIZER_ON", null);
        Equalizer equalizer = ReflectionHelpers.getField(player, "equalizer");
        assertTrue(equalizer.getEnabled());
        Bundle preset = new Bundle();
        preset.putInt(P + "PRESET_POSITION_ID", 1);
        command("COMMAND_EQUALIZER_PRESET", preset);
        // Preset position 1 must change the band levels; two bands are checked.
        assertEquals(500, equalizer.getBandLevel((short) 0));
        assertEquals(-200, equalizer.getBandLevel((short) 2));
        Bundle band = new Bundle();
        // A COMMAND_PROCESS value of 20 on band 1 must give band 1 the level asserted below.
        band.putInt(P + "COMMAND_PROCESS", 20);
        band.putShort(P + "COMMAND_BAND", (short) 1);
        command("COMMAND_EQUALIZER_SET_BAND", band);
        assertEquals(400, equalizer.getBandLevel((short) 1));
        // Turning the equalizer off clears the field to null.
        command("COMMAND_EQUALIZER_OFF", null);
        assertNull(ReflectionHelpers.getField(player, "equalizer"));
    }

    @Test
    public void theQueueIsRestoredWhenTheServiceIsCreatedAgain() throws Exception {
        // Repeat is set before any queue exists, so its restore does not depend on what was
        // playing.
        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        Bundle files = tracks("TRACK_QUEUE_NAME", songs.get(2), songs.get(1));
        files.putInt(P + "POSITION", 1);
        // A file queue of [Charlie, Bravo] at position 1 plays Bravo, which must be current again
        // after the restart.
        action("ACTION_ALL_FILE_SONG", files);
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
        // Destroying and binding again creates a new service, which must rebuild the queue index
        // and repeat mode from what the old one left.
        service.destroy();
        // A new controller is connected to the new service, and the restored Bravo plays on play.
        service = TestMedia.bindPlaybackService();
        controller = TestMedia.connect();
        assertEquals(1, command("COMMAND_GET_QUEUE_DATA", null).getInt(P + "QUEUE_INDEX"));
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
        controller.getTransportControls().play();
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
    }

    @Test
    public void theNotificationAndTheWidgetShowTheSongAndAMediaButtonToggles() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The widget is registered before playback starts, so the service's updates have a widget
        // view to write into.
        int widget = shadowOf(widgets).createWidget(TouchPlayAppWidgetProvider.class, R.layout.widget_lay);
        playAll(1);
        TextView widgetTitle = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_textView_track_title);
        assertEquals("Bravo", widgetTitle.getText().toString());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The notification's RemoteViews are inflated into a throwaway parent so their texts and
        // click listeners can be read.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), parent);
        assertEquals("Bravo", ((TextView) view.findViewById(R.id.notification_base_line_one)).getText().toString());
        assertEquals("Bob", ((TextView) view.findViewById(R.id.notification_base_line_two)).getText().toString());
        // Each control in the notification must have a click handler attached.
        for (int id : new int[]{R.id.notification_base_previous, R.id.notification_base_play,
                R.id.notification_base_next, R.id.notification_base_collapse}) {
            assertTrue(view.findViewById(id).hasOnClickListeners());
        }
        // The same key-down event is dispatched twice: the first pauses Bravo and the second
        // resumes it.
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        controller.dispatchMediaButtonEvent(playPause);
        playing(PlaybackStateCompat.STATE_PAUSED, "Bravo");
        controller.dispatchMediaButtonEvent(playPause);
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
    }
}
