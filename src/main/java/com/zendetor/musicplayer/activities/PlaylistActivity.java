/*
 * Shows one playlist's tracks, read from the media store by playlist id, and turns taps and menu
 * picks into commands for PlaybackService through a MediaBrowserHelper. onCreate builds the list,
 * its ItemTouchHelper and the add button. onStart and onStop tie the service connection to the
 * time the screen is visible, so plays and queue actions are skipped while no controller exists.
 * The adapter calls back through PlaylistTrackListener and DragStartListener: startDrag hands a
 * row's holder to the touch helper, while onTrackClick and onTrackMenuItem build the extras
 * bundles sent as custom actions. Coming back from SelectTrackActivity with RESULT_OK queries the
 * playlist again and redraws it.
 */
package com.zendetor.musicplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.adapter.PlaylistTrackAdapter;
import com.zendetor.musicplayer.itemtouch.DragStartListener;
import com.zendetor.musicplayer.itemtouch.ItemMoveCallback;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.util.ArrayList;

/**
 * The tracks of one playlist, started by PlaylistAdapter for result 9265 with PLAYLIST_NAME,
 * PLAYLIST_ID and LIST_INDEX. Tracks are played, reordered by their handle, removed by a swipe or
 * the popup, and added through SelectTrackActivity.
 */
public class PlaylistActivity extends AppCompatActivity implements PlaylistTrackAdapter.PlaylistTrackListener, DragStartListener {

    /**
     * Request code for SelectTrackActivity; onActivityResult reloads the rows only for this code
     * together with RESULT_OK.
     */
    private static final int REQUEST_ADD_TRACKS = 1;

    private PlaylistTrackAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private MediaBrowserHelper mediaHelper;
    private String playlistName;
    /**
     * Read from the intent with a default of 0 when the extra is missing. It is used for the store
     * query, the SelectTrackActivity extra and the queue name built in onTrackClick.
     */
    private long playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is set before setContentView so that the layout inflates with it. The
        // preference counts as true when it was never written, which picks AppTheme.
        if (prefs.getBoolean("theme_main_dark_white", true))
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.playlist_screen);

        playlistName = getIntent().getStringExtra("PLAYLIST_NAME");
        playlistId = getIntent().getLongExtra("PLAYLIST_ID", 0);

        Toolbar toolbar = findViewById(R.id.playlist_toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setTitle(playlistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recycler_playlist_tracks);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The rows are the store's songs for playlistId at this moment. After that the store is
        // queried again only when SelectTrackActivity returns RESULT_OK.
        adapter = new PlaylistTrackAdapter(this, this, MediaQueries.querySongsInPlaylist(this, playlistId), playlistId);
        recyclerView.setAdapter(adapter);
        // Drags start from the row's handle only; a swipe removes the row.
        itemTouchHelper = new ItemTouchHelper(new ItemMoveCallback(adapter, false));
        // Attaching the helper lets it watch touches on the list; startDrag below reuses this same
        // instance.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        findViewById(R.id.btn_add_tracks).setOnClickListener(v -> {
            Intent intent = new Intent(PlaylistActivity.this, SelectTrackActivity.class);
            intent.putExtra("PLAYLIST_ID", playlistId);
            // The playlist id is passed so that the picker adds its tracks to this playlist; the
            // reload waits for the result.
            startActivityForResult(intent, REQUEST_ADD_TRACKS);
        });

        // Delivered to the caller's request 9265 whenever this screen is left, so that it reloads
        // its playlist list.
        setResult(RESULT_OK);

        // MediaBrowserHelper is abstract, so an empty anonymous subclass is made. Nothing is
        // overridden, so this screen only uses isDisconnected and getTransportControls.
        mediaHelper = new MediaBrowserHelper(this, PlaybackService.class, null) {
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh browser connects each time the screen becomes visible; the controller appears
        // asynchronously, and until then isDisconnected is true.
        mediaHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and a cancelled picker, leave the rows as they are.
        if (requestCode == REQUEST_ADD_TRACKS && resultCode == RESULT_OK) {
            // setTracks sends no change notification, so the list is redrawn here.
            adapter.setTracks(MediaQueries.querySongsInPlaylist(this, playlistId)).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the back path, so the RESULT_OK set in onCreate still
            // reaches the caller.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onTrackClick(ArrayList<Track> playlist, int position, int requestCode) {
        // getTransportControls throws IllegalStateException while no controller exists, so a tap
        // made before the connection finishes is ignored rather than crashing.
        if (mediaHelper.isDisconnected()) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt("com.zendetor.musicplayer.POSITION", position);
        // The playlist's own queue name: its name and id, e.g. "Road42".
        extras.putString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME", playlistName + playlistId);
        extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", playlist);
        // The position, queue name and full track list are sent first, so the service has the new
        // queue in hand when play() is requested on the next line.
        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ALL_TRACKS", extras);
        mediaHelper.getTransportControls().play();
    }

    @Override
    public void onTrackMenuItem(Track track, MenuItem menuItem, View view, long playlistId, int position, int requestCode) {
        // The service actions read a list under TRACK_QUEUE_NAME, so the single track is wrapped
        // in a one-item list.
        ArrayList<Track> trackQueue = new ArrayList<>();
        trackQueue.add(track);
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME", trackQueue);
        switch (menuItem.getItemId()) {
            case R.id.overflow_playlist_play_next:
                // Each service case checks the connection on its own, because the remove case
                // needs no service and must work without one.
                if (!mediaHelper.isDisconnected()) {
                    mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_PLAY_NEXT", extras);
                }
                break;
            case R.id.overflow_playlist_add_to_queue:
                if (!mediaHelper.isDisconnected()) {
                    mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE", extras);
                }
                break;
            case R.id.overflow_playlist_remove_from_playlist:
                // The same path as a swipe: the media store first, then the row.
                adapter.onItemDismissed(position);
                break;
            default:
                break;
        }
    }

    /**
     * A track was removed. The result set in onCreate already has the caller reload its list.
     */
    @Override
    public void onTrackListChanged() {
    }
}
