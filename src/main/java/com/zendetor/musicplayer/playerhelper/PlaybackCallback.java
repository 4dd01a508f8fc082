/*
 * Receives published playback states and end-of-track events; PlaybackController invokes both from
 * its player.
 */
package com.zendetor.musicplayer.playerhelper;

import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackCallback {
    public abstract void onPlaybackStateChanged(PlaybackStateCompat state);

    public abstract void onPlaybackCompleted();
}
