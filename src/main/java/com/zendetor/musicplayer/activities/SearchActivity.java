/*
 * Shows every song on the device in a list, filters it as the user types into the toolbar search
 * view, and sends play and queue requests to the playback service. onCreate loads the full track
 * list once into tracks and gives it to a SyncedTrackAdapter. onQueryTextChange filters that
 * unchanged list and swaps the adapter's contents, so clearing the query brings every song back. A
 * MediaBrowserHelper subclass connects in onStart and disconnects in onStop, and each request sent
 * to the service first checks isDisconnected, so requests made while unconnected are dropped. An
 * item click opens an overflow popup whose choices queue, share, set a ringtone, add to a playlist
 * or launch TrackEditActivity, and the result of that activity (request 94) rewrites the adapter's
 * selected track.
 */
package com.zendetor.musicplayer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.SongListener;
import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.adapter.SyncedTrackAdapter;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SongListener {

    private static final String TAG = SearchActivity.class.getSimpleName();
    private MediaControllerCompat controller;
    private MediaBrowserHelper browser;
    private boolean isPlaying;

    RecyclerView recyclerView;
    public SyncedTrackAdapter adapter;
    /**
     * Full, unfiltered song list loaded in onCreate. Every filter pass starts from this list and
     * not from the adapter's current contents, so shortening the query widens the results again.
     */
    public ArrayList<Track> tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set theme
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isDarkTheme = settings.getBoolean("theme_main_dark_white", true);


        // setTheme runs before setContentView so the chosen style applies to the inflated layout;
        // when the preference is unset it defaults to the dark theme.
        if (isDarkTheme)
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeLight);

        setContentView(R.layout.queue_screen);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.queue_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("NOW PLAYING");

        // get the reference of recyclerView
        recyclerView = findViewById(R.id.my_recycler_view_playlist);
        // set a linearlayout manager with default vertical orientation
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // create the adapter with all songs on the device
        tracks = MediaQueries.querySongs(getApplicationContext(), null);
        adapter = new SyncedTrackAdapter(this

                , tracks);
        recyclerView.setAdapter(adapter);

        // Only the helper object is built here with null root hints; the connection itself is
        // opened in onStart.
        browser = new PlayerConnection(this, null);
        browser.registerCallback(new MediaControllerCallback());
    }

    /**
     * Invoked when the Activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting in onStart and releasing in onStop ties the service connection to visibility,
        // so transport requests made while hidden hit the isDisconnected checks.
        browser.onStart();
    }

    /**
     * Invoked when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        browser.onStop();
    }


    /**
     * Binds the helper to PlaybackService; it keeps the controller it is handed and passes child
     * loads straight to the base class.
     */
    private class PlayerConnection extends MediaBrowserHelper {

        private PlayerConnection(Context context, Bundle rootHints) {
            super(context, PlaybackService.class, rootHints);
        }

        @Override
        protected void onConnected(MediaControllerCompat mediaController) {
            // This is the controller handed over when the connection succeeds. Actions in this
            // activity go through browser.getTransportControls() instead.
            controller = mediaController;
        }

        @Override
        protected void onChildrenLoaded (String parentId,
                                         List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);

        }

    }

    /**
     * Receives playback state and metadata changes from the media controller.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The playback state changed. Save a flag indicating if music is playing.
            isPlaying = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null) {
                return;
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }

    }


    /**
     * Asks the service to play the given list from position by packing both under the POSITION and
     * TRACK_QUEUE_NAME keys of the ACTION_ALL_FILE_SONG custom action. With no connection the
     * request is dropped silently.
     */
    @Override
    public void onSongsChanged(ArrayList<Track> trackList,int position) {
        if (browser.isDisconnected()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("com.zendetor.musicplayer.POSITION",position);
        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", trackList);
        browser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_FILE_SONG", bundle);
    }

    @Override
    public void onSongMenuAction(Track track, int position) {

    }

    /**
     * playNext and addToQueue build the same TRACK_QUEUE_NAME bundle and differ only in the custom
     * action name. The bundle is built before the connection check, so a call made while
     * disconnected just discards it.
     */
    private void playNext(ArrayList<Track> tracklist) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracklist);
        if (!browser.isDisconnected()) {
            browser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", bundle);
        }
    }

    private void addToQueue(ArrayList<Track> tracklist) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", tracklist);
        if (!browser.isDisconnected()) {
            browser.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", bundle);
        }
    }

    /**
     * Anchors the per-track overflow menu to the clicked row, hides delete and shows edit, and
     * routes the chosen item to onTrackMenuItem with the same track and anchor view.
     */
    @Override
    public void onSongItemClick(View view, Track track, int position) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_for_tracks, popup.getMenu());
        popup.getMenu().findItem(R.id.overflow_track_delete).setVisible(false);
        popup.getMenu().findItem(R.id.overflow_edit_track).setVisible(true);
        popup.setOnMenuItemClickListener(menuItem -> onTrackMenuItem(track, view, menuItem));
        popup.show();
    }

    /**
     * Wraps the single track in a one-element list because the queue actions take lists. Always
     * returns true, so every item, including ids no case matches, counts as handled.
     */
    private boolean onTrackMenuItem(Track track, View view, MenuItem menuItem) {
        ArrayList<Track> oneTrackList = new ArrayList<>();
        oneTrackList.add(track);

        switch (menuItem.getItemId()) {

            // The ringtone is set only when checkWriteSettingsPermission returns true; otherwise
            // this choice does nothing here.
            case R.id.overflow_track_set_ringtone:
                if (MediaUtils.checkWriteSettingsPermission(this))
                    MediaUtils.setRingtone(getApplicationContext(), track);
                break;

            case R.id.overflow_track_play_next:
                playNext(oneTrackList);
                break;

            case R.id.overflow_track_add_to_queue:
                addToQueue(oneTrackList);
                break;

            case R.id.overflow_track_add_to_playlist:
                // Builds a second popup that lists the playlists and uses each list index as the
                // menu item id, so the id chosen later maps straight back into listOfPlaylists;
                // for example, the third playlist gets id 2.
                PopupMenu playlistPopup = new PopupMenu(getApplicationContext(), view);
                ArrayList<Playlist> listOfPlaylists = MediaUtils.getPlaylists(getApplicationContext());
                for (int i = 0; i < listOfPlaylists.size(); i++) {
                    playlistPopup.getMenu().add(0, i, 0, listOfPlaylists.get(i).getName());
                }

                playlistPopup.setOnMenuItemClickListener(menuItem2 ->
                        onPlaylistMenuItem(track, listOfPlaylists, menuItem2));
                playlistPopup.show();

                break;

            case R.id.overflow_track_share_song:
                MediaUtils.shareSoundFile(this, track.getPath());
                break;

            case R.id.overflow_edit_track:
                // The track goes out under "SONG" with request code 94, which onActivityResult
                // matches when the editor returns.
                Intent i = new Intent(this, TrackEditActivity.class);
                i.putExtra("SONG", track);
                startActivityForResult(i, 94);
                break;

        }


        return true;
    }

    /**
     * Item id 0 opens the dialog that creates a new playlist holding the track. Any other id is
     * used as an index into allPlaylists to find the id of the playlist the track is added to.
     */
    private boolean onPlaylistMenuItem(Track track, ArrayList<Playlist> allPlaylists, MenuItem menuItem) {
        if (menuItem.getItemId() == 0) {
            MediaUtils.showCreatePlaylistWithSongDialog(this, track);
        } else {
            MediaUtils.addTrackToPlaylist(allPlaylists.get(menuItem.getItemId()).getId(), track, getApplicationContext());
        }

        return true;
    }

    /**
     * Only request 94 with returned data is handled, and resultCode is not checked. A discard in
     * TrackEditActivity finishes without an intent, so data is null and nothing changes. The new
     * TITLE, ALBUM and ARTIST are applied to the track at the adapter's selected position, not to
     * the object that was sent out.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 94 && data != null) {
            Track track = adapter.getTracks().get(adapter.getSelectedPosition());

            track.setTitle(data.getStringExtra("TITLE"));
            track.setAlbum(data.getStringExtra("ALBUM"));
            track.setArtist(data.getStringExtra("ARTIST"));

            adapter.replaceSelectedTrack(track);
        }

    }


    // SearchView
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setIconified(false) makes the search field open already expanded. Registering this
        // activity as the listener routes both text callbacks below here.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_menu));
        searchView.setIconified(false);
        searchView.setQueryHint("Music from device");
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to the SearchView's default handling; filtering has
        // already happened on each text change.
        return false;
    }

    /**
     * Runs on every text change. It refilters the full list, replaces the adapter's data and
     * scrolls back to the top so the first match is visible.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        ArrayList<Track> filteredTracks = filterTracks(tracks, query);
        adapter.updateTracks(filteredTracks);
        recyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Keeps the tracks whose title, artist or album contains the query, ignoring case. A missing
     * artist or album becomes a placeholder string and is not skipped, but the title has no null
     * check, so every track must carry a title.
     */
    private ArrayList<Track> filterTracks(ArrayList<Track> tracksToFilter, String query) {
        final String lowerCaseQuery = query.toLowerCase();
        final ArrayList<Track> filteredModelList = new ArrayList<>();

        for (Track track : tracksToFilter) {
            final String text_title = track.getTitle().toLowerCase();
            String text_artist = "";
            if (track.getArtist() != null) {
                text_artist = track.getArtist().toLowerCase();
            }
            String text_album = " ";
            if (track.getAlbum() != null) {
                text_album = track.getAlbum().toLowerCase();
            }
            if (text_title.contains(lowerCaseQuery) || text_artist.contains(lowerCaseQuery) || text_album.contains(lowerCaseQuery)) {
                filteredModelList.add(track);
            }
        }
        return filteredModelList;
    }
}
