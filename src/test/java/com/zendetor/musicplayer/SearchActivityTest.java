/*
 * Checks the search screen against a three-song library. Typing into the toolbar's SearchView
 * filters the list, tapping a row plays the shown list, and each row's overflow menu queues, adds
 * to playlists, shares, sets the ringtone and opens the tag editor. start binds PlaybackService
 * before the activity is built and routes the activity's browser controller afterwards, so the
 * screen's transport calls and queue reads reach the service. session is the service's own session
 * controller and is read directly to check the queue and metadata that the screen's actions
 * produce.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.activities.SearchActivity;
import com.zendetor.musicplayer.activities.TrackEditActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Gives each test a fresh folder for the generated WAVs, deleted after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private SearchActivity activity;
    private MediaControllerCompat session;

    @Before
    public void start() throws Exception {
        TestMedia.library(folder.getRoot(),
                new String[]{"Blue in Green", "Miles", "Kind of Blue"},
                new String[]{"Naima", "Coltrane", "Giant Steps"},
                new String[]{"So What", "Miles", "Kind of Blue"});
        // Bound before the activity is built, so its browser's connect finds the service's binder.
        PlaybackService service = TestMedia.bindPlaybackService().get();
        session = ((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).getController();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        // Routing needs the browser's controller, which exists only after idle() has run the
        // connection.
        TestMedia.route((MediaBrowserHelper) ReflectionHelpers.getField(activity, "browser"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.my_recycler_view_playlist);
    }

    /** Types the query into the menu's SearchView and returns the titles the list then shows. */
    private List<String> search(String query) {
        Toolbar toolbar = activity.findViewById(R.id.queue_toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search_menu).getActionView();
        // Submit is false: the list is expected to filter on the text change alone.
        searchView.setQuery(query, false);
        return shown();
    }

    private List<String> shown() {
        idle();
        RecyclerView list = list();
        // The list is measured and laid out at a fixed 480x800, so its children are the rows it
        // actually shows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Reads attached children only, in display order.
        return TestMedia.rows(list, R.id.text_track_title);
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        // getQueue answers only because TestMedia routes the session's own controller; Robolectric
        // alone gives null here.
        for (MediaSessionCompat.QueueItem item : session.getQueue()) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    /** Opens the overflow of the shown row with that title and picks the menu item. */
    private void overflow(String title, int itemId) {
        // Searching by the title first keeps the target row on screen, and its index among the
        // shown titles is its child index.
        int row = search(title).indexOf(title);
        list().getChildAt(row).findViewById(R.id.imageButton_overflow_track).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Every overflow opened from search is checked to hide delete and show edit.
        assertFalse(popup.getMenu().findItem(R.id.overflow_track_delete).isVisible());
        assertTrue(popup.getMenu().findItem(R.id.overflow_edit_track).isVisible());
        // Dispatches the item as the user's pick would; idle then lets the resulting session
        // commands reach the service.
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void searchFiltersByTitleArtistOrAlbumAndATapPlaysTheShownList() throws Exception {
        // Matching ignores case and looks for the query anywhere in title, artist or album: "naI"
        // finds a title, an artist name and an album fragment filter too, and an unknown query
        // empties the list.
        assertEquals(List.of("Naima"), search("naI"));
        assertEquals(List.of("Naima"), search("coltrane"));
        assertEquals(List.of("Blue in Green", "So What"), search("kind of"));
        assertEquals(List.of(), search("no such song"));
        // Both songs by that artist are shown, in their library order.
        assertEquals(List.of("Blue in Green", "So What"), search("miles"));

        // Child 1 is the second shown song. The queue becomes exactly the filtered list, not the
        // whole library.
        list().getChildAt(1).performClick();
        idle();
        assertEquals(List.of("Blue in Green", "So What"), queueTitles());
        // The metadata comes once Glide has loaded the art.
        TestMedia.await(Duration.ZERO, () -> session.getMetadata() != null
                && "So What".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    @Test
    public void overflowQueuesAddsToPlaylistsSharesSetsTheRingtoneAndEdits() {
        // The service starts on the whole library, its first song current.
        List<String> queue = new ArrayList<>(queueTitles());
        // Add to queue appends to the end of the queue the service started with.
        overflow("Naima", R.id.overflow_track_add_to_queue);
        queue.add("Naima");
        assertEquals(queue, queueTitles());
        overflow("So What", R.id.overflow_track_play_next);
        // Play next inserts right after the current song, which is at index 0, so the song lands
        // at index 1.
        queue.add(1, "So What");
        assertEquals(queue, queueTitles());

        // createPlaylist returns the new playlist's id, used below to read its songs back.
        long mix = MediaUtils.createPlaylist(context, "Mix");
        overflow("Naima", R.id.overflow_track_add_to_playlist);
        PopupMenu playlists = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = playlists.getMenu();
        // Item 0 is the create entry and existing playlists follow. performIdentifierAction(1)
        // picking the playlist shows that item ids equal positions here.
        assertEquals(context.getString(R.string.create_new_playlist), menu.getItem(0).getTitle().toString());
        assertEquals("Mix", menu.getItem(1).getTitle().toString());
        menu.performIdentifierAction(1, 0);
        assertEquals("Naima", MediaQueries.querySongsInPlaylist(context, mix).get(0).getTitle());
        // The create entry opens a naming dialog instead of adding the song directly.
        menu.performIdentifierAction(0, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        overflow("Naima", R.id.overflow_track_share_song);
        // The started activity wraps the share intent in EXTRA_INTENT; its stream is the song's
        // content URI built from its store id.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Track naima = MediaQueries.querySongs(context, null).stream()
                .filter(t -> t.getTitle().equals("Naima")).findFirst().get();
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, naima.getId()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        overflow("Naima", R.id.overflow_track_set_ringtone);
        // Set ringtone stores that same content URI as the default ringtone.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, naima.getId()),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        overflow("Naima", R.id.overflow_edit_track);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Naima", ((Track) edit.getParcelableExtra("SONG")).getTitle());
        // 94 is the result code TrackEditActivity returns after saving, as TagEditorTest checks.
        // The extras carry the new tags, and both the shown row and a search by the new artist
        // must reflect them.
        shadowOf(activity).receiveResult(edit, 94, new Intent()
                .putExtra("TITLE", "Naima (live)").putExtra("ALBUM", "Live").putExtra("ARTIST", "John Coltrane"));
        assertEquals(List.of("Naima (live)"), shown());
        assertEquals(List.of("Naima (live)"), search("john"));
    }
}
