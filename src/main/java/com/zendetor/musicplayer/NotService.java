/*
 * Runs music playback as an Android service: a single MediaPlayer walks an in-memory list of Track
 * objects, with currentIndex marking the playing entry and unShuffledTracks keeping the original
 * order while shuffle is on. Commands arrive through four paths: the broadcast receiver, widget
 * actions in onStartCommand, the media-session callback and audio-focus changes. Each path changes
 * the player and then calls startPlayback or pausePlayback, so the session state, foreground
 * notification and home-screen widget follow it. onCreate restores the queue, position and effect
 * settings from shared preferences, savePreferences writes them back before teardown, and bound
 * clients reach the same instance through LocalBinder.
 */
package com.zendetor.musicplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.z;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.a.a.ad;
import com.a.a.t;
import com.google.a.p;
import com.zendetor.musicplayer.model.Track;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The service passes itself as the focus listener both in onCreate and in requestAudioFocus, so
 * every focus change from either request lands in onAudioFocusChange below.
 */
public class NotService extends Service implements AudioManager.OnAudioFocusChangeListener {

    //media player
    private MediaPlayer mediaPlayer;
    /**
     * Audio effects are bound to the player's audio session in onCreate only when their switch is
     * on. Otherwise they stay null, and onDestroy releases and clears any that exist.
     */
    public Virtualizer virtualizer;
    public BassBoost bassBoost;
    public Equalizer equalizer;

    //Timer
    public CountDownTimer sleepTimer;

    //Equalizer
    private int bassBoostStrength;
    /**
     * This field and bassBoostStrength hold the raw values from BASS_SEEK_POSITION and
     * VIRTUALIZER_SEEK_POSITION; onCreate casts them to short when it applies them.
     */
    private int virtualizerStrength;
    /**
     * These five band slider positions are restored by loadPreferences. setEqualizerBand maps only
     * positions 0 to 31 onto a level, with 16 meaning flat.
     */
    private int seekBar60Hz;
    private int seekBar230Hz;
    private int seekBar910Hz;
    private int seekBar3600Hz;
    private int seekBar14kHz;
    /**
     * These switch states come from preferences. onCreate builds an effect only when its flag is
     * true and the effect is still null, so a second onCreate on the same instance does not stack
     * effects.
     */
    public boolean equalizerEnabled;
    public boolean bassBoostEnabled;
    public boolean virtualizerEnabled;

    //Notification
    NotificationManager notificationManager;
    /**
     * showNotification keeps its views in these two fields. updateNotification builds a fresh pair
     * of its own each time instead of reusing them.
     */
    RemoteViews notificationView;
    RemoteViews expandedNotificationView;
    //Media session
    private MediaSessionCompat mediaSession;
    /**
     * These transport callbacks are handed to the session in onCreate, only on Lollipop and later.
     * Each override calls super first and then acts.
     */
    private MediaSessionCompat.a_2 mediaSessionCallback;
    /**
     * A headset double-click sets this so that the next c() call skips its pause, and c() clears
     * it right away, so only one pause is dropped.
     */
    private boolean ignoreNextPause = false;
    //Receiver
    private final BroadcastReceiver controlReceiver;
    //Audio Manager
    private AudioManager audioManager;
    //Timer
    public boolean timerRunning = false;
    //position
    public int seekPosition;
    //index of track
    private int currentIndex = 0;
    //track list
    ArrayList<Track> unShuffledTracks;
    /**
     * True from onCreate until onDestroy.
     */
    public boolean serviceRunning = false;
    /**
     * onTrackCompleted compares repeatStatus against these two modes. Any value other than 0 or 1
     * makes a finished track start again.
     */
    public final int repeatOff;
    public final int repeatAll;
    /**
     * Persisted under REPEAT_STATUS, and restored with repeatOff as the default.
     */
    public int repeatStatus;
    //Flag to check if audio focus is lost and regained
    public boolean pausedByFocus;
    /**
     * Set on the first onStartCommand and never cleared in this class.
     */
    boolean started;
    private final IBinder binder;
    /**
     * Holds the current queue, null until onCreate or a setter fills it. Most edits swap in a new
     * ArrayList copy before changing it, so a list obtained earlier from getPlaylist is not
     * touched by them. addAllToQueue and the shuffle methods change the list in place.
     */
    private ArrayList<Track> playlist;
    /**
     * setPlaylistWithOffset stores this value and the queue edits zero it. This class only exposes
     * it through getQueueOffset.
     */
    private int queueOffset;
    /**
     * setPlaylistWithStartMillis stores this value and the queue edits zero it. This class only
     * exposes it through getSeekStartMillis.
     */
    private long seekStartMillis;
    /**
     * Records whether startMusicService has been called for this run. startPlayback and playTrack
     * start the service while it is false. The stop action, the sleep timer and onDestroy clear
     * it.
     */
    private boolean serviceStarted;
    /**
     * True while playlist holds a shuffled order and unShuffledTracks holds the order it had
     * before.
     */
    private boolean shuffleEnabled;
    /**
     * Wall-clock time in ms of the last headset-hook press, used to spot a second press within 500
     * ms.
     */
    private long lastMediaButtonTime;

    /**
     * The final fields must be set here, so the binder, the session callback and the control
     * receiver are all built before any lifecycle call. Nothing is registered with the system
     * until onCreate.
     */
    public NotService() {

        repeatOff = 0;
        repeatAll = 1;
        repeatStatus = repeatOff;
        pausedByFocus = false;
        started = false;
        binder = new LocalBinder();
        playlist = null;
        queueOffset = 0;
        seekStartMillis = 0;
        serviceStarted = false;
        shuffleEnabled = false;
        mediaSessionCallback = new MediaSessionCompat.a_2() {
            @Override
            public void b() {
                super.b();
                // Starts only when focus is granted and the player is idle, so a repeated request
                // while already playing changes nothing.
                if (!requestAudioFocus()) {
                    return;
                }
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    startPlayback();
                    // Tells the app's screens to refresh their play state. The same action follows
                    // the play and pause changes elsewhere in this class.
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));

                }
            }

            @Override
            public void c() {
                super.c();
                // A double-click has already skipped to the next track, so this one pause request
                // is dropped and playback carries on.
                if (ignoreNextPause) {
                    ignoreNextPause = false;
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pausePlayback();
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));
                }
            }

            @Override
            public void d() {
                super.d();
                nextTrack();
            }

            @Override
            public void e() {
                super.e();
                previousTrack();
            }

            @Override
            public void c(String mediaId, Bundle extras) {
                super.c(mediaId, extras);
            }

            @Override
            public boolean a(Intent mediaButtonEvent) {
                String intentAction = mediaButtonEvent.getAction();

                // Only media-button intents that carry a key event are inspected. Everything else
                // goes straight to super.
                if (android.content.Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(android.content.Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return super.a(mediaButtonEvent);
                    }

                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    // Acts once per physical press: auto-repeat events from holding the key, and
                    // key-up events, are ignored.
                    if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                        switch (keycode) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                //handle double click here: skip to the next track
                                long now = System.currentTimeMillis();
                                // Two presses less than 500 ms apart count as a double-click. For
                                // example, presses at 10000 and 10350 ms skip a track, while
                                // presses at 10000 and 10600 ms do not. The time is stored in both
                                // cases, so a third quick press is compared against the second.
                                if (now - lastMediaButtonTime < 500) {
                                    ignoreNextPause = true;
                                    nextTrack();
                                }
                                lastMediaButtonTime = now;
                                break;
                        }
                    }
                }
                // super still receives every media-button intent, including the ones handled
                // above.
                return super.a(mediaButtonEvent);
            }

        };
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                String action = intent.getAction();

                // The toggle follows the player's own state, so one notification button serves
                // both play and pause. Audio focus is requested only on the start branch.
                if (action.equals("com.touch.action_play_pause")) {

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        pausePlayback();

                    } else {
                        if (!requestAudioFocus()) {
                            return;
                        }

                        mediaPlayer.start();
                        startPlayback();


                    }
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));

                } else if (action.equals("com.touch.action_next")) {

                    nextTrack();

                } else if (action.equals("com.touch.action_previous")) {

                    previousTrack();

                } else if (action.equals("com.touch.action_stop_service")) {

                    // stopForeground(true) also removes the notification. Clearing serviceStarted
                    // makes the next startPlayback or playTrack start the service again. The
                    // player is only paused here, not released.
                    stopForeground(true);
                    stopSelf();
                    serviceStarted = false;
                    mediaPlayer.pause();

                } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // A state of 0 means the headset was unplugged. A plug-in (1), or a missing
                    // extra (-1), leaves playback alone.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 0) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            pausePlayback();
                            android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));
                        }
                    }
                } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {

                    // This broadcast comes when audio output is about to move away from
                    // headphones, for example on a Bluetooth disconnect. Playback is paused only
                    // if something is playing.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        pausePlayback();
                        android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));
                    }
                }
            }
        };


    }

    public MediaPlayer getMediaPlayer() {

        return mediaPlayer;

    }

    /**
     * Returns this so that setters can be chained.
     */
    public NotService setMediaPlayer(MediaPlayer mp) {

        this.mediaPlayer = mp;
        return this;
    }

    public int getCurrentIndex() {

        return currentIndex;

    }

    /**
     * Only stores the index. Nothing is loaded or played until loadTrack or playTrack runs.
     */
    public NotService setCurrentIndex(int index) {
        currentIndex = index;
        return this;
    }

    public ArrayList<Track> getPlaylist() {

        return playlist;
    }

    public NotService setPlaylist(ArrayList<Track> plist) {

        // Stores a copy, so later additions or removals in the caller's list do not reach the
        // queue.
        playlist = new ArrayList<>(plist);
        return this;
    }

    public int getQueueOffset() {

        return queueOffset;
    }

    public long getSeekStartMillis() {
        return seekStartMillis;
    }

    public NotService setServiceStarted(boolean flag) {
        serviceStarted = flag;
        return this;
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }

    public boolean isShuffled() {

        return shuffleEnabled;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            // Regaining focus restarts only a player that a transient loss paused. In either case
            // the volume returns to full, which undoes the 0.3 duck set below.
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) return;
                else if (!mediaPlayer.isPlaying() && pausedByFocus) {
                    // Resume playback
                    mediaPlayer.start();
                    pausedByFocus = false;
                    startPlayback();
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));

                    mediaPlayer.setVolume(1.0f, 1.0f);
                } else {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            // A permanent loss pauses without setting pausedByFocus, so a later gain does not
            // resume playback on its own.
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pausePlayback();
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));

                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    // Marks this pause so the GAIN case knows to resume.
                    pausedByFocus = true;
                    pausePlayback();
                    android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));

                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer != null) mediaPlayer.setVolume(0.3f, 0.3f);
                break;

        }
    }

    @Override
    public void onCreate() {
        // Perform one-time setup procedures

        super.onCreate();
        serviceRunning = true;
        //Initialize Media Player if server started fresh
        if (mediaPlayer == null) {
            // An existing player is kept if one was injected through setMediaPlayer before
            // onCreate.
            mediaPlayer = new MediaPlayer();
        }
        //If playlist not initialized create again
        if (playlist == null) {
            // The list starts empty so that playlist is non-null even if parsing inside
            // loadPreferences fails. loadPreferences then fills it, and loadTrack prepares the
            // saved track without starting it.
            playlist = new ArrayList<>();
            loadPreferences();
            // Uses the currentIndex and seekPosition that loadPreferences restored. loadTrack
            // itself handles an index outside the list.
            loadTrack(currentIndex);
        }
        //Equalizer
        if (equalizerEnabled && equalizer == null) {
            try {
                // Priority 0 on the player's audio session ties the equalizer to this player, and
                // it must exist before any band is set. The frequencies below are in milliHertz,
                // so 60000 is 60 Hz and 14000000 is 14 kHz.
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                equalizer.setEnabled(true);
                setEqualizerBand(seekBar60Hz, 60000);
                setEqualizerBand(seekBar230Hz, 230000);
                setEqualizerBand(seekBar910Hz, 910000);
                setEqualizerBand(seekBar3600Hz, 3600000);
                setEqualizerBand(seekBar14kHz, 14000000);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                e.printStackTrace();
            }

        }
        //Bass boost
        if (bassBoostEnabled && bassBoost == null) {
            try {
                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                bassBoost.setEnabled(true);
                // The stored slider value is passed straight in as the strength. BassBoost and
                // Virtualizer accept 0 to 1000.
                bassBoost.setStrength((short) bassBoostStrength);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                e.printStackTrace();
            }

        }
        //Virtualizer
        if (virtualizerEnabled && virtualizer == null) {
            try {
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                virtualizer.setEnabled(true);
                virtualizer.setStrength((short) virtualizerStrength);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                e.printStackTrace();
            }

        }
        //Broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        // The four notification button actions, plus the system headset-plug and noisy-output
        // events, all go to controlReceiver. onDestroy unregisters it.
        intentFilter.addAction("com.touch.action_play_pause");
        intentFilter.addAction("com.touch.action_next");
        intentFilter.addAction("com.touch.action_previous");
        intentFilter.addAction("com.touch.action_stop_service");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(controlReceiver, intentFilter);

        ComponentName mediaButtonReceiver;

        // Lollipop and later route media buttons to the support library's MediaButtonReceiver.
        // Older versions use the app's own RemoteControlReceiver component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        } else {
            mediaButtonReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        }
        mediaSession = new MediaSessionCompat(this, "PlayerService", mediaButtonReceiver, null);
        // The transport callback is attached only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.a(mediaSessionCallback);
        }
        mediaSession.a(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Throws IndexOutOfBoundsException when the restored index does not fit the playlist, for
        // example when the playlist is empty. In that case the session starts without metadata.
        try {
            updateMediaSession(true);
        } catch (IndexOutOfBoundsException i) {
            i.printStackTrace();
        }
        //Audio focus
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for permanent focus as soon as the service is created, before anything plays. The
        // result is not checked here.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaSession.a(true);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start first rebuilds the foreground notification and then handles any widget
        // action carried by the intent.
        started = true;

        try {
            showNotification();
            Log.i("NotCheck", "onStartCommand: createNotification called");
        } catch (IndexOutOfBoundsException i) {
            if (playlist.isEmpty()) {
                playlist = MediaUtils.getAllTracks(getApplicationContext());
                if (!playlist.isEmpty()) showNotification();
                else Toast.makeText(getApplicationContext(), "No tracks found.", Toast.LENGTH_SHORT).show();
            }
        }

        try {
            // A null intent makes getAction throw NullPointerException, which the catch at the end
            // absorbs.
            if ("com.touch.widget.play".equals(intent.getAction())) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    pausePlayback();

                } else {
                    if (!requestAudioFocus()) {
                        // Without focus the toggle does nothing, and no refresh action is sent.
                        return super.onStartCommand(intent, flags, startId);
                    }

                    mediaPlayer.start();
                    startPlayback();


                }
                android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));


            } else if ("com.touch.widget.next".equals(intent.getAction())) {

                nextTrack();
            } else if ("com.touch.widget.previous".equals(intent.getAction())) {

                previousTrack();
            } else if ("com.touch.widget.fast.forward".equals(intent.getAction())) {

                // Skips 5 s ahead, capped at the duration. For example, at 178000 ms in a 180000
                // ms track the target 183000 is past the end, so it seeks to 180000.
                int val = mediaPlayer.getCurrentPosition() + 5000;
                if (val <= mediaPlayer.getDuration()) mediaPlayer.seekTo(val);
                else mediaPlayer.seekTo(mediaPlayer.getDuration());
            } else if ("com.touch.widget.rewind".equals(intent.getAction())) {

                // Goes back 5 s, floored at 0. For example, at 3000 ms the target -2000 becomes 0.
                int val = mediaPlayer.getCurrentPosition() - 5000;
                if (val >= 0) mediaPlayer.seekTo(val);
                else mediaPlayer.seekTo(0);
            }
        } catch (NullPointerException | IndexOutOfBoundsException n) {
            n.printStackTrace();
        }

        // The superclass's return value decides how the system restarts this service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests permanent music focus with this service as the listener and returns true only when
     * the request is granted. Callers skip starting the player on false.
     */
    public boolean requestAudioFocus() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void startPlayback() {
        // Does nothing with an empty queue, because the notification below reads
        // playlist.get(currentIndex).
        if (playlist.isEmpty()) return;
        // The first play starts the service, and its onStartCommand builds the notification. Later
        // plays only redraw the notification with the pause icon.
        if ((!serviceStarted) && !playlist.isEmpty()) {
            startMusicService();
        } else {
            updateNotification(true);

        }
        // Passes STATE_PLAYING with position 0 and speed 1.0 to the session, together with the
        // transport action flags it accepts.
        mediaSession.a(new PlaybackStateCompat.a_2()
                .a(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .a(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP)
                .a());


        updateWidget(true);
    }

    public void pausePlayback() {
        if (playlist.isEmpty()) return;

        // Uses the same action flags as startPlayback, but with STATE_PAUSED and speed 0. The
        // notification and widget then switch to the play icon.
        mediaSession.a(new PlaybackStateCompat.a_2()
                .a(PlaybackStateCompat.STATE_PAUSED, 0, 0f)
                .a(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_STOP)
                .a());

        updateNotification(false);


        updateWidget(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must run before the player is released, because it reads
        // mediaPlayer.getCurrentPosition().
        savePreferences();
        serviceRunning = false;

        serviceStarted = false;
        mediaPlayer.stop();
        mediaPlayer.release();
        // With mediaPlayer set to null, the null checks in onAudioFocusChange and in the sleep
        // timer skip it from now on.
        mediaPlayer = null;
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(controlReceiver);
        if (mediaSession != null) mediaSession.a();

        // Release audio effects
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }

    }

    /**
     * Builds the foreground notification with both collapsed and expanded layouts and points every
     * button at a broadcast that controlReceiver handles. It always shows the pause icon, since it
     * runs when the service starts. It throws IndexOutOfBoundsException when currentIndex is
     * outside the playlist.
     */
    public void showNotification() {

        z.b_2 notifBuilder = new z.b_2(getApplicationContext(), "Tf_music");
        notifBuilder.a(true);
        notifBuilder.b(false);
        notifBuilder.a(R.drawable.ic_notific);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Tapping the notification body opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifBuilder.a(resultPendingIntent);

        notificationView = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);
        expandedNotificationView = new RemoteViews(getPackageName(), R.layout.notification_custom_expanded_layout);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            expandedNotificationView.setInt(R.id.notification_expanded_main_layout,"setBackgroundColor",Color.DKGRAY);
            notificationView.setInt(R.id.notification_base , "setBackgroundColor", Color.DKGRAY);
        }

        Intent previousIntent = new Intent();
        previousIntent.setAction("com.touch.action_previous");
        // All four broadcasts use request code 0, yet they remain separate PendingIntents because
        // their actions differ.
        PendingIntent pPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                previousIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_base_previous, pPreviousIntent);
        expandedNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pPreviousIntent);

        Intent playPauseIntent = new Intent();
        playPauseIntent.setAction("com.touch.action_play_pause");
        PendingIntent pPlayPause = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_base_play, pPlayPause);
        expandedNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_play, pPlayPause);

        Intent iNext = new Intent();
        iNext.setAction("com.touch.action_next");
        PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, iNext, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_base_next, pNext);
        expandedNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_next, pNext);

        Intent iStopService = new Intent();
        iStopService.setAction("com.touch.action_stop_service");
        PendingIntent pStopService = PendingIntent.getBroadcast(getApplicationContext(), 0, iStopService, 0);
        notificationView.setOnClickPendingIntent(R.id.notification_base_collapse, pStopService);
        expandedNotificationView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pStopService);

        //Play_ Pause button
        notificationView.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
        expandedNotificationView.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);

        notificationView.setTextViewText(R.id.notification_base_line_one, playlist.get(currentIndex).getTitle());
        notificationView.setTextViewText(R.id.notification_base_line_two, playlist.get(currentIndex).getArtist());

        expandedNotificationView.setTextViewText(R.id.notification_expanded_base_line_one, playlist.get(currentIndex).getTitle());
        expandedNotificationView.setTextViewText(R.id.notification_expanded_base_line_two, playlist.get(currentIndex).getArtist());


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //From jelly bean on also set the expanded view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notifBuilder.a(notificationView);
            Notification notification = notifBuilder.a();
            // From Android O every notification must belong to a channel. This creates the silent,
            // badge-free 'Tf_music' channel named by the builder before startForeground posts the
            // notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel musicChannel = new NotificationChannel("Tf_music","Music_field", NotificationManager.IMPORTANCE_DEFAULT);
                musicChannel.setShowBadge(false);
                musicChannel.setSound(null,null);
                notificationManager.createNotificationChannel(musicChannel);
            }
            notification.bigContentView = expandedNotificationView;
            // Replaces the builder's flags so the notification stays ongoing, cannot be cleared by
            // the user, and is marked as a foreground-service notification.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            // The same id 147 is passed to the t requests below and is used again by
            // updateNotification.
            startForeground(147, notification);
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(notificationView, R.id.notification_base_image, 147, notification);
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(expandedNotificationView, R.id.notification_expanded_base_image, 147, notification);
        } else {
            // Before Jelly Bean only the collapsed view is set, and no channel is created.
            notifBuilder.a(notificationView);
            Notification notification = notifBuilder.a();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            startForeground(147, notification);

            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(notificationView, R.id.notification_base_image, 147, notification);
        }
    }

    /**
     * Starts this same service by intent so that it keeps running while unbound. On O and later it
     * goes through a_2.a, and on earlier versions through startService. The flag is set at once,
     * before onStartCommand runs.
     */
    public void startMusicService() {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.support.v4.content.a_2.a(getApplicationContext(),
                    new Intent(getApplicationContext(), NotService.class));
        } else {
            startService(new Intent(getApplicationContext(), NotService.class));
        }
        serviceStarted = true;

    }

    /**
     * Rebuilds both views from scratch with the current track and a play or pause icon. Unlike
     * showNotification, it adds the album line to the expanded view and does not call
     * startForeground. It throws IndexOutOfBoundsException for an index outside the playlist.
     */
    public void updateNotification(boolean playing) {

        Log.d("NotCheck", "updateCurrentNotification: ");

        //Building a new notification and adding custom views in it.
        z.b_2 notifBuilder = new z.b_2(getApplicationContext(), "Tf_music");
        notifBuilder.a(true);
        notifBuilder.b(false);
        notifBuilder.a(R.drawable.ic_notific);
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        notifBuilder.a(resultPendingIntent);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);
        RemoteViews expandedViews = new RemoteViews(getPackageName(), R.layout.notification_custom_expanded_layout);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            expandedViews.setInt(R.id.notification_expanded_main_layout,"setBackgroundColor",Color.DKGRAY);
            views.setInt(R.id.notification_base , "setBackgroundColor", Color.DKGRAY);
        }


        Intent previousIntent = new Intent();
        previousIntent.setAction("com.touch.action_previous");
        PendingIntent pPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                previousIntent, 0);
        views.setOnClickPendingIntent(R.id.notification_base_previous, pPreviousIntent);
        expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pPreviousIntent);

        Intent playPauseIntent = new Intent();
        playPauseIntent.setAction("com.touch.action_play_pause");
        PendingIntent pPlayPause = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, 0);
        views.setOnClickPendingIntent(R.id.notification_base_play, pPlayPause);
        expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pPlayPause);

        Intent iNext = new Intent();
        iNext.setAction("com.touch.action_next");
        PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, iNext, 0);
        views.setOnClickPendingIntent(R.id.notification_base_next, pNext);
        expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, pNext);

        Intent iStopService = new Intent();
        iStopService.setAction("com.touch.action_stop_service");
        PendingIntent pStopService = PendingIntent.getBroadcast(getApplicationContext(), 0, iStopService, 0);
        views.setOnClickPendingIntent(R.id.notification_base_collapse, pStopService);
        expandedViews.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pStopService);

        views.setTextViewText(R.id.notification_base_line_one, playlist.get(currentIndex).getTitle());
        views.setTextViewText(R.id.notification_base_line_two, playlist.get(currentIndex).getArtist());

        expandedViews.setTextViewText(R.id.notification_expanded_base_line_one, playlist.get(currentIndex).getTitle());
        expandedViews.setTextViewText(R.id.notification_expanded_base_line_two, playlist.get(currentIndex).getArtist());
        // Only the expanded layout shows the album name.
        expandedViews.setTextViewText(R.id.notification_expanded_base_line_three, playlist.get(currentIndex).getAlbum());


        //Play_ Pause button
        if (playing) {

            views.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            expandedViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);

        } else {

            views.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            expandedViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notifBuilder.a(views);
            Notification notification = notifBuilder.a();
            notification.bigContentView = expandedViews;
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(views, R.id.notification_base_image, 147, notification);
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(expandedViews, R.id.notification_expanded_base_image, 147, notification);
        } else {

            notifBuilder.a(views);
            Notification notification = notifBuilder.a();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.get(currentIndex).getAlbumId())).b(R.drawable.ic_default_album).a(views, R.id.notification_base_image, 147, notification);
        }


    }

    /**
     * Wraps around at the end: on the last index it plays index 0, so with 5 tracks index 4 goes
     * to 0. reset() is needed first because MediaPlayer accepts a new data source only in the idle
     * state.
     */
    public void nextTrack() {

        if (currentIndex < playlist.size() - 1) {
            mediaPlayer.reset();
            playTrack(currentIndex + 1);
        } else {
            mediaPlayer.reset();
            playTrack(0);
        }
    }

    /**
     * Wraps the other way: index 0 goes to size - 1, so with 5 tracks index 0 goes to 4. The
     * player is reset for the same reason as in nextTrack.
     */
    public void previousTrack() {

        if (currentIndex > 0) {
            mediaPlayer.reset();
            playTrack(currentIndex - 1);
        } else {
            mediaPlayer.reset();
            playTrack(playlist.size() - 1);
        }

    }

    /**
     * Replaces the queue with a copy, records a start index and clears the start time. Neither
     * playback nor currentIndex changes here.
     */
    public void setPlaylistWithOffset(ArrayList<Track> plist, int index) {

        playlist = new ArrayList<>(plist);
        queueOffset = index;
        seekStartMillis = 0;
    }

    /**
     * Replaces the queue with a copy, records a start time and clears the start index. Playback is
     * left as it is.
     */
    public void setPlaylistWithStartMillis(ArrayList<Track> plist, long startMillis) {

        playlist = new ArrayList<>(plist);
        seekStartMillis = startMillis;
        queueOffset = 0;

    }

    /**
     * Prepares the track at index and seeks to seekPosition without starting it, so the player is
     * ready for a later start(). An index outside the list sends the no-tracks action. Failures
     * from setDataSource and from prepare are only logged.
     */
    public void loadTrack(int index) {

        currentIndex = index;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(playlist.get(index).getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException i) {
            android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_no_tracks"));
            i.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // seekPosition comes from SEEK_TO in preferences, so playback resumes where the last saved
        // session stopped.
        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
    }

    /**
     * Expects a reset player. It sets the source, prepares, and attaches the start and completion
     * listeners. It then refreshes the notification (or starts the service), the widget and the
     * session, and finally sends action_update_play_screen. Errors from the source or from prepare
     * do not stop the UI refresh.
     */
    public void playTrack(int index) {
        currentIndex = index;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Sets full volume, which clears any leftover duck from a focus change.
        mediaPlayer.setVolume(1.0f, 1.0f);
        try {
            mediaPlayer.setDataSource(playlist.get(index).getPath());
        } catch (IOException e) {
            // Only an IOException shows a toast. Other setDataSource failures are dropped
            // silently.
            Toast.makeText(getApplicationContext(), "Unable to play " + playlist.get(index).getTitle(), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {

        }
        try {
            mediaPlayer.prepare();
        } catch (Exception ignored) {
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                mediaPlayer.start();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();

            }
        });

        // Same rule as in startPlayback: the first track played starts the service, and after that
        // only the notification is redrawn.
        if ((!serviceStarted) && !playlist.isEmpty()) {
            startMusicService();
        } else {
            try {
                updateNotification(true);
            } catch (IndexOutOfBoundsException i) {
                i.printStackTrace();
            }
        }
        updateWidget(true);

        try {
            updateMediaSession(true);
        } catch (IndexOutOfBoundsException i) {
            i.printStackTrace();
        }
        android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_update_play_screen"));
    }

    /**
     * Appends the track to the end of a fresh copy of the queue. In shuffle mode it is also
     * appended to the unshuffled order, so unshuffling keeps it.
     */
    public void addToQueue(Track track) {

        playlist = new ArrayList<>(playlist);
        playlist.add(track);
        seekStartMillis = 0;
        queueOffset = 0;
        if (shuffleEnabled)
            unShuffledTracks.add(track);
        Toast.makeText(getApplicationContext(), "Added to queue", Toast.LENGTH_SHORT).show();
    }

    public void resetPlaybackOffset() {

        seekStartMillis = 0;
        queueOffset = 0;

    }

    /**
     * Inserts the track right after the playing one: with currentIndex 2 it lands at index 3, and
     * every later track shifts by one. An empty queue gets it at index 0 with currentIndex
     * pointing at it. In shuffle mode it goes to the end of the unshuffled order rather than next.
     */
    public void addToPlayNext(Track track) {

        playlist = new ArrayList<>(playlist);
        if (!playlist.isEmpty())
            playlist.add(currentIndex + 1, track);
        else {
            playlist.add(0, track);
            currentIndex = 0;
        }

        if (shuffleEnabled)
            unShuffledTracks.add(track);

        seekStartMillis = 0;
        queueOffset = 0;

        Toast.makeText(getApplicationContext(), "Added to play next", Toast.LENGTH_SHORT).show();

    }

    /**
     * Works like addToPlayNext for a whole list and keeps its order. With currentIndex 2 and three
     * tracks, they fill indices 3 to 5.
     */
    public void addAllToPlayNext(ArrayList<Track> tracks) {

        playlist = new ArrayList<>(playlist);
        if (!playlist.isEmpty())
            playlist.addAll(currentIndex + 1, tracks);
        else {
            playlist.addAll(0, tracks);
            currentIndex = 0;
        }
        seekStartMillis = 0;
        queueOffset = 0;
        if (shuffleEnabled)
            unShuffledTracks.addAll(tracks);

        Toast.makeText(getApplicationContext(), tracks.size() + " Songs added to play next", Toast.LENGTH_SHORT).show();

    }

    /**
     * Swaps in a copy of the same tracks and clears both offsets.
     */
    public void refreshPlaylist() {

        playlist = new ArrayList<>(playlist);
        seekStartMillis = 0;
        queueOffset = 0;
    }

    /**
     * Appends in place, without the copy that the other queue edits make.
     */
    public void addAllToQueue(ArrayList<Track> tracks) {

        playlist.addAll(tracks);
        seekStartMillis = 0;
        queueOffset = 0;

        if (shuffleEnabled)
            unShuffledTracks.addAll(tracks);
        Toast.makeText(getApplicationContext(), tracks.size() + " Added to queue", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saves the current order, shuffles the queue in place and starts from the new first track.
     * reset() must come before playTrack.
     */
    public void shuffleAndPlay() {

        unShuffledTracks = new ArrayList<>(playlist);
        Collections.shuffle(playlist);
        shuffleEnabled = true;

        seekStartMillis = 0;
        queueOffset = 0;
        mediaPlayer.reset();
        playTrack(0);
    }

    /**
     * Keeps the playing track current while the rest is shuffled: currentIndex moves to wherever
     * that track landed. For example, [A, B, C] at index 1 (B) shuffled into [C, A, B] gives index
     * 2. indexOf matches with Track.equals.
     */
    public void shufflePlaylist() {

        unShuffledTracks = new ArrayList<>(playlist);
        Collections.shuffle(playlist);
        shuffleEnabled = true;
        Track track = unShuffledTracks.get(currentIndex);
        currentIndex = playlist.indexOf(track);

        seekStartMillis = 0;
        queueOffset = 0;

    }

    /**
     * Restores the saved order and looks up the playing track in it with indexOf. If that fails,
     * it takes the first track with the same title. If no title matches either, currentIndex stays
     * as it was.
     */
    public void unshufflePlaylist() {

        Track playingTrack = playlist.get(currentIndex);
        playlist = null;
        playlist = unShuffledTracks;
        shuffleEnabled = false;

        int index = playlist.indexOf(playingTrack);
        if (index == -1) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playingTrack.getTitle().equals(playlist.get(i).getTitle())) {

                    currentIndex = i;
                    break;
                }
            }
        } else {

            currentIndex = index;
        }

    }

    /**
     * Mirrors a removal from the queue into the saved unshuffled order. Does nothing when no saved
     * order exists.
     */
    public void removeFromUnShuffled(Track track) {

        if (unShuffledTracks != null)
            unShuffledTracks.remove(track);

    }

    /**
     * Writes the queue as the string from serializer.a, together with the index, position, shuffle
     * state and repeat mode. The unshuffled order is written only while shuffle is on. apply()
     * writes to disk in the background. loadPreferences reads the same keys.
     */
    public void savePreferences() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        final com.google.a.e serializer = new com.google.a.e();

        String tracksJson = serializer.a(playlist);
        //Track data and index
        editor.putString("TRACKS", tracksJson);
        editor.putInt("CURRENT_SONG_INDEX", currentIndex);
        // Needs a live player, which is why onDestroy calls this before releasing the player.
        editor.putInt("SEEK_TO", mediaPlayer.getCurrentPosition());
        editor.putBoolean("SHUFFLE_STATUS", shuffleEnabled);
        editor.putInt("REPEAT_STATUS", repeatStatus);

        if (shuffleEnabled) {
            String plistJson = serializer.a(unShuffledTracks);
            editor.putString("unShuffledTracks", plistJson);
        }
        editor.apply();
    }

    /**
     * Restores what savePreferences wrote, plus the effect settings. A missing, empty or
     * unparsable queue falls back to every track MediaUtils finds, at index 0, and in that case
     * the index, position and shuffle state are not restored.
     */
    public void loadPreferences() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final com.google.a.e serializer = new com.google.a.e();

        String listJson = pref.getString("TRACKS", "");
        Type listType = new com.google.a.c.a_2<ArrayList<Track>>(){}.b();
        try {
            playlist = (ArrayList<Track>) serializer.a(listJson, listType);
        } catch (p | NumberFormatException e) {
            e.printStackTrace();
        }

        if (playlist== null || playlist.isEmpty()){
            playlist = MediaUtils.getAllTracks(getApplicationContext());
            currentIndex = 0;
        }
        else{
            currentIndex = pref.getInt("CURRENT_SONG_INDEX", 0);
            seekPosition = pref.getInt("SEEK_TO", 0);
            shuffleEnabled = pref.getBoolean("SHUFFLE_STATUS", false);
        }

        // The repeat mode is restored even when the queue fell back to a scan.
        repeatStatus = pref.getInt("REPEAT_STATUS", repeatOff);

        if (shuffleEnabled) {
            // Read only when shuffle was restored as on. Otherwise unShuffledTracks stays null
            // until the next shuffle.
            unShuffledTracks = (ArrayList<Track>) new com.google.a.e().a(pref.getString("unShuffledTracks", ""), new com.google.a.c.a_2<ArrayList<Track>>(){}.b());
        }

        //Equalizer
        equalizerEnabled = pref.getBoolean("EQUALIZER_SWITCH", false);
        // Sliders default to 0 and switches to false, so without saved settings no effect is
        // created.
        seekBar60Hz = pref.getInt("SEEKBAR_60HZ", 0);
        seekBar230Hz = pref.getInt("SEEKBAR_230HZ", 0);
        seekBar910Hz = pref.getInt("SEEKBAR_910HZ", 0);
        seekBar3600Hz = pref.getInt("SEEKBAR_3_6KHZ", 0);
        seekBar14kHz = pref.getInt("SEEKBAR_14KHZ", 0);
        bassBoostEnabled = pref.getBoolean("BASS_BOOST_SWITCH", false);
        virtualizerEnabled = pref.getBoolean("VIRTUALIZER_SWITCH", false);
        bassBoostStrength = pref.getInt("BASS_SEEK_POSITION", 0);
        virtualizerStrength = pref.getInt("VIRTUALIZER_SEEK_POSITION", 0);

    }

    /**
     * With repeat off, playback advances until the last track and then stays paused there.
     * repeatAll wraps around through nextTrack. Any other value starts the same track again.
     */
    public void onTrackCompleted() {

        if (repeatStatus == repeatOff) {
            if (currentIndex < playlist.size() - 1) {
                mediaPlayer.reset();
                playTrack(currentIndex + 1);
            } else {
                // The player has already stopped at the end of the track, so this only gives the
                // session, notification and widget their paused state.
                pausePlayback();
                android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));
            }
        } else if (repeatStatus == repeatAll) nextTrack();
        else mediaPlayer.start();

    }

    /**
     * Builds the widget_lay views with the title and a play or pause icon. An empty queue pushes
     * them directly through updateAppWidget; otherwise they go to t together with the album URI, a
     * 100 by 100 size and the widget ids.
     */
    public void updateWidget(boolean playing) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_lay);

        try {
            remoteViews.setTextViewText(R.id.widget_textView_track_title, playlist.get(currentIndex).getTitle());
        } catch (IndexOutOfBoundsException e) {
            if (playlist.isEmpty())
                remoteViews.setTextViewText(R.id.widget_textView_track_title, "");
            else
                remoteViews.setTextViewText(R.id.widget_textView_track_title, playlist.get(playlist.size() - 1).getTitle());
            e.printStackTrace();
        }

        if (playing)
            remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_pause_white_48dp);
        else
            remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.ic_play_arrow_white_48dp);


        ComponentName watchWidget = new ComponentName(getApplication(), TouchPlayAppWidgetProvider.class);

        // The album index is clamped in the same way: with 3 tracks and currentIndex 5, the art
        // comes from index 2.
        if (playlist.isEmpty())
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        else
            t.a(getApplicationContext()).a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex >= 0 && currentIndex < playlist.size() ? currentIndex : playlist.size() - 1).getAlbumId())).b(R.drawable.ic_default_album).a(100, 100).a(remoteViews, R.id.widget_imageView_album_art, appWidgetManager.getAppWidgetIds(watchWidget));

    }

    /**
     * Maps a slider position from 0 to 31 onto a band level in millibels. 16 is flat and each step
     * is 100 mB (1 dB); 0 would give -1600 but is pinned at -1500. For example, 10 gives
     * -(16-10)*100 = -600 and 31 gives +1500. Values outside 0 to 31 leave the band untouched, and
     * a null equalizer is caught and ignored.
     */
    private void setEqualizerBand(int seekBarValue, int frequency) {

        try {
            // getBand takes a frequency in milliHertz and returns the index of the band that
            // contains it.
            short band = equalizer.getBand(frequency);
            if (seekBarValue >= 0 && seekBarValue <= 31) {
                if (seekBarValue == 16) equalizer.setBandLevel(band, (short) 0);
                else if (seekBarValue < 16) {
                    if (seekBarValue == 0) equalizer.setBandLevel(band, (short) -1500);
                    else equalizer.setBandLevel(band, (short) (-(16 - seekBarValue) * 100));
                } else if (seekBarValue > 16)
                    equalizer.setBandLevel(band, (short) ((seekBarValue - 16) * 100));
            }
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * This throws IndexOutOfBoundsException when currentIndex is outside the playlist. onCreate and
     * playTrack catch it.
     */
    private void updateMediaSession(boolean playing) {

        int state = PlaybackStateCompat.STATE_PAUSED;

        if (playing) {

            state = PlaybackStateCompat.STATE_PLAYING;

        }

        // Unlike startPlayback, this leaves out ACTION_PLAY_PAUSE and reports position 1.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.a_2()
                .a(PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .a(state, 1, 1.0f)
                .a();

        mediaSession.a(playbackStateCompat);

        //album image
        final MediaMetadataCompat.a_2 metadataBuilder = new MediaMetadataCompat.a_2();

        // The text fields are set now, but the metadata reaches the session only from the
        // overrides below. Nothing is published until one of them runs.
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ARTIST, playlist.get(currentIndex).getArtist());
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM, playlist.get(currentIndex).getAlbum());
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_TITLE, playlist.get(currentIndex).getTitle());
        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_DURATION, playlist.get(currentIndex).getDuration());

        t.a(getApplicationContext())
                .a(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.get(currentIndex).getAlbumId()))
                .b(R.drawable.ic_default)
                .a(new ad() {
                    @Override
                    public void a(Bitmap bitmap, t.d from) {

                        // Stores an immutable RGB_565 copy of the bitmap, then publishes the
                        // metadata built so far.
                        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(Bitmap.Config.RGB_565, false));
                        mediaSession.a(metadataBuilder.a());

                    }

                    @Override
                    public void a(Drawable placeHolderDrawable) {

                        // Converts the drawable through MediaUtils.drawableToBitmap and publishes
                        // it in the same way.
                        metadataBuilder.a(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, MediaUtils.drawableToBitmap(placeHolderDrawable).copy(Bitmap.Config.RGB_565, false));
                        mediaSession.a(metadataBuilder.a());

                    }

                    // This override leaves the session metadata unchanged.
                    @Override
                    public void b(Drawable errorDrawable) {

                    }
                });


    }

    //start sleep timer, to put playback to rest after given period
    public void startSleepTimer(final int min) {
        // For example, 30 minutes gives 1800000 ms, counted down in 1000 ms ticks.
        long minutesInMilli = TimeUnit.MINUTES.toMillis(min);

        sleepTimer = new CountDownTimer(minutesInMilli, 1000) {
            @Override
            public void onTick(long l) {
                // Set on every tick and cleared again in onFinish.
                timerRunning = true;
            }

            @Override
            public void onFinish() {
                timerRunning = false;
                android.support.v4.content.c.a(getApplicationContext()).a(new Intent("com.touch.action_activity_play"));
                // Stops the service only if music is still playing when the time runs out. A
                // paused player leaves the service and its notification up, although the refresh
                // action above is still sent.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    stopForeground(true);
                    savePreferences();
                    serviceStarted = false;
                    stopSelf();
                }
            }
        };
        sleepTimer.start();
    }

    /**
     * Returned by onBind. getService hands bound clients in the same process the running service
     * object, so they can call its methods directly.
     */
    public class LocalBinder extends Binder {
        public NotService getService() {
            return NotService.this;
        }
    }

}
