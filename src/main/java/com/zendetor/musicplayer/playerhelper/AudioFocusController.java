/*
 * Wraps a player with audio-focus and headset-unplug handling, leaving playback itself to
 * subclasses through the abstract hooks. The final methods play, pause and stop handle the system
 * side before calling their hooks: play asks for focus, while pause and stop give focus back and
 * drop the noisy receiver. The inner listener pauses, lowers the volume or resumes on focus
 * changes. It shares the pausedByFocusLoss flag with pause, so a pause caused by focus loss keeps
 * the focus request alive for a later gain.
 */
package com.zendetor.musicplayer.playerhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zendetor.musicplayer.CustomClass.Track;

public abstract class AudioFocusController {
    private final Context appContext;

    private final AudioManager audioManager;

    private final AudioFocusController.AudioFocusListener focusListener;

    private static final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * Guards against registering twice, or unregistering a receiver that is not registered, which
     * throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through the public pause, so focus is abandoned and this receiver unregisters
            // itself.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying())
                AudioFocusController.this.pause();
        }
    };


    /**
     * True only while playback is paused because of a focus loss; it tells pause to keep focus and
     * tells a later gain to resume.
     */
    private boolean pausedByFocusLoss = false;

    public AudioFocusController(Context context) {
        // The application context outlives the component that built this object, so the receiver
        // registration is not tied to it.
        this.appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = new AudioFocusListener();
    }


    /**
     * Nothing starts if focus is refused. The receiver is registered before onPlay so the noisy
     * broadcast is caught for the whole of playback. Playback that starts again is no longer paused
     * by a focus loss, so the flag is cleared.
     */
    public final void play() {
        //request audio focus for playback
        if (focusListener.requestFocus()){
            pausedByFocusLoss = false;
            registerNoisyReceiver();
            onPlay();
        }
    }

    public final void pause() {

        // The listener sets the flag before pausing, so focus is kept and AUDIOFOCUS_GAIN still
        // arrives; a user pause gives focus back.
        if (!pausedByFocusLoss)
            focusListener.abandonFocus();

        unregisterNoisyReceiver();
        onPause();
    }


    public final void stop() {
        focusListener.abandonFocus();
        unregisterNoisyReceiver();
        onStop();
    }

    protected abstract void onPlay();

    protected abstract void reset();

    protected abstract void onPause();

    protected abstract void onStop();

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract boolean isSleepTimerRunning();

    public abstract Track getCurrentTrack();

    public abstract void playFromTrack(Track track);

    public abstract void setVolume(float vol);

    public abstract void setEqualizerBandLevel(int position, short band);

    public abstract void setBassBoostStrength(short strength);

    public abstract void setVirtualizerStrength(short strength);

    public abstract void seekTo(long position);

    public abstract void enableEffects(boolean equalizer, boolean bassBoost, boolean virtualizer);

    public abstract void disableEffects(boolean equalizer, boolean bassBoost, boolean virtualizer);

    public abstract void startSleepTimer(int minutes);

    public abstract void cancelSleepTimer();

    public abstract void setEqualizerPreset(int presetId);

    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            appContext.registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            appContext.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    private final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private boolean requestFocus() {
            // Any result other than granted, including a delayed grant, makes play do nothing.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        private void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Example: a call takes transient focus and playback pauses with the flag
                    // true; on gain, play re-requests focus and resumes. After a duck nothing was
                    // paused, so only the volume returns to full.
                    if (pausedByFocusLoss && !isPlaying()){
                        play();
                    }else if (isPlaying())
                        setVolume(1f);

                    //reset flag
                    pausedByFocusLoss = false;

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Focus is given up here, so pause then skips its own abandon because the flag
                    // is set just before it. If nothing was playing, the flag stays false and a
                    // later gain will not resume.
                    audioManager.abandonAudioFocus(this);
                    //reset flag
                    pausedByFocusLoss = false;

                    //exit and pause player
                    if (isPlaying()) {
                        //set paused by focus loss to true
                        pausedByFocusLoss = true;
                        pause();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //pause player when transient focus has been lost
                    if (isPlaying()) {
                        // Focus is kept, so the gain after this transient loss reaches the
                        // listener and resumes playback.
                        pausedByFocusLoss = true;
                        pause();
                    }
                    break;
                // Playback continues at a fifth of full volume until the gain case sets it back to
                // 1.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //lower volume when temporary focus lost
                    setVolume(0.2f);
                    break;
            }
        }
    }
}
