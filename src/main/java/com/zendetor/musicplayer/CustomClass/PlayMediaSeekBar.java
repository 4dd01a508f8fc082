/*
 * Keeps a seek bar and a time label in step with a MediaControllerCompat's playback state and the
 * current track's duration. A static callback, holding the bar only weakly, resets progress on
 * each state change and, while playing, runs a linear ValueAnimator from the reported position to
 * the bar's max, so the thumb moves between updates and each frame rewrites the label. Touching
 * the bar sets userSeeking, which stops the animation, and releasing it sends the thumb position
 * to the controller as a seek. setMediaController must supply the label before any callback fires,
 * since every update writes to it.
 */
package com.zendetor.musicplayer.CustomClass;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zendetor.musicplayer.MediaUtils;

import java.lang.ref.WeakReference;

/**
 * Seek bar that follows a media controller's playback state. It animates progress between state
 * updates and passes the dropped thumb position to the controller through getTransportControls().seekTo().
 */
public class PlayMediaSeekBar extends AppCompatSeekBar {

    private static final String TAG = "PlayMediaSeekBar";

    /**
     * Controller whose callbacks drive the bar; while it is null a dropped thumb position is not
     * sent anywhere.
     */
    private MediaControllerCompat mediaController;
    /**
     * Animator for the current playing stretch; it is cancelled and replaced on every state change
     * and stays null while not playing.
     */
    private ValueAnimator progressAnimator;
    /**
     * True from touch start until the drop, which is handed to a controller if one is set. While it
     * is set, a running progress animation cancels itself on its next frame.
     */
    private boolean userSeeking = false;
    /**
     * Kept so the exact instance registered with mediaController can be unregistered later.
     */
    private PlaybackCallback callback;
    private TextView timeText;

    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    public PlayMediaSeekBar(Context context) {
        super(context);
        // Installed through super because this class's own setOnSeekBarChangeListener throws.
        super.setOnSeekBarChangeListener(seekListener);
    }

    public PlayMediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(seekListener);
    }

    public PlayMediaSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * The bar's only listener; plain progress changes are ignored, and only touch start and
     * release matter.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Do Nothing
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaController != null) {
                // Progress is set from the state's position, so the dropped value is already in
                // the units seekTo expects.
                mediaController.getTransportControls()
                        .seekTo(getProgress());
            }
            userSeeking = false;
        }
    };

    @Override
    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        throw new UnsupportedOperationException("Cannot add listeners to a MediaSeekBar");
    }

    /**
     * Registers a fresh callback on a non-null controller after detaching any old one; a null
     * controller only unregisters the old callback. timeText is stored in both cases.
     */
    public void setMediaController(final MediaControllerCompat mediaController, TextView timeText) {
        this.timeText = timeText;
        Log.d(TAG, "setMediaController: ");
        if (mediaController != null) {
            clearMediaController();
            callback = new PlaybackCallback(this);
            mediaController.registerCallback(callback);
            // Feeding the current state at once shows the right position before the first change
            // arrives.
            callback.onPlaybackStateChanged(mediaController.getPlaybackState());
        } else if (this.mediaController != null) {
            this.mediaController.unregisterCallback(callback);
            callback = null;
        }
        this.mediaController = mediaController;
    }

    public void clearMediaController() {
        // Does nothing when no controller is set.
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            callback = null;
            mediaController = null;
        }
    }

    /**
     * Registered with the controller and also used as the animator's update listener; the weak
     * reference lets the view be collected, after which every callback returns early.
     */
    private static class PlaybackCallback extends MediaControllerCompat.Callback
            implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<PlayMediaSeekBar> barRef;

        PlaybackCallback(PlayMediaSeekBar bar) {
            barRef = new WeakReference<>(bar);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Log.d(TAG, "onPlaybackStateChanged: ");
            PlayMediaSeekBar bar = barRef.get();
            if (bar == null) {
                return;
            }
            // The old animation is cancelled first so its frames cannot overwrite the new
            // position.
            if (bar.progressAnimator != null) {
                bar.progressAnimator.cancel();
                bar.progressAnimator = null;
            }
            // A null state is shown as position 0.
            int progress = state != null ? (int) state.getPosition() : 0;
            bar.setProgress(progress);
            bar.timeText.setText(MediaUtils.formatDuration(progress));
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // The span left to max, scaled by state.getPlaybackSpeed(), becomes the animation length. For
                // example, max 200000 and progress 50000 with a speed of 1 give a 150000 ms animation.
                int timeToEnd = (int) ((bar.getMax() - progress) / state.getPlaybackSpeed());
                Log.d(TAG, "onPlaybackStateChanged: max" + bar.getMax());
                Log.d(TAG, "onPlaybackStateChanged: timeToEnd " + timeToEnd);
                // When the position is already past max, no animation is started.
                if (timeToEnd < 0) {
                    int timeAfter = (int) (bar.getMax() / state.getPlaybackSpeed());
                    Log.d(TAG, "onPlaybackStateChanged: timeAfter " + timeAfter);
                } else {
                    bar.progressAnimator = ValueAnimator.ofInt(progress, bar.getMax())
                            .setDuration(timeToEnd);
                    bar.progressAnimator.setInterpolator(new LinearInterpolator());
                    bar.progressAnimator.addUpdateListener(this);
                    bar.progressAnimator.start();
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged: ");
            if (metadata == null) {
                return;
            }
            PlayMediaSeekBar bar = barRef.get();
            if (bar == null) {
                return;
            }

            // The duration becomes the bar's max, so progress and position share its units.
            int duration = metadata != null
                    ? (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
            PlaybackStateCompat stateCompat = bar.getMediaController().getPlaybackState();
            // A paused track shows its saved position and a playing one restarts at 0; other
            // states leave progress as it is.
            if (stateCompat != null && stateCompat.getState() == PlaybackStateCompat.STATE_PAUSED) {
                bar.setProgress((int) stateCompat.getPosition());
            } else if (stateCompat != null && stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
                bar.setProgress(0);
            }
            bar.setMax(duration);
            // An animator that exists but no longer runs, such as one that reached the old max, is
            // rebuilt against the new max by replaying the current state.
            if (bar.progressAnimator != null && !bar.progressAnimator.isRunning()) {
                onPlaybackStateChanged(stateCompat);
            }
        }

        // This is called by the ValueAnimator to update the progress.
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            PlayMediaSeekBar bar = barRef.get();
            if (bar == null) {
                return;
            }
            if (bar.userSeeking) {
                // Stopping the animation keeps it from fighting the thumb during a drag; no frames
                // arrive again until a state change builds a new animator.
                animation.cancel();
            } else {
                // ofInt makes the animated value an Integer, so the cast unboxes it.
                int progress = (int) animation.getAnimatedValue();
                bar.setProgress(progress);
                bar.timeText.setText(MediaUtils.formatDuration(progress));
            }
        }
    }
}
