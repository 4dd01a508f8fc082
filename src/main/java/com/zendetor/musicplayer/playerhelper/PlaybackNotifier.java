package com.zendetor.musicplayer.playerhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.zendetor.musicplayer.MainActivity;
import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.CustomClass.Track;

/**
 * Builds playback notifications with custom collapsed and expanded layouts whose buttons send
 * media button intents to the service.
 */
class PlaybackNotifier {
    private static final String TAG;
    private static final String NOTIFICATION_PLAYBACK_CHANNEL = "com.zendetor.musicplayer.channel";
    private final PlaybackService service;
    private final NotificationManager notificationManager;

    static {
        // Runs once when the class loads, before any notification is built.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        TAG = PlaybackNotifier.class.getSimpleName();
    }

    PlaybackNotifier(PlaybackService service) {
        this.service = service;

        this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears every notification this app has posted, including any left by an earlier service
        // instance.
        this.notificationManager.cancelAll();
    }

    NotificationManager getNotificationManager() {
        return this.notificationManager;
    }

    /**
     * Variant built from a Track, showing its title and artist.
     */
    Notification buildTrackNotification(Track track, PlaybackStateCompat state, MediaSessionCompat.Token token, Bitmap albumArt) {
        NotificationCompat.Builder builder = this.buildNotification(state, token, state.getState() == PlaybackStateCompat.STATE_PLAYING, track.getTitle(), track.getArtist(), albumArt);

        Notification notification = builder.build();
        // Assignment replaces every flag the builder set, leaving only auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        return notification;
    }


    /**
     * Variant built from session metadata; title and artist come from metadata keys and may be
     * null.
     */
    Notification buildNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token, Bitmap albumArt) {
        boolean isPlaying = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        metadata.getDescription();
        NotificationCompat.Builder builder = this.buildNotification(state, token, isPlaying, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE), metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), albumArt);

        Notification notification = builder.build();
        // Assignment replaces builder-set flags; insistent repeats any alert sound until the
        // notification is cancelled or the shade is opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        return notification;
    }

    private boolean supportsNotificationChannels() {
        // NotificationChannel exists only from API 26; older devices skip channel creation.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }


    /**
     * Creates the channel only once. After creation Android ignores later changes to importance,
     * lights or vibration, so edits here reach only devices where the channel does not exist yet.
     * Low importance means no sound on API 26 and later.
     */
    private void createNotificationChannel() {

        // The id of the channel.
        String id = NOTIFICATION_PLAYBACK_CHANNEL;
        if (notificationManager.getNotificationChannel(id) == null) {
            String description = "Zendetor MediaPlayer";
            String channelName = "PlaybackMediaSession";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(id, channelName, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }



    }

    /**
     * isPlaying true means playing: it shows the pause icon and binds the pause intent; false shows
     * play.
     */
    private RemoteViews buildExpandedView(Bitmap albumArt, String title, String artist, boolean isPlaying) {
        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews expandedView = new RemoteViews(service.getPackageName(), R.layout.notification_custom_expanded_layout);
        // Set Album art
        expandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
        // Set Song Title
        expandedView.setTextViewText(R.id.notification_expanded_base_line_one, title);
        // Set Song Info
        expandedView.setTextViewText(R.id.notification_expanded_base_line_two, artist);
        // Set Close button image
        expandedView.setImageViewResource(R.id.notification_expanded_base_collapse, R.drawable.ic_close_white_18dp);
        // Set play/pause action image
        expandedView.setImageViewResource(R.id.notification_expanded_base_play,
                (isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp));

        // Set pending intents that perform actions
        // SkipToPrevious = 16 constant in media session that used to perform actions
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        // PlayPause = 2 is intent action to pause and 4 to play so we provide according to state
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, (isPlaying ? MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE) : MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY)));
        // SkipToNext = 32 constant in media session that used to perform actions
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        //Stop = 1 constant in media session, bound to the close button
        expandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP));
        return expandedView;
    }

    /**
     * title fills line one and artist fills line two; callers pass the track title and artist
     * in that order.
     */
    private NotificationCompat.Builder buildNotification(PlaybackStateCompat state, MediaSessionCompat.Token token, boolean isPlaying, String title
            , String artist, Bitmap albumArt) {
        if (this.supportsNotificationChannels()) {
            this.createNotificationChannel();
        }

        // Custom collapsed Notification view
        RemoteViews collapsedView = new RemoteViews(service.getPackageName(), R.layout.notification_custom_layout);
        // Set Album art
        collapsedView.setImageViewBitmap(R.id.notification_base_image, albumArt);
        // Set Song Title
        collapsedView.setTextViewText(R.id.notification_base_line_one, title);
        // Set Song Info
        collapsedView.setTextViewText(R.id.notification_base_line_two, artist);
        // Set Close button image
        collapsedView.setImageViewResource(R.id.notification_base_collapse, R.drawable.ic_close_white_18dp);
        // Set play/pause action image
        collapsedView.setImageViewResource(R.id.notification_base_play,
                (isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp));

        // Set pending intents that perform actions
        // SkipToPrevious = 16 constant in media session that used to perform actions
        collapsedView.setOnClickPendingIntent(R.id.notification_base_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        // PlayPause = 2 is intent action to pause and 4 to play so we provide according to state
        collapsedView.setOnClickPendingIntent(R.id.notification_base_play, (isPlaying ? MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PAUSE) : MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY)));
        // SkipToNext = 32 constant in media session that used to perform actions
        collapsedView.setOnClickPendingIntent(R.id.notification_base_next, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        //Stop = 1 constant in media session, bound to the close button
        collapsedView.setOnClickPendingIntent(R.id.notification_base_collapse, MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP));


        // Must use the same channel id created above, or on API 26 and later the notification is
        // not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_PLAYBACK_CHANNEL);

        // Set collapsed notification view
        builder.setSmallIcon(R.drawable.ic_notific);
        builder.setCustomContentView(collapsedView);

        // Set expanded notification view
        builder.setCustomBigContentView(buildExpandedView(albumArt, title, artist, isPlaying));

        // Priority counts only below API 26; from 26 the channel's low importance applies.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Intent to start app on notification tap
        Intent launchIntent = new Intent(service, MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across rebuilds.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        return builder;
    }
}
