/*
 * Plays one local audio file at a time through a single MediaPlayer, attaches equalizer, bass
 * boost and virtualizer effects to its audio session, and reports each state change to a
 * PlaybackCallback as a PlaybackStateCompat. playFromTrack records the track and loads its file,
 * reloading only when the path changes or when reset or a STOPPED state has flagged a reload;
 * otherwise it just resumes. Each load releases the old player and effects and rebuilds them from
 * shared preferences, so effect settings follow the new audio session. Play, pause, stop,
 * completion and seeks all publish through setPlaybackState, which picks the position and action
 * mask it reports. Effect levels, presets and a sleep timer that pauses playback act on the live
 * objects and skip or log when an effect is absent.
 */
package com.zendetor.musicplayer.playerhelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import com.zendetor.musicplayer.CustomClass.Track;

public final class PlaybackController extends AudioFocusController {
  private static final String TAG = "PlaybackController";
  // Equalizer band levels (in millibels) for the built-in presets
  private static final short[] PRESET_CLASSICAL = new short[]{500, 300, -200, 400, 400};
  private static final short[] PRESET_NORMAL = new short[]{300, 0, 0, 0, 300};
  private static final short[] PRESET_FLAT = new short[]{0, 0, 0, 0, 0};
  private static final short[] PRESET_FOLK = new short[]{300, 0, 0, 200, -100};
  private static final short[] PRESET_DANCE = new short[]{600, 0, 200, 400, 100};
  private static final short[] PRESET_HIP_HOP = new short[]{500, 300, 0, 100, 300};
  private static final short[] PRESET_HEAVY_METAL = new short[]{400, 100, 900, 300, 0};
  private static final short[] PRESET_JAZZ = new short[]{400, 200, -200, 200, 500};
  private static final short[] PRESET_ROCK = new short[]{500, 300, -100, 300, 500};
  private static final short[] PRESET_POP = new short[]{-100, 200, 500, 100, -200};
  /**
   * Null after release until initMediaPlayer runs again, which the constructor and each file load
   * in playFile both do.
   */
  private MediaPlayer mediaPlayer;
  private final Context context;
  /**
   * At most one timer is kept; startSleepTimer replaces it and cancelSleepTimer nulls it.
   */
  private CountDownTimer sleepTimer;
  /**
   * Each effect is null until built, and again after release or disableEffects.
   */
  private BassBoost bassBoost;
  private Virtualizer virtualizer;
  private Equalizer equalizer;
  /**
   * Set by reset and cleared by the next playFile, which then reloads even an unchanged path.
   */
  private boolean needsReload;
  /**
   * Path last loaded into the player, compared by playFile to decide between reloading and
   * resuming.
   */
  private String currentPath;
  /**
   * Last published state; it starts at 0, which getPlaybackActions handles in its default branch.
   */
  private int playbackState;
  /**
   * Set whenever STOPPED is published, because onStop then releases the player; forces the next
   * playFile to load again.
   */
  private boolean needsRestart;
  /**
   * -1 means no pending seek; otherwise the position in ms given to seekTo while paused.
   */
  private int seekPosition = -1;
  private Track currentTrack;
  private PlaybackCallback callback;
  /**
   * True only from the first tick until the timer finishes or is cancelled.
   */
  private boolean sleepTimerActive = false;

  public PlaybackController(Context context, PlaybackCallback callback) {
    super(context);

    // Preferences, toasts and the settings activity all use this application context, which is why
    // the settings intent needs the new-task flag.
    this.context = context.getApplicationContext();
    this.callback = callback;
    initMediaPlayer();
  }

  /**
   * Handles only the first true flag, in the order equalizer, bass boost, virtualizer. A missing
   * effect is built on the player's audio session at priority 0 and loaded from preferences; an
   * existing one is just re-enabled, keeping its current levels. With no player, getAudioSessionId
   * throws a NullPointerException, which the RuntimeException catch logs for the equalizer and
   * drops for the other two, leaving the field null.
   */
  @Override
  public void enableEffects(boolean equalizer, boolean bassBoost, boolean virtualizer) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (equalizer) {
      if (this.equalizer == null) {
        try {
          this.equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
          this.equalizer.setEnabled(true);
          // The slider default 16 maps to 0 mB, and frequencies are in milliHertz, so 60000 is 60
          // Hz. The field must be assigned first because setBandLevelRelative reads it.
          setBandLevelRelative(preferences.getInt("SEEKBAR_60HZ", 16), 60000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_230HZ", 16), 230000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_910HZ", 16), 910000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_3_6KHZ", 16), 3600000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_14KHZ", 16), 14000000);
        } catch (IllegalArgumentException | UnsupportedOperationException x) {
          Log.d(TAG, "onCommand: " + x.toString());
        } catch (RuntimeException xx) {
          Log.d(TAG, "onCommand: " + xx.toString());
        }
      } else {
        this.equalizer.setEnabled(true);
      }
    } else if (bassBoost) {
      if (this.bassBoost == null) {

        try {
          this.bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
          this.bassBoost.setEnabled(true);
          // The stored int is narrowed to short; if setStrength throws, the effect stays assigned
          // and enabled.
          this.bassBoost.setStrength((short) preferences.getInt("BASS_SEEK_POSITION", 0));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
          e.printStackTrace();
        } catch (RuntimeException xx) {

        }
      } else {
        this.bassBoost.setEnabled(true);
      }
    } else if (virtualizer) {
      if (this.virtualizer == null) {
        try {
          this.virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
          this.virtualizer.setEnabled(true);
          this.virtualizer.setStrength(
              (short) preferences.getInt("VIRTUALIZER_SEEK_POSITION", 0));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
          e.printStackTrace();
        } catch (RuntimeException xx) {

        }
      } else {
        this.virtualizer.setEnabled(true);
      }
    }
  }

  /**
   * Releases and clears only the first effect whose flag is true, in the same order as
   * enableEffects; the next enable rebuilds it from preferences.
   */
  @Override
  public void disableEffects(boolean equalizer, boolean bassBoost, boolean virtualizer) {
    if (equalizer) {
      if (this.equalizer != null) {
        this.equalizer.release();
        this.equalizer = null;
      }
    } else if (bassBoost) {
      if (this.bassBoost != null) {
        this.bassBoost.release();
        this.bassBoost = null;
      }
    } else if (virtualizer) {
      if (this.virtualizer != null) {
        this.virtualizer.release();
        this.virtualizer = null;
      }
    }
  }

  /**
   * Creates the player only when absent, then builds each effect whose switch preference is on and
   * whose field is null. Unlike enableEffects, all three switches are checked independently.
   * Because playFile calls this right after release, the effects are rebuilt on every new audio
   * session.
   */
  private void initMediaPlayer() {
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          // The callback hears of completion before the PAUSED state is published.
          callback.onPlaybackCompleted();
          setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        }
      });
    }
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences.getBoolean("EQUALIZER_SWITCH", false)) {
      if (equalizer == null) {
        Log.d(TAG, "onCreate: init Equalizer");
        try {
          equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
          equalizer.setEnabled(true);
          setBandLevelRelative(preferences.getInt("SEEKBAR_60HZ", 16), 60000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_230HZ", 16), 230000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_910HZ", 16), 910000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_3_6KHZ", 16), 3600000);
          setBandLevelRelative(preferences.getInt("SEEKBAR_14KHZ", 16), 14000000);
        } catch (IllegalArgumentException | UnsupportedOperationException x) {
          Log.d(TAG, "onCreate: " + x.toString());
        } catch (RuntimeException xx) {
          Log.d(TAG, "onCreate: " + xx.toString());
        }
      }
    }
    if (preferences.getBoolean("BASS_BOOST_SWITCH", false)) {
      if (bassBoost == null) {

        try {
          bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
          bassBoost.setEnabled(true);

          bassBoost.setStrength((short) preferences.getInt("BASS_SEEK_POSITION", 0));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
          e.printStackTrace();
        } catch (RuntimeException xx) {

        }
      }
    }
    if (preferences.getBoolean("VIRTUALIZER_SWITCH", false)) {
      if (virtualizer == null) {
        try {
          virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
          virtualizer.setEnabled(true);
          virtualizer.setStrength((short) preferences.getInt("VIRTUALIZER_SEEK_POSITION", 0));
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
          e.printStackTrace();
        } catch (RuntimeException xx) {

        }
      }
    }
  }

  /**
   * The track is stored before loading because the failure toast in playFile reads its title.
   */
  @Override
  public void playFromTrack(Track track) {
    currentTrack = track;
    Log.d(TAG, "playFromMedia: " + track.getId());
    Log.d(TAG, "playFromMedia: " + track.getPath());
    playFile(track.getPath());
  }

  @Override
  public Track getCurrentTrack() {
    return currentTrack;
  }

  /**
   * Reloads when the path differs from currentPath or a reload or restart flag is pending,
   * clearing both flags here. Otherwise it only resumes, calling play when not already playing; a
   * null path with no flag pending also just resumes.
   */
  private void playFile(String filePath) {
    Log.d(TAG, "playFile: ");
    boolean mediaChanged = (filePath != null && !filePath.equals(currentPath));
    if (needsReload) {
      needsReload = false;
      mediaChanged = true;
    }
    if (needsRestart) {
      needsRestart = false;
      mediaChanged = true;
    }
    if (!mediaChanged) {
      if (!isPlaying()) {
        play();
      }
      return;
    }

    // The old player and effects go first so initMediaPlayer creates a fresh player and rebuilds
    // the effects; a stored seek belonged to the old file, so it is dropped.
    release();
    currentPath = filePath;
    seekPosition = -1;

    initMediaPlayer();

    // prepare is synchronous, so play below runs only on a ready player; the stream is closed once
    // prepare returns.
    try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
      mediaPlayer.setDataSource(fileInputStream.getFD());
      mediaPlayer.prepare();
    } catch (Exception e) {
      // When storage read permission is denied, the user is sent to this app's settings screen;
      // any other failure only shows a toast with the track title.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Required because the context is the application context rather than an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        Toast.makeText(context, "Please go into 'Permissions', grant all the required permissions and open the application again!",
                Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(context, "Unable to play " + currentTrack.getTitle(), Toast.LENGTH_SHORT).show();
      }
      // Nothing is loaded, so the next call loads the file again.
      currentPath = null;
      return;
    }
    play();
  }

  /**
   * STOPPED is published before release so the reported position still comes from the live player;
   * publishing it also sets needsRestart.
   */
  @Override
  protected void onStop() {
    setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
    release();
  }

  /**
   * Frees the player and every effect, nulling each so later calls treat them as absent and
   * initMediaPlayer rebuilds them.
   */
  @Override
  public void release() {

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    if (this.equalizer != null) {
      this.equalizer.release();
      this.equalizer = null;
    }
    if (this.bassBoost != null) {
      this.bassBoost.release();
      this.bassBoost = null;
    }
    if (this.virtualizer != null) {
      this.virtualizer.release();
      this.virtualizer = null;
    }
  }

  /**
   * False when there is no player, so callers need not check for a released one.
   */
  @Override
  public boolean isPlaying() {
    return mediaPlayer != null && mediaPlayer.isPlaying();
  }

  /**
   * Starts only a player that is not already playing; the PLAYING state it publishes also clears
   * any stored seek position.
   */
  @Override
  protected void onPlay() {
    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
      mediaPlayer.start();
      setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
    }
  }

  /**
   * Only flags the reload; nothing is released until the next playFile.
   */
  @Override
  protected void reset() {
    this.needsReload = true;
  }

  /**
   * Nothing is published when the player is absent or already paused, so repeated pauses report
   * once.
   */
  @Override
  protected void onPause() {

    if (mediaPlayer != null && mediaPlayer.isPlaying()) {

      mediaPlayer.pause();

      setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }
  }

  /**
   * A position stored by seekTo while paused is reported until a PLAYING state is published, then
   * cleared; that PLAYING report still carries it. Loading a file clears it too. Speed 1.0 with
   * elapsedRealtime lets clients extrapolate the position while playing.
   */
  private void setPlaybackState(int newState) {
    Log.d(TAG, "setNewState: ");
    this.playbackState = newState;

    // onStop releases the player right after, so the next playFile must load the file again.
    if (playbackState == PlaybackStateCompat.STATE_STOPPED) {
      needsRestart = true;
    }

    long position;
    if (seekPosition >= 0) {
      position = seekPosition;
      if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
        seekPosition = -1;
      }
    } else {
      // Without a player, as after release, the reported position is 0.
      position = mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }
    PlaybackStateCompat.Builder playbackStateBuilder
            = new PlaybackStateCompat.Builder()
            .setActions(getPlaybackActions());
    playbackStateBuilder.setState(playbackState, position, 1.0f, SystemClock.elapsedRealtime());

    callback.onPlaybackStateChanged(playbackStateBuilder.build());
  }

  // Bit mask of the media session actions offered in the current state
  private long getPlaybackActions() {
    long actions;

    switch (playbackState) {
      case PlaybackStateCompat.STATE_STOPPED:
        actions = 2100278L;
        break;
      case PlaybackStateCompat.STATE_PAUSED:
        actions = 2100277L;
        break;
      case PlaybackStateCompat.STATE_PLAYING:
        actions = 2100531L;
        break;
      // Any other state, including the initial 0, uses this mask.
      default:
        actions = 2100279L;
        break;
    }
    return actions;
  }

  /**
   * Ignored without a player. While paused the target is stored so the republished state carries
   * it; the state value itself is unchanged. The long is cast to int, so values beyond
   * Integer.MAX_VALUE ms wrap.
   */
  @Override
  public void seekTo(long position) {
    if (mediaPlayer != null) {
      if (!mediaPlayer.isPlaying()) {
        seekPosition = (int) position;
      }
      mediaPlayer.seekTo((int) position);

      setPlaybackState(playbackState);
    }
  }

  /**
   * Applies the same gain to the left and right channels; ignored with no player.
   */
  @Override
  public void setVolume(float volume) {
    if (mediaPlayer != null) {
      mediaPlayer.setVolume(volume, volume);
    }
  }

  /**
   * position is the slider value 0 to 31 and band is the band index. 16 maps to 0 mB and each
   * step is 100 mB, so 10 gives -600 and 20 gives +400; 0 is pinned to -1500, matching +1500 at
   * 31. Out-of-range positions are ignored; a missing equalizer throws and is only logged.
   */
  @Override
  public void setEqualizerBandLevel(int position, short band) {

    if (position >= 0 && position <= 31) {
      try {
        if (position == 16) {
          equalizer.setBandLevel(band, (short) 0);
        } else if (position < 16) {
          if (position == 0) {
            equalizer.setBandLevel(band, (short) -1500);
          } else {
            equalizer.setBandLevel(band, (short) -(100 * (16 - position)));
          }
        } else {
          equalizer.setBandLevel(band, (short) (100 * (position - 16)));
        }


      } catch (Exception e) {
        Log.d(TAG, "setEqualizerBand: " + e.toString());
      }
    }
  }

  /**
   * Sets the bass boost strength; a missing effect or a rejected strength is swallowed.
   */
  @Override
  public void setBassBoostStrength(short strength) {
    try {
      bassBoost.setStrength(strength);
    } catch (Exception ignored) {
    }
  }

  /**
   * Like setBassBoostStrength, a missing virtualizer or a rejected value is swallowed.
   */
  @Override
  public void setVirtualizerStrength(short value) {
    try {
      virtualizer.setStrength(value);
    } catch (Exception ignored) {
    }
  }

  /**
   * Starts a sleep timer of time minutes (30 gives 1,800,000 ms) that pauses playback when it
   * ends, cancelling any timer set before. The active flag is set by ticks, not at start.
   */
  @Override
  public void startSleepTimer(int time) {
    long millis = TimeUnit.MINUTES.toMillis(time);
    // Cancelling the old timer first keeps only one timer able to pause playback.
    if (sleepTimer != null) sleepTimer.cancel();
    sleepTimer = new CountDownTimer(millis, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        sleepTimerActive = true;
      }

      @Override
      public void onFinish() {
        sleepTimerActive = false;
        // onPause does nothing if playback is already paused.
        onPause();
      }
    };
    sleepTimer.start();
  }

  /**
   * Acts only once a tick has set the active flag; it then cancels the timer and clears both the
   * timer and the flag.
   */
  @Override
  public void cancelSleepTimer() {
    Log.d(TAG, "offTimer: Timer off");
    if (sleepTimerActive) {
      sleepTimer.cancel();
      sleepTimer = null;
      sleepTimerActive = false;
    }
  }

  /**
   * Reflects the tick-driven flag, so it reads false before the first tick and after finish or
   * cancel.
   */
  @Override
  public boolean isSleepTimerRunning() {
    return sleepTimerActive;
  }

  /**
   * Ids 1 to 10 pick a preset; any other id, or a missing equalizer, changes nothing. Each preset
   * writes five millibel levels to bands 0 to 4 in order, so id 9 sets band 0 to 500 and band 2 to
   * -100.
   */
  @Override
  public void setEqualizerPreset(int id) {
    if (equalizer == null) {
      return;
    }
    int i;
    switch (id) {
      case 1:
        for (i = 0; i < PRESET_CLASSICAL.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_CLASSICAL[i]);
        }
        break;
      case 2:
        for (i = 0; i < PRESET_NORMAL.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_NORMAL[i]);
        }
        break;
      case 3:
        for (i = 0; i < PRESET_FLAT.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_FLAT[i]);
        }
        break;
      case 4:
        for (i = 0; i < PRESET_FOLK.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_FOLK[i]);
        }
        break;
      case 5:
        for (i = 0; i < PRESET_DANCE.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_DANCE[i]);
        }
        break;
      case 6:
        for (i = 0; i < PRESET_HIP_HOP.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_HIP_HOP[i]);
        }
        break;
      case 7:
        for (i = 0; i < PRESET_HEAVY_METAL.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_HEAVY_METAL[i]);
        }
        break;
      case 8:
        for (i = 0; i < PRESET_JAZZ.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_JAZZ[i]);
        }
        break;
      case 9:
        for (i = 0; i < PRESET_ROCK.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_ROCK[i]);
        }
        break;
      case 10:
        for (i = 0; i < PRESET_POP.length; i++) {
          equalizer.setBandLevel((short) i, PRESET_POP[i]);
        }
        break;
    }
  }

  /**
   * Same slider mapping as setEqualizerBandLevel, applied to whichever band contains freq in
   * milliHertz. Errors, including a missing equalizer, are only logged.
   */
  private void setBandLevelRelative(int position, int freq) {
    try {
      // The band is looked up before the range check, so an absent equalizer throws here and is
      // logged even for an out-of-range position.
      short bandIndex = equalizer.getBand(freq);

      if (position >= 0 && position <= 31) {
        if (position == 16) {
          equalizer.setBandLevel(bandIndex, (short) 0);
        } else if (position < 16) {
          if (position == 0) {
            equalizer.setBandLevel(bandIndex, (short) -1500);
          } else {
            equalizer.setBandLevel(bandIndex, (short) -(100 * (16 - position)));
          }
        } else {
          equalizer.setBandLevel(bandIndex, (short) (100 * (position - 16)));
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "setEqualizerBand: " + e.toString());
    }
  }
}
