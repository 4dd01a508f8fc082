/*
 * Robolectric tests that open AlbumActivity, ArtistActivity, PlayScreenActivity and MainActivity
 * on a library that TestMedia builds from four generated songs, with the playback service bound
 * and a test controller connected. Each screen is built and set up, its MediaBrowserHelper field
 * is read by name and waited on, and then it is routed through TestMedia. Rows, overflow menus,
 * action modes, options menus and activity results are then driven. Checks compare the visible
 * rows, the controller's queue, state and modes, and what the store and files hold afterwards.
 * idle() moves the main looper on by 20 ms, and await() polls a condition through TestMedia at
 * that same step.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zendetor.musicplayer.TestMedia.row;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.AlbumActivity;
import com.zendetor.musicplayer.activities.AlbumEditActivity;
import com.zendetor.musicplayer.activities.ArtistActivity;
import com.zendetor.musicplayer.activities.EqualizerActivity;
import com.zendetor.musicplayer.activities.PlayScreenActivity;
import com.zendetor.musicplayer.activities.QueueActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The album, artist and play screens on the stand-in store and the service; the ad banner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtistPlayScreensTest {
    /**
     * The prefix of the app's extra keys, used to read the delete results (DELETE_TRACK,
     * IS_LIST_EMPTY, POSITION).
     */
    private static final String P = "com.zendetor.musicplayer.";
    /**
     * Every pixel of the generated art has this colour. The art test checks one pixel against it
     * with full alpha, and checks the palette scrim against its red, green and blue parts 0x60,
     * 0x7D and 0x8B.
     */
    private static final int ART = 0x607D8B;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private MediaControllerCompat controller;
    /**
     * The album and artist ids come from the song sorted first by title, Alpha, whose album Aural
     * and artist Ann the album and artist screens open with.
     */
    private long aural;
    private long ann;

    @Before
    public void setUp() throws Exception {
        File dir = folder.getRoot();
        // album art of a real size (the play screen's blur samples it down by 10)
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the same colour, so any pixel of the decoded art, and any palette
        // swatch taken from it, should match ART.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, ART);
        ByteArrayOutputStream art = new ByteArrayOutputStream();
        ImageIO.write(image, "png", art);
        // Ann has Alpha and Bravo on Aural, both with art, and Charlie on Bleu without art; Dan
        // has only Delta on Dune. So the Aural album screen lists two rows, Ann's artist screen
        // lists three, and Bleu and Dan each hold one song.
        TestMedia.writeSong(new File(dir, "01.wav"), art.toByteArray(), "Alpha", "Ann", "Aural", "1");
        TestMedia.writeSong(new File(dir, "02.wav"), art.toByteArray(), "Bravo", "Ann", "Aural", "2");
        TestMedia.writeSong(new File(dir, "03.wav"), null, "Charlie", "Ann", "Bleu", "1");
        TestMedia.writeSong(new File(dir, "04.wav"), null, "Delta", "Dan", "Dune", "1");
        TestMedia.library(dir);
        // the player plays each song for minutes: Robolectric's clock runs on with each animation
        // frame (the seek bar's runs to its end at once), and a song must not end meanwhile
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        // Sorted by title, so index 0 is Alpha.
        Track alpha = MediaQueries.querySongs(app, "title ASC").get(0);
        aural = alpha.getAlbumId();
        ann = alpha.getArtistId();
        TestMedia.bindPlaybackService();
        controller = TestMedia.connect();
        // screens send commands as soon as they connect
        TestMedia.routeEveryController(controller);
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 20 ms of fake time, such as
        // posted list updates and popup or dialog work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        TestMedia.await(Duration.ofMillis(20), done);
    }

    private void playing(int state, String title) throws InterruptedException {
        // Waits until the state and the title both match. equals is called on the expected title,
        // so a missing title simply means "not yet" and does not throw.
        await(() -> controller.getPlaybackState().getState() == state && controller.getMetadata() != null
                && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        // The service's queue, read as titles in queue order for comparison with expected lists.
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) titles.add(item.getDescription().getTitle().toString());
        return titles;
    }

    /** Routes the screen's connection (the session's metadata reaches it) once it is made. */
    private static void route(Activity activity, String connection) throws InterruptedException {
        // The screens keep their helper under different field names: "mediaHelper", "mediaBrowser"
        // or "connection".
        MediaBrowserHelper helper = ReflectionHelpers.getField(activity, connection);
        // Routing happens only after the helper has a controller, which appears asynchronously
        // after onStart.
        await(() -> !helper.isDisconnected());
        TestMedia.route(helper);
        idle();
    }

    private <T extends Activity> T open(ActivityController<T> screen, String connection) throws InterruptedException {
        // setup() takes the screen through create, start and resume, and starting is what makes
        // its helper connect.
        T activity = screen.setup().get();
        route(activity, connection);
        return activity;
    }

    private AlbumActivity album() throws InterruptedException {
        // ALBUM_POS 3 is expected back as POSITION in the delete result.
        return open(Robolectric.buildActivity(AlbumActivity.class, new Intent(app, AlbumActivity.class)
                .putExtra("ALBUM_NAME", "Aural").putExtra("ALBUM_ID", aural).putExtra("ALBUM_POS", 3)), "mediaHelper");
    }

    private ArtistActivity artist() throws InterruptedException {
        // ARTIST_POS 1 is likewise expected back as POSITION in the artist screen's delete result.
        return open(Robolectric.buildActivity(ArtistActivity.class, new Intent(app, ArtistActivity.class)
                .putExtra("ARTIST_NAME", "Ann").putExtra("ARTIST_ID", ann).putExtra("ARTIST_POS", 1)), "mediaBrowser");
    }

    /** A list of the screen, without item animations (rows() reads its rows). */
    private static RecyclerView list(Activity activity, int id) {
        return list(activity.getWindow().getDecorView(), id);
    }

    private static RecyclerView list(View view, int id) {
        RecyclerView list = view.findViewById(id);
        // With the animator removed, a removed row disappears at once, so rows read right after a
        // change match the adapter.
        list.setItemAnimator(null);
        return list;
    }

    private static List<String> rows(RecyclerView list, int titleId) {
        // Idles first so that pending adapter updates are drawn before the titles are read.
        idle();
        return TestMedia.rows(list, titleId);
    }

    private static void menu(RecyclerView list, int position, int itemId) {
        // Opens the row's overflow popup, checks that the item is shown, then runs it as a menu
        // click and lets the result settle.
        row(list, position).findViewById(R.id.imageButton_overflow_track).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // performIdentifierAction dispatches the item as a click would, without any drawing of the
        // popup.
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the screen's action mode on the rows and clicks its item. */
    private static void actionMode(Activity activity, RecyclerView list, int itemId, String title, int... positions) {
        // A long click starts the action mode with the first row selected, and plain clicks add
        // the rest. For example, positions 1 and 0 give the title "2 item(s) selected".
        row(list, positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) row(list, positions[i]).performClick();
        // The mode is read from the screen's actionMode field, so its title and menu can be
        // checked directly.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        assertEquals(title, mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(itemId, 0);
        mode.finish();
        idle();
        // After finish() the screen must have cleared its field, or a later long click would reuse
        // the finished mode.
        assertEquals(null, ReflectionHelpers.getField(activity, "actionMode"));
    }

    private static String started(Activity activity) {
        // Takes the next started intent from the queue, so each call uses up one start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Menu items every screen has: equalizer, share the app, feedback mail; Theme and Settings are the main screen's. */
    private static void commonMenu(Activity activity) {
        // Theme and Settings exist in the shared menu but are hidden on these screens.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_theme).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_settings).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_item_equalizer);
        assertEquals(EqualizerActivity.class.getName(), started(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share and feedback are started as choosers, so the inner intent under EXTRA_INTENT
        // carries the action.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_item_feedback);
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** The footer shows the playing song, drives play/pause and opens the play screen. */
    private void footer(Activity activity, String title) throws InterruptedException {
        TextView footerTitle = activity.findViewById(R.id.tx_footer_title);
        // Waits until the footer shows the playing title, which arrives through the connection's
        // metadata.
        await(() -> title.equals(footerTitle.getText().toString()));
        activity.findViewById(R.id.btnPlayPause).performClick();
        // The same button toggles: the first click pauses, and the second plays again with the
        // same title.
        playing(PlaybackStateCompat.STATE_PAUSED, title);
        activity.findViewById(R.id.btnPlayPause).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, title);
        activity.findViewById(R.id.footer).performClick();
        assertEquals(PlayScreenActivity.class.getName(), started(activity));
    }

    @Test
    public void albumScreenShowsItsTracksArtAndPaletteShufflesPlaysFromATapWithFooterAndMenu() throws Exception {
        AlbumActivity album = album();
        RecyclerView list = list(album, R.id.my_recycler_view_act);
        // Only Aural's two songs appear, in track order.
        assertEquals(List.of("Alpha", "Bravo"), rows(list, R.id.text_track_title));
        assertEquals("Aural", album.getSupportActionBar().getTitle().toString());

        // the album's art in the collapsing toolbar, and its colours taken by Palette
        ImageView art = album.findViewById(R.id.Sec_album_Image);
        CollapsingToolbarLayout toolbar = album.findViewById(R.id.collapsing_toolbar);
        // The scrim becomes a ColorDrawable only once the palette has been computed, which happens
        // asynchronously, so the test waits for it.
        await(() -> toolbar.getContentScrim() instanceof ColorDrawable);
        assertEquals(0xFF000000 | ART, ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0));
        int scrim = ((ColorDrawable) toolbar.getContentScrim()).getColor();
        // The palette swatch may differ slightly from the painted colour, so each channel may be
        // up to 8 away. The hex string is the failure message.
        assertTrue(Integer.toHexString(scrim), Math.abs(Color.red(scrim) - 0x60) < 9
                && Math.abs(Color.green(scrim) - 0x7D) < 9 && Math.abs(Color.blue(scrim) - 0x8B) < 9);

        album.findViewById(R.id.fab).performClick();
        await(() -> controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Shuffle plays the album in a random order, so the queue is compared after sorting.
        assertEquals(List.of("Alpha", "Bravo"), queue().stream().sorted().toList());

        // A tap on row 1 plays Bravo with the album as queue, in album order.
        row(list, 1).performClick();
        idle();
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
        assertEquals(List.of("Alpha", "Bravo"), queue());
        footer(album, "Bravo");
        commonMenu(album);
    }

    @Test
    public void albumScreenActionModeAndOverflowQueueAndDeleteAfterTheTreeGrantReturnsItsRow() throws Exception {
        AlbumActivity album = album();
        RecyclerView list = list(album, R.id.my_recycler_view_act);
        row(list, 0).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        // Rows 1 and 0 are selected and added in row order, which appends Alpha and Bravo behind
        // the queue [Alpha, Bravo] made by the tap.
        actionMode(album, list, R.id.menu_mode_add_to_queue, "2 item(s) selected", 1, 0);
        assertEquals(List.of("Alpha", "Bravo", "Alpha", "Bravo"), queue());
        // Play next puts Bravo right after the playing item at index 0, which gives [Alpha, Bravo,
        // Bravo, Alpha, Bravo].
        menu(list, 1, R.id.overflow_track_play_next);
        assertEquals(List.of("Alpha", "Bravo", "Bravo", "Alpha", "Bravo"), queue());

        // no tree grant yet: delete asks for one (921) and deletes nothing; once granted it deletes
        menu(list, 1, R.id.overflow_track_delete);
        ShadowActivity.IntentForResult grant = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());
        // 921 is the request code that the screen uses for the tree grant.
        assertEquals(921, grant.requestCode);
        // Without a grant the row stays.
        assertEquals(List.of("Alpha", "Bravo"), rows(list, R.id.text_track_title));
        // Returning the tree URI with RESULT_OK makes the screen persist it, which is checked by
        // the count of one on the next line.
        shadowOf(album).receiveResult(grant.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
        // Bravo's path is read before the delete, so the file's absence can be checked afterwards.
        Track bravo = MediaQueries.querySongsByAlbum(app, aural).get(1);
        menu(list, 1, R.id.overflow_track_delete);
        confirm();
        assertFalse(new File(bravo.getPath()).exists());
        assertEquals(List.of("Alpha"), rows(list, R.id.text_track_title));
        assertEquals(List.of("Alpha"), MediaQueries.querySongsByAlbum(app, aural).stream().map(Track::getTitle).toList());
        // The result reports the deleted track, a list that is not yet empty, and POSITION equal
        // to the ALBUM_POS 3 the screen was started with.
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        Intent result = shadowOf(album).getResultIntent();
        assertEquals("Bravo", ((Track) result.getParcelableExtra(P + "DELETE_TRACK")).getTitle());
        assertFalse(result.getBooleanExtra(P + "IS_LIST_EMPTY", true));
        assertEquals(3, result.getIntExtra(P + "POSITION", -1));
    }

    @Test
    public void artistScreenOpensAlbumsPlaysSelectsEditsAndDeletesItsTracksWithFooterAndMenu() throws Exception {
        ArtistActivity artist = artist();
        RecyclerView albums = list(artist, R.id.my_recycler_view_horizontal);
        RecyclerView tracks = list(artist, R.id.my_recycler_view_vertical);
        // The horizontal list holds Ann's albums; the vertical one holds all three of her songs.
        assertEquals(List.of("Aural", "Bleu"), rows(albums, R.id.text_album));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows(tracks, R.id.text_track_title));
        row(albums, 0).performClick();
        Intent open = shadowOf(artist).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Aural", open.getStringExtra("ALBUM_NAME"));
        // The tapped album's name and id are passed on to AlbumActivity.
        assertEquals(aural, open.getLongExtra("ALBUM_ID", 0));

        // Tapping Charlie at row 2 queues all three of the artist's songs.
        row(tracks, 2).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, "Charlie");
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), queue());
        // Play next on Alpha inserts it after Charlie, the playing last item, which gives [Alpha,
        // Bravo, Charlie, Alpha].
        actionMode(artist, tracks, R.id.menu_mode_play_next, "1 item(s) selected", 0);
        assertEquals(List.of("Alpha", "Bravo", "Charlie", "Alpha"), queue());

        menu(tracks, 0, R.id.overflow_edit_track);
        ShadowActivity.IntentForResult edit = shadowOf(artist).getNextStartedActivityForResult();
        assertEquals(TrackEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("Alpha", ((Track) edit.intent.getParcelableExtra("SONG")).getTitle());
        // Result code 94 with the new tags makes the screen show Alpha II in place of Alpha.
        shadowOf(artist).receiveResult(edit.intent, 94, new Intent().putExtra("TITLE", "Alpha II")
                .putExtra("ALBUM", "Aural").putExtra("ARTIST", "Ann"));
        idle();
        assertEquals(List.of("Alpha II", "Bravo", "Charlie"), rows(tracks, R.id.text_track_title));

        // Granting the tree first lets the delete go straight to the confirm dialog.
        app.getContentResolver().takePersistableUriPermission(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        menu(tracks, 1, R.id.overflow_track_delete);
        confirm();
        assertEquals(List.of("Alpha II", "Charlie"), rows(tracks, R.id.text_track_title));
        assertEquals(2, MediaQueries.querySongsByArtist(app, ann).size());
        Intent result = shadowOf(artist).getResultIntent();
        assertEquals("Bravo", ((Track) result.getParcelableExtra(P + "DELETE_TRACK")).getTitle());
        // POSITION repeats the ARTIST_POS 1 the screen was opened with.
        assertEquals(1, result.getIntExtra(P + "POSITION", -1));
        assertFalse(result.getBooleanExtra(P + "IS_LIST_EMPTY", true));
        // Charlie is still the playing song after Bravo's delete, so the footer shows it.
        footer(artist, "Charlie");
        commonMenu(artist);
    }

    @Test
    public void playScreenShowsTheTrackFollowsAndSeeksAndDrivesTransportShuffleRepeatFavouriteOverBlurredArt() throws Exception {
        AlbumActivity album = album();
        row(list(album, R.id.my_recycler_view_act), 0).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        // The play screen keeps its helper in a field named "connection".
        PlayScreenActivity play = open(Robolectric.buildActivity(PlayScreenActivity.class), "connection");
        TextView title = play.findViewById(R.id.track_title);
        assertEquals("Alpha", title.getText().toString());
        assertEquals("Ann", ((TextView) play.findViewById(R.id.track_artist_name)).getText().toString());
        assertEquals("Aural", play.getSupportActionBar().getTitle().toString());

        // a drag on the seek bar seeks there (the pause reports it), then the bar follows playback
        SeekBar bar = play.findViewById(R.id.playAct_seekBar);
        // The bar's maximum equals the song length in milliseconds.
        assertEquals(TestMedia.SONG_MILLIS, bar.getMax());
        // Down 40 pixels left of 30% of the width, then move and up at 30%, so that the touch is a
        // drag ending at that point.
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, x = bar.getWidth() * 0.3f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, action == MotionEvent.ACTION_DOWN ? x - 40 : x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        int dropped = bar.getProgress();
        // A loose range around the drop point, then the value that the pause must report.
        assertTrue(String.valueOf(dropped), dropped > 500 && dropped < 2000);
        idle();
        play.findViewById(R.id.bt_playing_play).performClick();
        playing(PlaybackStateCompat.STATE_PAUSED, "Alpha");
        // Pausing reports the position, which must lie within 100 ms of where the bar was dropped.
        assertTrue(Math.abs(controller.getPlaybackState().getPosition() - dropped) < 100);
        assertEquals(controller.getPlaybackState().getPosition(), bar.getProgress());
        play.findViewById(R.id.bt_playing_play).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        // After one second of fake time while playing, the bar has moved on by at least 900 ms and
        // the start label shows its formatted value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(bar.getProgress() >= dropped + 900);
        assertEquals(MediaUtils.formatDuration(bar.getProgress()), ((TextView) play.findViewById(R.id.text_play_Start)).getText().toString());

        play.findViewById(R.id.bt_playing_next).performClick();
        idle();
        playing(PlaybackStateCompat.STATE_PLAYING, "Bravo");
        await(() -> "Bravo".equals(title.getText().toString()));
        play.findViewById(R.id.bt_playing_previous).performClick();
        idle();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");

        ImageButton shuffle = play.findViewById(R.id.bt_playing_shuffle);
        shuffle.performClick();
        idle();
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        // Shuffle on tints the button cyan; off tints it white.
        assertEquals(new PorterDuffColorFilter(Color.CYAN, PorterDuff.Mode.SRC_ATOP), shuffle.getColorFilter());
        shuffle.performClick();
        idle();
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_NONE, controller.getShuffleMode());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), shuffle.getColorFilter());

        ImageButton repeat = play.findViewById(R.id.bt_playing_repeat);
        // Each row gives the repeat mode after one click, the icon resource and the tint. Three
        // clicks go through ALL, ONE and NONE.
        int[][] cycle = {{PlaybackStateCompat.REPEAT_MODE_ALL, R.drawable.ic_repeat_white, Color.CYAN},
                {PlaybackStateCompat.REPEAT_MODE_ONE, R.drawable.ic_repeat_one_white, Color.CYAN},
                {PlaybackStateCompat.REPEAT_MODE_NONE, R.drawable.ic_repeat_white, Color.WHITE}};
        for (int[] step : cycle) {
            repeat.performClick();
            idle();
            assertEquals(step[0], controller.getRepeatMode());
            assertEquals(step[1], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(new PorterDuffColorFilter(step[2], PorterDuff.Mode.SRC_ATOP), repeat.getColorFilter());
        }

        ImageButton favorite = play.findViewById(R.id.im_favorite);
        long favorites = MediaUtils.getFavoritesPlaylistId(app);
        // The first click adds Alpha to the favourites playlist and shows the filled heart; the
        // second removes it and shows the outline.
        for (boolean added : new boolean[]{true, false}) {
            favorite.performClick();
            idle();
            assertEquals(added, MediaUtils.isInPlaylist(app, favorites, "Alpha"));
            assertEquals(added ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp,
                    shadowOf(favorite.getDrawable()).getCreatedFromResId());
        }
        // the album art, blurred, behind the screen
        await(() -> play.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void playScreenMenuOpensInfoAlbumArtistEditorsEqualizerQueueAndSendsTheEditsToTheService() throws Exception {
        AlbumActivity album = album();
        row(list(album, R.id.my_recycler_view_act), 0).performClick();
        playing(PlaybackStateCompat.STATE_PLAYING, "Alpha");
        Track alpha = MediaQueries.querySongsByAlbum(app, aural).get(0);
        ActivityController<PlayScreenActivity> screen = Robolectric.buildActivity(PlayScreenActivity.class);
        PlayScreenActivity play = open(screen, "connection");
        ShadowActivity shadow = shadowOf(play);

        // song info: the tags the device's MediaMetadataRetriever reads from the file
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(alpha.getPath()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(alpha.getPath()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        shadow.clickMenuItem(R.id.play_screen_option_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog shows the title and artist, the year from the retriever, and the duration and
        // size formatted by MediaUtils.
        assertEquals("Alpha", ((TextView) info.findViewById(R.id.info_dialog_trackname)).getText().toString());
        assertEquals("Ann", ((TextView) info.findViewById(R.id.info_dialog_artist_name)).getText().toString());
        assertEquals("2001", ((TextView) info.findViewById(R.id.info_dialog_year)).getText().toString());
        assertEquals(MediaUtils.formatDuration(alpha.getDuration()), ((TextView) info.findViewById(R.id.info_dialog_duration)).getText().toString());
        assertEquals(MediaUtils.formatFileSize(new File(alpha.getPath()).length()), ((TextView) info.findViewById(R.id.info_dialog_size)).getText().toString());
        info.findViewById(R.id.song_info_button_ok).performClick();
        assertFalse(info.isShowing());

        shadow.clickMenuItem(R.id.play_screen_option_go_to_album);
        Intent goAlbum = shadow.getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), goAlbum.getComponent().getClassName());
        assertEquals(aural, goAlbum.getLongExtra("ALBUM_ID", 0));
        // An album screen opened from the play screen hides its footer.
        AlbumActivity fromPlay = Robolectric.buildActivity(AlbumActivity.class, goAlbum).setup().get();
        assertEquals(View.GONE, fromPlay.findViewById(R.id.footer).getVisibility());
        shadow.clickMenuItem(R.id.play_screen_option_go_to_artist);
        Intent goArtist = shadow.getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), goArtist.getComponent().getClassName());
        assertEquals(ann, goArtist.getLongExtra("ARTIST_ID", 0));
        assertEquals("Ann", goArtist.getStringExtra("ARTIST_NAME"));
        shadow.clickMenuItem(R.id.play_screen_option_share);
        assertEquals(Intent.ACTION_SEND, ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadow.clickMenuItem(R.id.play_screen_option_equalizer);
        assertEquals(EqualizerActivity.class.getName(), started(play));
        shadow.clickMenuItem(R.id.play_screen_option_queue);
        assertEquals(QueueActivity.class.getName(), started(play));
        shadow.clickMenuItem(R.id.overflow_track_set_ringtone);
        // The ringtone becomes Alpha's media-store URI, built from its id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alpha.getId()),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // edit track info: the editor saved the tags, its result 94 has the service replace the queue's item
        shadow.clickMenuItem(R.id.play_screen_option_edit_track_info);
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(TrackEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The tags are saved directly, as the editor would before it answers with 94.
        MediaUtils.updateSongInfo(app, alpha, "Alpha II", "Aural", "Ann");
        // The screen is stopped so the result arrives across a restart, as on a real return. After
        // the restart it must be routed again, since stopping dropped its connection.
        screen.pause().stop();
        shadow.receiveResult(edit.intent, 94, new Intent().putExtra("TITLE", "Alpha II"));
        screen.start().resume();
        route(play, "connection");
        // The service's queue now holds the renamed first item, and the title on screen follows.
        assertEquals(List.of("Alpha II", "Bravo"), queue());
        TextView title = play.findViewById(R.id.track_title);
        await(() -> "Alpha II".equals(title.getText().toString()));

        // edit album info: the editor gets the album id as a long; its result 93 reaches the service
        shadow.clickMenuItem(R.id.play_screen_option_edit_album_info);
        ShadowActivity.IntentForResult albumEdit = shadow.getNextStartedActivityForResult();
        assertEquals(AlbumEditActivity.class.getName(), albumEdit.intent.getComponent().getClassName());
        assertEquals(93, albumEdit.requestCode);
        // The album id travels as a long extra under "album_id".
        assertEquals(aural, albumEdit.intent.getLongExtra("album_id", 0));
        assertEquals("Aural", albumEdit.intent.getStringExtra("album_name"));
        screen.pause().stop();
        // Result 93 with the new album name reaches the service, and the toolbar title follows it.
        shadow.receiveResult(albumEdit.intent, 93, new Intent().putExtra("_album_name", "Aural Revisited"));
        screen.start().resume();
        route(play, "connection");
        await(() -> "Aural Revisited".equals(play.getSupportActionBar().getTitle().toString()));
    }

    /** A tap on the tab's row opens the screen; its delete of the last track drops the row. */
    private void openAndEmpty(MainActivity main, int tab, int titleId, String title, String pos) throws Exception {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
        // The helper selects the tab, taps the row and checks the position extra. It then builds
        // the screen from the started intent, deletes its first track and passes the screen's
        // result back to main, whose row must disappear. It is used on Bleu and on Dan, each with
        // one song, so the delete empties the screen.
        idle();
        // MainActivity keeps its tab fragments in the "tabs" field; each tab's list has the same
        // id.
        RecyclerView list = list(((Fragment[]) ReflectionHelpers.getField(main, "tabs"))[tab].getView(), R.id.my_recycler_view);
        List<String> rows = rows(list, titleId);
        int position = rows.indexOf(title);
        row(list, position).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(position, open.intent.getIntExtra(pos, -1));
        // Tab 1 opens the album screen, whose helper field is "mediaHelper"; the artist tab's
        // screen uses "mediaBrowser". The list ids differ in the same way.
        Activity screen = open(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                open.intent.getComponent().getClassName()), open.intent), tab == 1 ? "mediaHelper" : "mediaBrowser");
        menu(list(screen, tab == 1 ? R.id.my_recycler_view_act : R.id.my_recycler_view_vertical), 0, R.id.overflow_track_delete);
        confirm();
        // The child's result code and intent are handed to main as a real return would deliver
        // them.
        shadowOf(main).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        rows.remove(title);
        assertEquals(rows, rows(list, titleId));
    }

    @Test
    public void mainScreenFooterOpensThePlayScreenAndItsAlbumOrArtistRowLeavesWhenItsScreenDeletedAllItsTracks() throws Exception {
        // lifecycle keeps its view model factory, with an earlier test's application, in a static
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // The read permission lets main list the library, and the persisted tree grant lets the
        // deletes skip the grant request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getContentResolver().takePersistableUriPermission(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The footer opens the play screen before any tab is used.
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class), "mediaHelper");
        main.findViewById(R.id.footer).performClick();
        assertEquals(PlayScreenActivity.class.getName(), started(main));
        openAndEmpty(main, 1, R.id.text_album, "Bleu", "ALBUM_POS");
        // Artist rows carry the artist's name under R.id.text_track_title.
        openAndEmpty(main, 2, R.id.text_track_title, "Dan", "ARTIST_POS");
        // the song tabs follow the deletes the screens reported
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        idle();
        // Deleting Charlie and Delta leaves Alpha and Bravo on the songs tab.
        assertEquals(List.of("Alpha", "Bravo"), rows(list(((Fragment[]) ReflectionHelpers.getField(main, "tabs"))[0].getView(),
                R.id.my_recycler_view), R.id.text_track_title));
    }

    @Test
    public void theBannerIsHiddenWhenStatusIsSet() throws Exception {
        // The banner is shown by default. With STATUS set to true, every screen opened afterwards
        // hides it.
        assertEquals(View.VISIBLE, album().findViewById(R.id.adView).getVisibility());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("STATUS", true).commit();
        assertEquals(View.GONE, album().findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, artist().findViewById(R.id.adView).getVisibility());
    }
}
