/*
 * Runs the app's audio playback as a media browser service. A MediaSessionCompat receives
 * transport controls, media buttons and custom commands, and the inner QueueCallback keeps the
 * play queue (tracks, session queue items, current index and a pre-shuffle copy) and drives
 * playerController. The controller reports state changes back through PlaybackListener, which
 * copies them into the session. While playing, that listener keeps the service in the foreground
 * with a notification, refreshes the home-screen widget, and stops the service when playback
 * stops. The queue, its index and the shuffle and repeat modes are written to default
 * SharedPreferences as JSON on destroy and read back at the end of onCreate, so the session,
 * callback and controller must exist before restoreQueue runs.
 */
package com.zendetor.musicplayer.playerhelper;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zendetor.musicplayer.CustomClass.Track;
import com.zendetor.musicplayer.MainActivity;
import com.zendetor.musicplayer.MediaQueries;
import com.zendetor.musicplayer.MediaUtils;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.TouchPlayAppWidgetProvider;
import com.zendetor.musicplayer.tracks.TrackListFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackService extends MediaBrowserServiceCompat {
    private static final String TAG = "PlaybackService";
    /**
     * Built in onCreate with a PlaybackListener, so its state changes flow back into this service;
     * every play, pause, seek, effect and sleep-timer request goes through it.
     */
    private AudioFocusController playerController;
    /**
     * Owns the queue; PlaybackListener and saveQueue also read its fields directly, which the
     * inner-class access allows.
     */
    private QueueCallback queueCallback;
    /**
     * The single place where shuffle mode, repeat mode, metadata and playback state are kept; the
     * callback and listener read them back through getController() rather than keeping copies.
     */
    private MediaSessionCompat mediaSession;
    private PlaybackNotifier notificationHelper;
    /**
     * Set once startForegroundService has been requested and cleared when the service leaves the
     * started state, so the start request happens once per playing stretch while startForeground
     * is repeated on every update.
     */
    private boolean isForeground;


    /**
     * The order matters: the session and its callback first, then the initial state and token,
     * then the notifier and controller, and restoreQueue last, because setQueue calls
     * playerController.reset().
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        ComponentName mbrComponent = new ComponentName(this,PlaybackService.class);
        Intent mediaButtonReceiver = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mbrComponent);
       if (mediaSession==null) {
            mediaSession = new MediaSessionCompat(this, "AudioPlaybackService", mbrComponent, null);
        }
        if (queueCallback== null){
            queueCallback = new QueueCallback();
        }
        // The callback is attached before the flags and state are set, so any control that arrives
        // after this point reaches QueueCallback.
        mediaSession.setCallback(queueCallback);

        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);


        // Advertises stop, pause, play, skip and seek before anything has played, so connected
        // controllers can show those buttons; the state is stopped at position 1 with speed 1.
        PlaybackStateCompat initialState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(PlaybackStateCompat.STATE_STOPPED, 1L, 1)
                .build();

        mediaSession.setPlaybackState(initialState);
        // Publishing the token is what lets MediaBrowser clients that connect through onGetRoot
        // obtain this session.
        setSessionToken(mediaSession.getSessionToken());
        if (notificationHelper==null) {
            notificationHelper = new PlaybackNotifier(this);
        }



        if (playerController==null){
            // Created after the session exists, because PlaybackListener writes every reported
            // state into mediaSession.
            playerController = new PlaybackController(this,new PlaybackListener());
        }

        restoreQueue();
    }

    /**
     * Every start command first issues play through the session, then lets MediaButtonReceiver
     * pass any media-button key event in the intent to the session. moveServiceToStartedState also
     * starts this service, so that start arrives here too. START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        mediaSession.getController().getTransportControls().play();
        MediaButtonReceiver.handleIntent(mediaSession,startIntent);
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * saveQueue runs first because it reads the shuffle and repeat modes through the session
     * controller, which must happen before the session is released.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        saveQueue();
        playerController.stop();
        mediaSession.release();
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }


    /**
     * Every client gets the same root, whatever its package or uid, so no caller is refused a
     * connection.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: ");
        return new MediaBrowserServiceCompat.BrowserRoot("vNice", null);
    }

    /**
     * Always returns an empty list; clients reach the queue through the session queue and the
     * custom commands instead of browsing.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: ");
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        result.sendResult(mediaItems);
    }


    /**
     * queueTracks and queueItems are parallel lists: the same position in each describes the same
     * track, and queueIndex points into both, with -1 meaning nothing is selected. Edits change
     * both lists and then push queueItems to the session with setQueue so controllers see the new
     * order. unshuffledTracks keeps the pre-shuffle order and is kept up to date only while
     * shuffle mode is ALL.
     */
    public class QueueCallback extends MediaSessionCompat.Callback {
        private List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        private int queueIndex = -1;
        private ArrayList<Track> queueTracks = new ArrayList<>();
        private ArrayList<Track> unshuffledTracks = new ArrayList<>();
        /**
         * Records which list the queue was built from; ACTION_ALL_TRACKS compares it with the
         * incoming queue name, and every other edit sets it back to the mixed value so the next
         * tap rebuilds the queue.
         */
        private String queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
        /**
         * Set by onPrepare to the track at queueIndex; the skip methods null it so onPlay prepares
         * the new position before playing.
         */
        private Track currentTrack;

        public Track getPreparedTrack() {
            return currentTrack;
        }

        /**
         * Returns the live list rather than a copy; saveQueue serialises it as it is.
         */
        ArrayList<Track> getQueueTracks() {
            return queueTracks;
        }

        ArrayList<Track> getUnshuffledTracks() {
            return unshuffledTracks;
        }

        /**
         * Handles request-and-reply commands from a controller. The three booleans passed to
         * enableEffects and disableEffects select the equalizer, bass boost and virtualizer in
         * that order, as the pairs below show. Query commands answer through cb, each with its own
         * result code and a Bundle holding the value asked for.
         */
        @Override
        public void onCommand(String action, Bundle extras, ResultReceiver cb) {
            Log.d(TAG, "onCommand: " + action);
            if ("com.zendetor.musicplayer.COMMAND_BASS_BOOST_ON".equals(action)) {
                playerController.enableEffects(false, true, false);
            } else if ("com.zendetor.musicplayer.COMMAND_BASS_BOOST_OFF".equals(action)) {
                playerController.disableEffects(false, true, false);
            } else if ("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_ON".equals(action)) {
                playerController.enableEffects(false, false, true);
            } else if ("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_OFF".equals(action)) {
                playerController.disableEffects(false, false, true);
            } else if ("com.zendetor.musicplayer.COMMAND_BASS_BOOST_STRENGTH".equals(action)) {
                if (extras != null) {
                    // The int from extras is narrowed to short, so only values from -32768 to
                    // 32767 arrive unchanged.
                    playerController.setBassBoostStrength((short) extras.getInt("com.zendetor.musicplayer.COMMAND_BASS_BOOST_STRENGTH"));
                }
            } else if ("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_STRENGTH".equals(action)) {
                if (extras != null) {
                    playerController.setVirtualizerStrength((short) extras.getInt("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_STRENGTH"));
                }
            } else if ("com.zendetor.musicplayer.COMMAND_EQUALIZER_ON".equals(action)) {
                playerController.enableEffects(true, false, false);
            } else if ("com.zendetor.musicplayer.COMMAND_EQUALIZER_OFF".equals(action)) {
                playerController.disableEffects(true, false, false);
            } else if ("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND".equals(action)) {
                if (extras != null) {
                    // Passes the int stored under COMMAND_PROCESS and the short stored under
                    // COMMAND_BAND, in that order.
                    playerController.setEqualizerBandLevel(extras.getInt("com.zendetor.musicplayer.COMMAND_PROCESS"), extras.getShort("com.zendetor.musicplayer.COMMAND_BAND"));
                }
            } else if ("com.zendetor.musicplayer.COMMAND_EQUALIZER_PRESET".equals(action)) {
                if (extras != null) {
                    playerController.setEqualizerPreset(extras.getInt("com.zendetor.musicplayer.PRESET_POSITION_ID"));
                }
            } else if ("com.zendetor.musicplayer.COMMAND_TIMER_ON".equals(action)) {
                if (extras != null) {
                    playerController.startSleepTimer(extras.getInt("com.zendetor.musicplayer.PAR_TIME"));
                }
            } else if ("com.zendetor.musicplayer.COMMAND_TIMER_OFF".equals(action)) {
                playerController.cancelSleepTimer();
            } else if ("com.zendetor.musicplayer.COMMAND_GET_TIMER".equals(action)) {
                boolean isTimerRunning = playerController.isSleepTimerRunning();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.zendetor.musicplayer.IS_TIMER_RUNNING", isTimerRunning);
                cb.send(11, bundle);
            } else if ("com.zendetor.musicplayer.COMMAND_GET_QUEUE_INDEX".equals(action)) {
                Bundle bundle = new Bundle();
                bundle.putInt("com.zendetor.musicplayer.QUEUE_INDEX", queueIndex);
                cb.send(124, bundle);
            } else if ("com.zendetor.musicplayer.COMMAND_GET_QUEUE_DATA".equals(action)) {
                Bundle bundle = new Bundle();
                bundle.putInt("com.zendetor.musicplayer.QUEUE_INDEX", queueIndex);
                // Puts the live track list into the reply alongside the current index, so the
                // receiver gets both in one Bundle.
                bundle.putParcelableArrayList("com.zendetor.musicplayer.QUEUE_DATA", queueTracks);
                cb.send(123, bundle);
            } else if ("com.zendetor.musicplayer.GET_CURRENT_TRACK".equals(action)) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.zendetor.musicplayer.GET_CURRENT_TRACK", currentTrack);
                cb.send(12, bundle);
                // Asking for the current track also marks the queue as mixed, so the next
                // ACTION_ALL_TRACKS rebuilds the queue even when it comes from the same source.
                queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
            } else if ("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REMOVED".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    int itemRemovedPos = extras.getInt("com.zendetor.musicplayer.POSITION_REMOVED");
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    // The current item is captured before removal so its new position can be found
                    // afterwards. For example, with five items, current index 3 and position 1
                    // removed, the item shifts to 2 and indexOf returns 2.
                    MediaSessionCompat.QueueItem oldCurrentQueueItem = queueItems.get(queueIndex);
                    queueItems.remove(itemRemovedPos);
                    Track removedTrack = queueTracks.remove(itemRemovedPos);
                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        // Removes the first equal track from the pre-shuffle list, which is kept
                        // only while shuffling.
                        unshuffledTracks.remove(removedTrack);
                    }
                    mediaSession.setQueue(queueItems);
                    if (!queueItems.isEmpty()) {
                        // When the current item was removed, the same index now names the item
                        // that slid into its place, unless it was the last one. For example, with
                        // four items and current index 3 removed, the size becomes 3, so the index
                        // wraps to 0. Either way the new current track is prepared and played from
                        // the start.
                        if (itemRemovedPos == queueIndex) {
                            if (queueIndex <= queueItems.size() - 1) {
                                onPrepare();
                                playerController.reset();
                                onPlay();
                            } else {
                                queueIndex = 0;
                                onPrepare();
                                playerController.reset();
                                onPlay();
                            }
                        } else {
                            queueIndex = queueItems.indexOf(oldCurrentQueueItem);
                        }
                    } else {
                        // With the queue now empty, playback is stopped only if it was playing,
                        // and the index becomes -1 so onPrepare, onPlay and the skip methods do
                        // nothing.
                        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            mediaSession.getController().getTransportControls().stop();
                        }
                        queueIndex = -1;
                    }
                }
                // The reply is sent even when extras was null, and then carries the unchanged
                // index.
                Bundle bundle = new Bundle();
                bundle.putInt("com.zendetor.musicplayer.POSITION_NEW", queueIndex);
                cb.send(888, bundle);
            }
        }



        /**
         * Called only from restoreQueue. A saved queue is used as is, but a saved index past its
         * end becomes 0 (index 7 with 5 tracks gives 0). A saved -1 is kept, so nothing gets
         * prepared. A null or empty saved queue falls back to all device songs sorted by title and
         * turns shuffle off, since no matching pre-shuffle list exists. The queue is prepared and
         * the player reset, but playback does not start.
         */
        private void setQueue(ArrayList<Track> fetchedQueue, ArrayList<Track> fetchedUnshuffledQueue, int queueIndex) {
            int newQueueIndex;
            // A null list leaves the current pre-shuffle list in place; restoreQueue passes a
            // fresh empty list when shuffle was not saved as ALL.
            if (fetchedUnshuffledQueue != null) {
                unshuffledTracks = fetchedUnshuffledQueue;
            }

            if (fetchedQueue != null && !fetchedQueue.isEmpty()) {
                queueTracks = fetchedQueue;
                queueItems = MediaQueries.toQueueItems(queueTracks);
                if (queueIndex > queueItems.size() - 1) {
                    newQueueIndex = 0;
                } else newQueueIndex = queueIndex;
            } else {
                queueTracks = MediaQueries.querySongs(getApplicationContext(), "title ASC");
                queueItems = MediaQueries.toQueueItems(queueTracks);
                if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    unshuffledTracks.clear();
                    mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                }
                if (queueTracks.isEmpty()) {
                    newQueueIndex = -1;
                } else newQueueIndex = 0;

            }
            queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
            this.queueIndex = newQueueIndex;
            mediaSession.setQueue(queueItems);
            onPrepare();
            playerController.reset();
        }

        /**
         * Handles one-way actions from the UI that replace, extend, reorder or edit the queue.
         * Each branch keeps queueTracks and queueItems aligned, updates queueIndex and pushes the
         * items to the session. The branches that change which track is current prepare it and
         * reset the player.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.d(TAG, "onCustomAction: " + action);
            if ("com.zendetor.musicplayer.ACTION_ALL_TRACKS".equals(action)) {
                if (extras != null) {
                    // The class loader has to be set before reading Track parcelables from the
                    // Bundle, or Bundle cannot rebuild the Track class when it unparcels them.
                    extras.setClassLoader(Track.class.getClassLoader());
                    int itemPosition = extras.getInt("com.zendetor.musicplayer.POSITION");
                    String queueName = extras.getString("com.zendetor.musicplayer.CURRENT_QUEUE_NAME");
                    ArrayList<Track> queue;

                    // For the all-tracks screen the queue is queried again from the media store,
                    // in the sort order stored as an index into TrackListFragment.SORT_ORDERS;
                    // other screens send their list in the extras.
                    if ("com.zendetor.musicplayer.QUEUE_TRACK".equals(queueName)) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int trackSortId = preferences.getInt("TRACK_SORT_ID", 0);
                        String sortOrder = TrackListFragment.SORT_ORDERS[trackSortId];
                        queue = MediaQueries.querySongs(getApplicationContext(), sortOrder);

                    } else {
                        queue = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");
                    }

                    // The queue is rebuilt when it is marked mixed, comes from another source, or
                    // holds a different list of tracks. Otherwise only the tapped position is
                    // selected and the current order, including any shuffle, is kept.
                    if (queueSource.equals("com.zendetor.musicplayer.QUEUE_MIXED") || !queueSource.equals(queueName) || !queueTracks.equals(queue)) {
                        // The incoming list is copied, so later queue edits do not change the list
                        // the extras carried.
                        queueTracks = new ArrayList<>(queue);
                        queueSource = queueName;
                        if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                            unshuffledTracks.clear();
                            mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                        }
                        queueItems = MediaQueries.toQueueItems(queueTracks);
                        queueIndex = queueItems.isEmpty() ? -1 : itemPosition;
                        mediaSession.setQueue(queueItems);
                        onPrepare();
                        // This branch prepares the track and resets the player but never calls
                        // onPlay itself.
                        playerController.reset();

                    } else {
                        queueIndex = queueItems.isEmpty() ? -1 : itemPosition;
                        onPrepare();
                        playerController.reset();
                    }
                }

            } else if ("com.zendetor.musicplayer.ACTION_ADD_TO_QUEUE".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    ArrayList<Track> queue = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");
                    queueTracks.addAll(queue);
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        unshuffledTracks.addAll(queue);
                    }
                    queueItems.addAll(MediaQueries.toQueueItems(queue));
                    queueIndex = queueIndex == -1 ? 0 : queueIndex;
                    mediaSession.setQueue(queueItems);
                }
            } else if ("com.zendetor.musicplayer.ACTION_PLAY_NEXT".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    ArrayList<Track> queue = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");
                    // The tracks are inserted right after the current one. For example, with
                    // current index 2 they land at 3 and beyond, and the current index stays 2. An
                    // empty queue inserts at 0.
                    int newIndex = queueTracks.isEmpty() ? 0 : queueIndex + 1;
                    queueTracks.addAll(newIndex, queue);

                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        // In the pre-shuffle list the same tracks go to the end rather than after
                        // the current track.
                        unshuffledTracks.addAll(queue);
                    }
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    queueItems.addAll(newIndex, MediaQueries.toQueueItems(queue));
                    queueIndex = queueIndex == -1 ? 0 : queueIndex;
                    mediaSession.setQueue(queueItems);
                }

            } else if ("com.zendetor.musicplayer.ACTION_RESET_IDS".equals(action)) {
                queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    if (!extras.getBoolean("com.zendetor.musicplayer.IS_ONE_TRACK")) {
                        ArrayList<Track> tracksToDelete = extras.getParcelableArrayList("com.zendetor.musicplayer.DELETE_TRACK_MULTIPLE");
                        if (tracksToDelete != null && !tracksToDelete.isEmpty()) {
                            // The multi-track delete refreshes lastCurrentIndex before each
                            // removal, so if the current item is removed, it holds the position
                            // that item had just before. For example, with A B C D, current C and
                            // [A, C] deleted: first C is at 2, then after A goes it is at 1, so
                            // lastCurrentIndex ends at 1 and D becomes current.
                            int lastCurrentIndex = queueIndex;
                            MediaSessionCompat.QueueItem currentItemToRestore = queueIndex== -1 ? null :queueItems.get(queueIndex);
                            Log.d(TAG, "onCustomAction: ");
                            for(Track track : tracksToDelete){
                                // Tracks are found by equality, and a track that is not in the
                                // queue is skipped.
                                int removedTrackIndex = queueTracks.indexOf(track);
                                if (removedTrackIndex != -1) {
                                   lastCurrentIndex = queueItems.indexOf(currentItemToRestore)!= -1? queueItems.indexOf(currentItemToRestore) : lastCurrentIndex;
                                    queueTracks.remove(removedTrackIndex);
                                    queueItems.remove(removedTrackIndex);
                                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                                        unshuffledTracks.remove(track);
                                    }

                                }
                            }
                            mediaSession.setQueue(queueItems);
                            if (!queueItems.isEmpty()) {
                                int newQueueIndex = queueItems.indexOf(currentItemToRestore);
                                // currentItemToRestore removed
                                if (newQueueIndex == -1){
                                    // The track that moved into the removed current slot is
                                    // played, and if that slot is now past the end the index wraps
                                    // to 0.
                                    if (queueItems.size()>lastCurrentIndex){
                                        queueIndex =lastCurrentIndex;
                                    }else queueIndex = 0;
                                    onPrepare();
                                    playerController.reset();
                                    onPlay();
                                } else  queueIndex = newQueueIndex;
                            } else {
                                if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                    mediaSession.getController().getTransportControls().stop();
                                }
                                queueIndex = -1;
                            }

                        }
                    } else {
                        // Deleting one track follows the same rules as removing a queue item by
                        // position, except the position comes from matching the Track by equality.
                        Track trackToDelete = extras.getParcelable("com.zendetor.musicplayer.DELETE_TRACK");
                        int removedTrackIndex = queueTracks.indexOf(trackToDelete);
                        Log.d(TAG, "onCustomAction: index "+removedTrackIndex);
                        if (removedTrackIndex != -1) {
                            MediaSessionCompat.QueueItem currentQueueItem = queueItems.get(queueIndex);

                            queueTracks.remove(removedTrackIndex);
                            queueItems.remove(removedTrackIndex);
                            if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                                unshuffledTracks.remove(trackToDelete);
                            }
                            mediaSession.setQueue(queueItems);
                            if (!queueItems.isEmpty()) {
                                if (removedTrackIndex == queueIndex) {
                                    if (queueIndex <= queueItems.size() - 1) {
                                        onPrepare();
                                        playerController.reset();
                                        onPlay();
                                    } else {
                                        queueIndex = 0;
                                        onPrepare();
                                        playerController.reset();
                                        onPlay();
                                    }
                                } else {
                                    queueIndex = queueItems.indexOf(currentQueueItem);
                                }
                            } else {
                                if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                                    mediaSession.getController().getTransportControls().stop();
                                }
                                queueIndex = -1;
                            }
                        }

                    }
                }

            } else if ("com.zendetor.musicplayer.ACTION_QUEUE_CHANGE".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    int toPosition = extras.getInt("com.zendetor.musicplayer.POSITION_TO");
                    int fromPosition = extras.getInt("com.zendetor.musicplayer.POSITION_FROM");
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    MediaSessionCompat.QueueItem currentQueueItem = queueItems.get(queueIndex);
                    MediaSessionCompat.QueueItem movedItem = queueItems.get(fromPosition);
                    int movedItemIndex = queueItems.indexOf(movedItem);
                    queueItems.remove(movedItemIndex);
                    queueItems.add(toPosition, movedItem);
                    Track movedTrack = queueTracks.remove(fromPosition);
                    queueTracks.add(toPosition, movedTrack);
                    mediaSession.setQueue(queueItems);
                    int newQueueIndex = queueItems.indexOf(currentQueueItem);
                    if (newQueueIndex != -1) {
                        queueIndex = newQueueIndex;
                    }
                }

            } else if ("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REMOVED".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    int itemRemovedPos = extras.getInt("com.zendetor.musicplayer.POSITION_REMOVED");
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    MediaSessionCompat.QueueItem oldCurrentQueueItem = queueItems.get(queueIndex);
                    queueItems.remove(itemRemovedPos);
                    Track removedTrack = queueTracks.remove(itemRemovedPos);
                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        unshuffledTracks.remove(removedTrack);
                    }
                    mediaSession.setQueue(queueItems);
                    if (!queueItems.isEmpty()) {
                        if (itemRemovedPos == queueIndex) {
                            if (queueIndex <= queueItems.size() - 1) {
                                onPrepare();
                                playerController.reset();
                                onPlay();
                            } else {
                                queueIndex = 0;
                                onPrepare();
                                playerController.reset();
                                onPlay();
                            }
                        } else {
                            queueIndex = queueItems.indexOf(oldCurrentQueueItem);
                        }
                    } else {
                        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                            mediaSession.getController().getTransportControls().stop();
                        }
                        queueIndex = -1;
                    }
                }

            } else if ("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_PLAY".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    queueIndex = extras.getInt("com.zendetor.musicplayer.POSITION");
                    onPrepare();
                    playerController.reset();
                    onPlay();
                }

            } else if ("com.zendetor.musicplayer.ACTION_QUEUE_ITEM_REPLACED".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    Track editedTrack = extras.getParcelable("com.zendetor.musicplayer.SONG_METADATA_ITEM_REPLACED");
                    // The queue screen names the edited item's position; the play screen edits the current one.
                    int position = extras.getInt("com.zendetor.musicplayer.POSITION", queueIndex);
                    // Both lists take the edited track at that position. onPrepare then reloads
                    // the metadata and art for the current index without resetting the player, so
                    // playback carries on.
                    queueItems.set(position, MediaQueries.toQueueItem(editedTrack));
                    queueTracks.set(position, editedTrack);
                    onPrepare();
                }

            } else if ("com.zendetor.musicplayer.ACTION_ALBUM_REPLACED".equals(action)) {
                if (extras != null) {
                    String queueAlbum;
                    String editedAlbum = extras.getString("com.zendetor.musicplayer.EDITED_ALBUM");
                    // A null new album name leaves the queue unchanged.
                    if (editedAlbum == null) return;
                    // the album edited is the current track's: its queued tracks take the new name
                    String currentAlbum = queueTracks.get(queueIndex).getAlbum();
                    // The tracks are renamed in place by calling setAlbum on the same Track
                    // objects. For example, if the current album is X and three queued tracks
                    // belong to X, all three get the new name.
                    for (int i = 0; i < queueTracks.size(); i++) {
                        Track track = queueTracks.get(i);
                        queueAlbum = track.getAlbum();
                        if (currentAlbum.equals(queueAlbum)) {
                            track.setAlbum(editedAlbum);
                            queueTracks.set(i, track);
                        }
                    }
                    onPrepare();
                }



            } else if ("com.zendetor.musicplayer.ACTION_ALL_FILE_SONG".equals(action)) {
                if (extras != null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    ArrayList<Track> queue = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    queueTracks = queue;
                    if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                        unshuffledTracks.clear();
                        mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);
                    }
                    queueItems = MediaQueries.toQueueItems(queueTracks);
                    queueIndex = extras.getInt("com.zendetor.musicplayer.POSITION");
                    mediaSession.setQueue(queueItems);
                    onPrepare();
                    playerController.reset();
                    onPlay();
                }
            } else if ("com.zendetor.musicplayer.ACTION_PLAY_FROM_FILE_INTENT".equals(action)) {
                extras.setClassLoader(Track.class.getClassLoader());
                Track track = extras.getParcelable("com.zendetor.musicplayer.SONG_METADATA_FROM_FILE");
                queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                queueTracks.clear();
                if (mediaSession.getController().getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                    unshuffledTracks.clear();
                    mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);

                }
                queueTracks.add(track);
                queueItems.clear();
                queueItems.add(MediaQueries.toQueueItem(track));
                queueIndex = 0;
                mediaSession.setQueue(queueItems);
                onPrepare();
                playerController.reset();
                onPlay();
            } else if ("com.zendetor.musicplayer.ACTION_PLAY_SHUFFLE".equals(action)){
                if (extras!= null) {
                    extras.setClassLoader(Track.class.getClassLoader());
                    ArrayList<Track> queue = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");
                    if (queue == null) {
                        queue = MediaQueries.querySongs(getApplicationContext(), null);
                        queueTracks = queue;

                    } else queueTracks = extras.getParcelableArrayList("com.zendetor.musicplayer.TRACK_QUEUE_NAME");

                    if (queueTracks.isEmpty()) return;

                    // The pre-shuffle copy is taken before Collections.shuffle, so it keeps the
                    // incoming order that switching shuffle off later restores.
                    mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
                    unshuffledTracks = new ArrayList<>(queueTracks);
                    Collections.shuffle(queueTracks);
                    queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";
                    queueItems = MediaQueries.toQueueItems(queueTracks);
                    mediaSession.setQueue(queueItems);
                    queueIndex = 0;
                    onPrepare();
                    playerController.reset();
                    onPlay();
                }
            }
        }

        /**
         * Part of the standard session queue API. It appends to queueItems only, using the
         * description's hashCode as the queue id, and gives an empty queue index 0.
         */
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            queueItems.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            queueIndex = (queueIndex == -1) ? 0 : queueIndex;
            mediaSession.setQueue(queueItems);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            queueItems.remove(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            // Emptying the queue sets the index to -1; otherwise the index is left as it was.
            queueIndex = queueItems.isEmpty() ? -1 : queueIndex;
            mediaSession.setQueue(queueItems);
        }



        /**
         * Does nothing while no index is selected or the queue is empty. Otherwise it fixes
         * currentTrack at once and loads its album art in the background with Glide, from the
         * media-store art URI for the track's album id, at 350 px. It falls back to ic_default
         * when that fails. The session's metadata is set, and the session activated, only when the
         * bitmap arrives.
         */
        @Override
        public void onPrepare() {
            if (queueIndex < 0 || queueItems.isEmpty()) {
                return;
            }
            currentTrack = queueTracks.get(queueIndex);
            // Clearing the metadata first means that if playing is reported before the new art
            // loads, PlaybackStateHandler sees null and builds the notification from the
            // controller's track instead of the previous track's metadata.
            mediaSession.setMetadata(null);

            Uri album_uri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), currentTrack.getAlbumId());
            Glide.with(getApplicationContext()).asBitmap().apply(
                    RequestOptions.overrideOf(350))
                    .load(album_uri).error(
                    Glide.with(getApplicationContext()).asBitmap()
                            .load(R.drawable.ic_default))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A null bitmap config falls back to ARGB_8888; an immutable copy is
                            // given to the session instead of the bitmap Glide handed over.
                            Bitmap copy = resource.copy(resource.getConfig() == null ? Bitmap.Config.ARGB_8888 : resource.getConfig(), false);
                            mediaSession.setMetadata(MediaQueries.toMediaMetadata(currentTrack, copy));
                            if (!mediaSession.isActive())
                                mediaSession.setActive(true);

                        }

                    });


        }

        /**
         * Does nothing with an empty queue. When a skip has cleared currentTrack it prepares
         * first; because onPrepare sets currentTrack synchronously, the right track reaches
         * playFromTrack even though its art is still loading.
         */
        @Override
        public void onPlay() {
            if (!hasQueueItems()) return;
            if (currentTrack == null) onPrepare();
            playerController.playFromTrack(currentTrack);

        }

        @Override
        public void onPause() {
            playerController.pause();

        }

        /**
         * Pauses before stopping, then marks the session inactive.
         */
        @Override
        public void onStop() {
            Log.d(TAG, "onStop: ");
            playerController.pause();
            playerController.stop();
            mediaSession.setActive(false);

        }

        /**
         * Always advances and wraps, whatever the repeat mode; onPlaybackCompleted decides when to
         * call it. For example, index 4 of 5 gives 5 % 5 = 0.
         */
        @Override
        public void onSkipToNext() {


            if (queueIndex == -1) return;
            Log.d(TAG, "onSkipToNext: " + isForeground);

            queueIndex = (++queueIndex % queueItems.size());
            currentTrack = null;
            playerController.reset();
            onPlay();

        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious: ");
            if (queueIndex == -1) return;
            // Going back from index 0 wraps to the last item: index 0 of 5 gives 4.
            queueIndex = (queueIndex > 0) ? queueIndex - 1 : queueItems.size() - 1;

            currentTrack = null;
            playerController.reset();
            onPlay();
        }

        @Override
        public void onSeekTo(long pos) {
            playerController.seekTo(pos);

        }

        /**
         * ALL keeps the current order in unshuffledTracks and shuffles queueTracks in place; NONE
         * puts that saved list object back as the queue. The current track is then found by
         * equality so it keeps playing at its new index, for example moving from 2 to 7, and index
         * 0 is used if it is not found. The player is not reset.
         */
        @Override
        public void onSetShuffleMode(int shuffleMode) {

            mediaSession.setShuffleMode(shuffleMode);
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                unshuffledTracks = new ArrayList<>(queueTracks);
                Collections.shuffle(queueTracks);
                queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";

            } else if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_NONE) {
                queueTracks = unshuffledTracks;
                queueSource = "com.zendetor.musicplayer.QUEUE_MIXED";

            }
            queueItems = MediaQueries.toQueueItems(queueTracks);
            mediaSession.setQueue(queueItems);
            queueIndex = queueTracks.indexOf(currentTrack);
            if (queueIndex == -1 && !queueTracks.isEmpty()) queueIndex = 0;
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // Only stored in the session; onPlaybackCompleted reads it back when a track ends.
            mediaSession.setRepeatMode(repeatMode);

        }


        /**
         * Handles only the first key-down of a PLAY_PAUSE button itself, choosing pause or play
         * from the controller's isPlaying. Returning true stops the default handling from acting
         * on the same event again. Key repeats, key-ups, other keys and events without a KeyEvent
         * go to the default handling.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                Log.d(TAG, "onMediaButtonEvent: keycode " +keycode);
                Log.d(TAG, "onMediaButtonEvent:  action "+action);
                if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {

                    if (playerController.isPlaying()) {
                        onPause();
                    } else {
                        onPlay();
                    }

                    return true;
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        /**
         * Only queueItems is checked, since the session queue is what onPlay treats as the queue.
         */
        private boolean hasQueueItems() {
            return !queueItems.isEmpty();
        }

    }

    /**
     * Receives the controller's state changes and, for each, writes the state into the session
     * before choosing what happens to the notification, widget and service.
     */
    public class PlaybackListener extends PlaybackCallback {
        private final PlaybackStateHandler stateHandler = new PlaybackStateHandler();

        PlaybackListener() {

        }

        /**
         * Stopped takes the service out of the foreground and stops it. Paused re-posts the
         * notification and leaves the foreground state alone. Playing puts the service in the
         * foreground. Any other state only reaches the session.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChange: "+ state.getState());
            mediaSession.setPlaybackState(state);
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                    stateHandler.moveServiceOutOfStartedState(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    stateHandler.updateNotification(state);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    stateHandler.moveServiceToStartedState(state);
                    break;
                default:
                    break;
            }
        }

        /**
         * With repeat off, it moves to the next track unless the current one is last; at the end
         * it rewinds to 0 and pauses. For example, with 5 tracks and index 4, 4 < 4 fails, so it
         * rewinds. Repeat all calls skipToNext, which wraps to 0. Any other mode replays the same
         * track from 0. These calls go through the session's transport controls, so they reach
         * QueueCallback.
         */
        @Override
        public void onPlaybackCompleted() {
            Log.d(TAG, "onPlaybackCompleted: ");
            int repeat = mediaSession.getController().getRepeatMode();
            if (repeat == PlaybackStateCompat.REPEAT_MODE_NONE) {
                if (queueCallback.queueIndex < queueCallback.queueTracks.size() - 1) {
                    mediaSession.getController().getTransportControls().skipToNext();
                } else {
                    mediaSession.getController().getTransportControls().seekTo(0L);
                    mediaSession.getController().getTransportControls().pause();
                }
            } else if (repeat == PlaybackStateCompat.REPEAT_MODE_ALL) {
                mediaSession.getController().getTransportControls().skipToNext();
            } else {
                mediaSession.getController().getTransportControls().seekTo(0L);
                mediaSession.getController().getTransportControls().play();
            }

        }


        /**
         * This is a {@link PlaybackStateHandler} helper class. It updates the
         * service's state.
         */
        class PlaybackStateHandler {

            /**
             * When the session already has metadata, the notification is built from it and its
             * album art. Otherwise the art is still loading, so the controller's current track is
             * used and its art fetched with Picasso at 350x350. When Picasso finishes, the
             * metadata is checked again and used if it arrived in the meantime. With no current
             * track nothing is shown.
             */
            private void moveServiceToStartedState(PlaybackStateCompat state) {
                final MediaMetadataCompat mediaMetadata = mediaSession.getController().getMetadata();
                if (mediaMetadata != null) {
                    // Run the service in the foreground with the playback notification.
                    final Notification notification = notificationHelper.buildNotification(
                            mediaMetadata,state,PlaybackService.this.getSessionToken(),mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
                    );
                    // startForegroundService is requested only once per playing stretch;
                    // startForeground follows at once because the platform requires a service
                    // started that way to enter the foreground.
                    if (!isForeground) {
                        Intent intent = new Intent(PlaybackService.this,
                                PlaybackService.class);
                        ContextCompat.startForegroundService(PlaybackService.this, intent);
                        isForeground = true;
                    }
                    // Notification id 1 is shared with updateNotification, so a pause replaces
                    // this notification instead of adding a second one.
                    startForeground(1, notification);
                    updateWidget(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART),state.getState()==PlaybackStateCompat.STATE_PLAYING);

                } else {

                    Track currentTrack = playerController.getCurrentTrack();
                    Track track = queueCallback.getPreparedTrack();
                    Log.d(TAG, "moveServiceToStartedState: "+ (currentTrack==null)+(track==null));
                    if (currentTrack == null) return;
                    Uri album_uri = ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"), currentTrack.getAlbumId());
                    Picasso.with(getApplicationContext()).load(album_uri)
                            .error(R.drawable.ic_default).resize(350,350).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The metadata is read again here because the Glide load in onPrepare
                            // may have set it while Picasso was loading.
                            MediaMetadataCompat latestMetadata = mediaSession.getController().getMetadata();
                            if (latestMetadata!=null){
                                showForegroundNotification(latestMetadata,state);
                            }else {
                               showNotificationWithArt(bitmap,currentTrack,state);

                            }

                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            MediaMetadataCompat latestMetadata = mediaSession.getController().getMetadata();
                            if (latestMetadata!=null){
                                showForegroundNotification(latestMetadata,state);
                            }else  showNotificationWithArt(MediaUtils.drawableToBitmap(errorDrawable),currentTrack,state);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });

                }
            }

            /**
             * Posts a replacement notification under id 1 through the NotificationManager without
             * leaving the foreground, and sets the widget's button to play. When the session has
             * no metadata, neither the notification nor the widget is updated.
             */
            private void updateNotification(PlaybackStateCompat state) {
                final MediaMetadataCompat mediaMetadata = mediaSession.getController().getMetadata();
                if (mediaMetadata != null) {
                    final Notification notification = notificationHelper.buildNotification(
                            mediaMetadata, state, PlaybackService.this.getSessionToken(), mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
                    notificationHelper.getNotificationManager().notify(1, notification);
                    updateWidget(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART),state.getState()==PlaybackStateCompat.STATE_PLAYING);

                } else {
                    Track currentTrack = playerController.getCurrentTrack();
                    if (currentTrack == null) return;
                    Uri album_uri = ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"), currentTrack.getAlbumId());

                }
            }


                /**
                 * Shows the playing notification from session metadata, making the same foreground
                 * request and widget update as the metadata path of moveServiceToStartedState.
                 */
                private void showForegroundNotification(MediaMetadataCompat metadata,
                                                        PlaybackStateCompat state) {
                    final Notification notification = notificationHelper.buildNotification(
                            metadata, state, PlaybackService.this.getSessionToken(), metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
                    if (!isForeground) {
                        Intent intent = new Intent(PlaybackService.this,
                                PlaybackService.class);
                        ContextCompat.startForegroundService(PlaybackService.this, intent);
                        isForeground = true;
                    }
                    startForeground(1, notification);
                    updateWidget(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART),state.getState()==PlaybackStateCompat.STATE_PLAYING);
                }

                /**
                 * Shows a notification built from the Track itself and a copy of the loaded
                 * bitmap, with the same null-config fallback as in onPrepare. The copy is used for
                 * both the notification and the widget.
                 */
                private void showNotificationWithArt (Bitmap bitmap,Track currentTrack,PlaybackStateCompat state){
                    Bitmap copy = bitmap.copy(bitmap.getConfig()==null?Bitmap.Config.ARGB_8888:bitmap.getConfig(), false);
                    final Notification notification = notificationHelper.buildTrackNotification(
                            currentTrack, state, PlaybackService.this.getSessionToken(), copy);
                    if (!isForeground) {
                        Intent intent = new Intent(PlaybackService.this,
                                PlaybackService.class);
                        ContextCompat.startForegroundService(PlaybackService.this, intent);
                        isForeground = true;
                    }
                    startForeground(1, notification);
                    updateWidget(copy,state.getState()==PlaybackStateCompat.STATE_PLAYING);

                }

            /**
             * Removes the notification along with the foreground state, asks the service to stop,
             * and clears the flag so the next time it plays it requests a foreground start again.
             */
            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                Log.d(TAG, "moveServiceOutOfStartedState: before stopForeground");
                stopForeground(true);
                Log.d(TAG, "moveServiceOutOfStartedState: after stopForeground");
                stopSelf();
                isForeground = false;
            }

        }

    }
    /**
     * Saves the live queue as JSON, along with its index and both modes. The pre-shuffle list is
     * written only while shuffling, so an older entry may remain, but restoreQueue reads it only
     * when shuffle was saved as ALL. apply writes in the background, so onDestroy is not held up.
     */
    private void saveQueue(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit();
        Gson gson = new Gson();
        editor.putString("com.zendetor.musicplayer.SAVED_QUEUE", gson.toJson(queueCallback.getQueueTracks()));
        editor.putInt("com.zendetor.musicplayer.SAVED_QUEUE_INDEX", queueCallback.queueIndex);
        editor.putInt("SHUFFLE_ID",mediaSession.getController().getShuffleMode());
        editor.putInt("REPEAT_ID",mediaSession.getController().getRepeatMode());
        if (mediaSession.getController().getShuffleMode()==PlaybackStateCompat.SHUFFLE_MODE_ALL)
        editor.putString("com.zendetor.musicplayer.SAVED_QUEUE_SHUFFLE", gson.toJson(queueCallback.getUnshuffledTracks()));
        editor.apply();
    }

    /**
     * The saved modes are put on the session before setQueue runs, because setQueue checks the
     * session's shuffle mode to decide whether to clear the pre-shuffle list.
     */
    private void restoreQueue(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        int shuffleMode = preferences.getInt("SHUFFLE_ID",PlaybackStateCompat.SHUFFLE_MODE_NONE);
        int repeatMode = preferences.getInt("REPEAT_ID",PlaybackStateCompat.REPEAT_MODE_NONE);
        if (mediaSession != null){
            mediaSession.setRepeatMode(repeatMode);
            mediaSession.setShuffleMode(shuffleMode);
        }
        String queueJson = preferences.getString("com.zendetor.musicplayer.SAVED_QUEUE", "");
        // The TypeToken keeps the generic List<Track> type, so Gson builds Track objects instead
        // of plain maps.
        Type type = new TypeToken<List<Track>>() {
        }.getType();
        try {
            ArrayList<Track> queue = gson.fromJson(queueJson, type);
            ArrayList<Track> unshuffled = new ArrayList<>();
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL){
                String unshuffledQueueJson = preferences.getString("com.zendetor.musicplayer.SAVED_QUEUE_SHUFFLE", "");
                unshuffled = gson.fromJson(unshuffledQueueJson,new TypeToken<List<Track>>() {}.getType());

            }
            // A missing saved index defaults to 0, and setQueue treats a null or empty list as no
            // saved queue.
            queueCallback.setQueue(queue, unshuffled, preferences.getInt("com.zendetor.musicplayer.SAVED_QUEUE_INDEX", 0));


        } catch (JsonSyntaxException | NumberFormatException e) {
            // Malformed JSON is only logged, leaving the callback's starting state: empty lists
            // and index -1.
            e.printStackTrace();
        }

    }


    /**
     * Does nothing when the controller has no current track or no widget of this provider is
     * placed. Otherwise it rebuilds the widget views. The play button sends pause while playing
     * and play otherwise, as media-button intents, and next and previous work the same way.
     * Tapping anywhere else opens MainActivity. The title and cover are shown too. updateAppWidget
     * with the provider component applies the views to every placed instance.
     */
    private void updateWidget(Bitmap cover,boolean isPlaying){
        Track track = playerController.getCurrentTrack();
        if (track == null) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName appWidgetProvider = new ComponentName(getApplicationContext(),TouchPlayAppWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidgetProvider);
        if (appWidgetIds.length <= 0 ) {
            return;
        } else {
            Intent appIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent appActivity = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, 0);
            PendingIntent playPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(),PlaybackStateCompat.ACTION_PLAY);
            PendingIntent pausePendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(),PlaybackStateCompat.ACTION_PAUSE);
            PendingIntent nextPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                    getApplicationContext(),PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            PendingIntent previousPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                    getApplicationContext(),PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_lay);

            remoteViews.setOnClickPendingIntent(R.id.widget_button_play, isPlaying ? pausePendingIntent:playPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_next, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_previous, previousPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_layout, appActivity);
            remoteViews.setTextViewText(R.id.widget_textView_track_title, track.getTitle());
            remoteViews.setImageViewBitmap(R.id.widget_imageView_album_art, cover);
            if (isPlaying) {
                remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_pause_white_36dp);
            } else remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_play_arrow_white_36dp);

            appWidgetManager.updateAppWidget(appWidgetProvider, remoteViews);



        }
    }

}
