/*
 * Shows PlaybackService's queue and edits it. Once the helper connects, onConnected stores the
 * controller, sends any pending replaced track and then requests the queue. The reply arrives in
 * QueueResultReceiver on the main thread, which makes the adapter the first time and refreshes it
 * afterwards. Drags, taps and swipes come back through QueueListener and become custom actions
 * that carry queue positions. Editing a track goes through TrackEditActivity with request 94. The
 * re-read track waits in replacedTrack until a controller exists, so it is sent either at once or
 * on the next connection.
 */
package com.zendetor.musicplayer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendetor.musicplayer.CustomClass.Playlist;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.adapter.QueueAdapter;
import com.zendetor.musicplayer.itemtouch.DragStartListener;
import com.zendetor.musicplayer.itemtouch.ItemMoveCallback;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The service's queue, started by the play screen. Items are played, reordered, removed and
 * edited through the service's queue commands and actions.
 */
public class QueueActivity extends AppCompatActivity implements QueueAdapter.QueueListener, DragStartListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private QueueAdapter adapter;
    /**
     * Made once, in the first queue reply; startDrag relies on it, and drags can only begin after
     * that reply has created it.
     */
    private ItemTouchHelper itemTouchHelper;
    private MediaBrowserHelper mediaHelper;
    /**
     * Set in onConnected and cleared in onStop. While it is non-null, requestQueue and the edit
     * result may talk to the service.
     */
    private MediaControllerCompat mediaController;
    private Track editedTrack;
    /**
     * editedTrack and editedPosition are recorded when the editor is started, because the editor's
     * result does not carry them; onActivityResult and sendReplacedTrack read them.
     */
    private int editedPosition;
    // The edited track as stored after TrackEditActivity, sent to the service once connected.
    private Track replacedTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("theme_main_dark_white", true))
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.AppThemeLight);
        setContentView(R.layout.queue_screen);

        Toolbar toolbar = findViewById(R.id.queue_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.queue_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.my_recycler_view_playlist);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mediaHelper = new MediaBrowserHelper(this, PlaybackService.class, null) {
            @Override
            protected void onConnected(MediaControllerCompat mediaController) {
                // Kept here as well as in the helper, because requestQueue needs sendCommand,
                // which TransportControls does not offer.
                QueueActivity.this.mediaController = mediaController;
                if (replacedTrack != null) {
                    // The pending edit is sent before the queue is requested, so the request
                    // follows the replacement.
                    sendReplacedTrack();
                }
                requestQueue();
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaHelper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mediaHelper.onStop();
        // Cleared along with the helper's controller. A return from the editor then finds it null
        // until the new connection is made, and keeps the edit pending for onConnected.
        mediaController = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestQueue() {
        // Needs a non-null mediaController; it is only called from onConnected and after the null
        // check in onActivityResult. The Handler on the main looper makes the reply run on the UI
        // thread, where it may touch views.
        mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_GET_QUEUE_DATA", new Bundle(),
                new QueueResultReceiver(this, new Handler(Looper.getMainLooper())));
    }

    /**
     * The service's reply (123) carries the queue and the playing index. The first reply makes the
     * adapter and its touch helper, later ones refresh its tracks.
     */
    private static class QueueResultReceiver extends ResultReceiver {
        /**
         * Held weakly so that a reply still pending does not keep a closed screen in memory; a
         * cleared reference ends the reply early.
         */
        private final WeakReference<QueueActivity> activityRef;

        QueueResultReceiver(QueueActivity activity, Handler handler) {
            super(handler);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            QueueActivity activity = activityRef.get();
            // Replies that arrive after the screen is gone, or that carry any code other than 123,
            // are dropped.
            if (activity == null || resultCode != 123) {
                return;
            }
            // The bundle needs the app's class loader before it can unparcel the Track items in
            // QUEUE_DATA.
            resultData.setClassLoader(Track.class.getClassLoader());
            // Defaults to 0 when the reply has no index, which highlights and scrolls to the first
            // row.
            int queueIndex = resultData.getInt("com.zendetor.musicplayer.QUEUE_INDEX", 0);
            ArrayList<Track> queueData = resultData.getParcelableArrayList("com.zendetor.musicplayer.QUEUE_DATA");
            if (activity.adapter == null) {
                activity.adapter = new QueueAdapter(queueData, activity);
                activity.recyclerView.setAdapter(activity.adapter);
                // The touch helper is made only here, together with the first adapter, so later
                // replies reuse both.
                activity.itemTouchHelper = new ItemTouchHelper(new ItemMoveCallback(activity.adapter, true));
                activity.itemTouchHelper.attachToRecyclerView(activity.recyclerView);
            } else {
                // The adapter gets its own copy of the list, then redraws everything because
                // setTracks itself sends no change notification.
                activity.adapter.setTracks(new ArrayList<>(queueData)).notifyDataSetChanged();
            }
            activity.adapter.setSelectedPosition(queueIndex);
            // The playing item becomes the top row; for example, index 5 is scrolled to offset 0
            // and is also the highlighted row.
            activity.layoutManager.scrollToPositionWithOffset(queueIndex, 0);
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * True once the screen holds the service's queue.
     */
    @Override
    public boolean isEditing() {
        return adapter != null;
    }

    @Override
    public void moveQueueItem(int newPos, int oldPos, boolean callPlay) {
        if (!mediaHelper.isDisconnected()) {
            Bundle extras = new Bundle();
            // The adapter supplies both ends of the move, and the service receives them as
            // POSITION_TO and POSITION_FROM. Nothing is sent while disconnected.
            extras.putInt("com.zendetor.musicplayer.POSITION_TO", newPos);
            extras.putInt("com.zendetor.musicplayer.POSITION_FROM", oldPos);
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_CHANGE", extras);
        }
    }

    @Override
    public void onQueueItemSelected(int position) {
        if (!mediaHelper.isDisconnected()) {
            Bundle extras = new Bundle();
            extras.putInt("com.zendetor.musicplayer.POSITION", position);
            // Only the queue index is sent; the service picks the item from its own queue.
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_PLAY", extras);
        }
    }

    @Override
    public void onQueueItemRemoved(int position) {
        if (!mediaHelper.isDisconnected()) {
            Bundle extras = new Bundle();
            extras.putInt("com.zendetor.musicplayer.POSITION_REMOVED", position);
            // The adapter has already dropped the row; this tells the service which index to drop,
            // and nothing is sent while disconnected.
            mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REMOVED", extras);
        }
    }

    @Override
    public void onQueueMenuAction(Track track, MenuItem menuItem, View view, int position) {
        switch (menuItem.getItemId()) {
            case R.id.overflow_edit_track:
                // The editor's result does not carry the track or its row, so both are kept for
                // onActivityResult.
                editedTrack = track;
                editedPosition = position;
                Intent intent = new Intent(this, TrackEditActivity.class);
                intent.putExtra("SONG", track);
                // 94 is the request code; onActivityResult accepts it only together with result
                // code 94.
                startActivityForResult(intent, 94);
                break;
            case R.id.overflow_track_add_to_playlist:
                PopupMenu playlistMenu = new PopupMenu(this, view);
                ArrayList<Playlist> playlists = MediaUtils.getPlaylists(this);
                // Each menu item's id is the playlist's index in the list, which lets the click
                // listener look the playlist up again.
                for (int j = 0; j < playlists.size(); j++) {
                    playlistMenu.getMenu().add(0, j, 0, playlists.get(j).getName());
                }
                playlistMenu.setOnMenuItemClickListener(item -> {
                    // Entry 0 stands for a new playlist.
                    if (item.getItemId() == 0) {
                        MediaUtils.showCreatePlaylistWithSongDialog(QueueActivity.this, track);
                    } else {
                        MediaUtils.addTrackToPlaylist(playlists.get(item.getItemId()).getId(), track, QueueActivity.this);
                    }
                    return true;
                });
                playlistMenu.show();
                break;
            case R.id.overflow_track_set_ringtone:
                // setRingtone runs only when the write-settings check returns true.
                if (MediaUtils.checkWriteSettingsPermission(this))
                    MediaUtils.setRingtone(this, track);
                break;
            case R.id.overflow_track_share_song:
                // Only the file path is passed for sharing.
                MediaUtils.shareSoundFile(this, track.getPath());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TrackEditActivity answers 94 with 94 once the tags are saved.
        if (requestCode == 94 && resultCode == 94 && editedTrack != null) {
            // Queried again by path so the replacement carries the tags just saved. It is null
            // when no song in the store matches, and then nothing is sent.
            replacedTrack = MediaQueries.findSongByPath(this, editedTrack.getPath());
            // Back from the editor the connection may still be on its way; onConnected sends it then.
            if (mediaController != null && replacedTrack != null) {
                sendReplacedTrack();
                // Asked for again so that the rows show the new tags.
                requestQueue();
            }
        }
    }

    /**
     * Needs a connected helper, since getTransportControls throws otherwise; both callers check
     * for a controller first. editedPosition tells the service which queue item to replace.
     */
    private void sendReplacedTrack() {
        Bundle extras = new Bundle();
        extras.putParcelable("com.zendetor.musicplayer.SONG_METADATA_ITEM_REPLACED", replacedTrack);
        extras.putInt("com.zendetor.musicplayer.POSITION", editedPosition);
        mediaHelper.getTransportControls().sendCustomAction("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REPLACED", extras);
        // Cleared so that a later onConnected does not send the same edit a second time.
        replacedTrack = null;
    }
}
