/*
 * Drives EqualizerActivity under Robolectric against a PlaybackService bound in setUp. It checks
 * each switch, bar and preset both on the screen and in the Equalizer, BassBoost and Virtualizer
 * objects held in the service's playerController field. Every user action is followed by idle(),
 * so layout passes and the command sent to the service have both run before anything is asserted.
 * The effects are read by reflection, and a null field means the effect was never created or has
 * been released. The restart test destroys the screen and opens a new one against the same service
 * to check what comes back.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zendetor.musicplayer.activities.EqualizerActivity;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The equalizer screen, through PlaybackService's commands, to the effects PlaybackController holds. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    /**
     * The five band bars in band order, so index i of bars() matches band (short) i in
     * getBandLevel.
     */
    private static final int[] BARS = {R.id.seekBar_60Hz, R.id.seekBar_230Hz, R.id.seekBar_910Hz,
            R.id.seekBar_3_6kHz, R.id.seekBar_14kHz};
    /**
     * Bound once per test and kept across a restart of the screen, so the effects it holds outlive
     * the activity.
     */
    private ServiceController<PlaybackService> service;
    private ActivityController<EqualizerActivity> screen;

    @Before
    public void setUp() {
        service = TestMedia.bindPlaybackService();
        open();
    }

    private void open() {
        // setup() takes the activity through create, start and resume; idle() then lets the first
        // layout pass run before the private mediaBrowser field is read.
        screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        idle();
        TestMedia.route((MediaBrowserHelper) ReflectionHelpers.getField(screen.get(), "mediaBrowser"));
    }

    /** Layout passes (which deliver a spinner's selection) run on the frame clock. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private <T> T effect(String name) {
        // Reads the effect from the service's playerController by reflection; it is null before
        // the effect is first switched on and again after it is switched off.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "playerController"), name);
    }

    private <T extends android.view.View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private SwitchCompat masterSwitch() {
        Toolbar toolbar = view(R.id.equalizer_toolbar);
        // The master switch is the action view of the toolbar's toggle_switch menu item, not a
        // view found in the layout.
        return (SwitchCompat) toolbar.getMenu().findItem(R.id.toggle_switch).getActionView();
    }

    /** A user's tap on a bar at the given position (a drag inside the scrolling screen), fromUser true. */
    private static void drag(SeekBar bar, int progress) {
        // Maps progress to an x inside the padded track: with paddings of 10 and 10, width 220 and
        // max 1000, progress 500 gives 10 + 200 * 0.5 = 110.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // Inside a scrolling parent an Android SeekBar only records the position on the down event
        // and sets progress on the up event, so both events are sent at the same x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    private int[] bars() {
        int[] progress = new int[BARS.length];
        for (int i = 0; i < BARS.length; i++) progress[i] = ((SeekBar) view(BARS[i])).getProgress();
        return progress;
    }

    @Test
    public void masterSwitchBandDragAndPresetReachTheEqualizer() {
        // No equalizer exists until the master switch turns it on, and the bars start disabled.
        assertNull(effect("equalizer"));
        assertFalse(view(R.id.seekBar_60Hz).isEnabled());
        masterSwitch().performClick();
        idle();
        Equalizer equalizer = effect("equalizer");
        assertTrue(equalizer.getEnabled());
        assertTrue(view(R.id.seekBar_910Hz).isEnabled());
        assertTrue(view(R.id.preset_spinner).isEnabled());

        // A drag sets the band (16 + 2 = +2 dB) and turns the spinner to "Custom".
        drag(view(R.id.seekBar_910Hz), 18);
        assertEquals(18, ((SeekBar) view(R.id.seekBar_910Hz)).getProgress());
        // Band levels are in millibels: progress 18 minus the offset of 16 is 2 dB, which gives
        // 200.
        assertEquals(200, equalizer.getBandLevel((short) 2));
        assertEquals(0, ((Spinner) view(R.id.preset_spinner)).getSelectedItemPosition());

        // "Normal" (2): the bars show what the equalizer plays.
        ((Spinner) view(R.id.preset_spinner)).setSelection(2);
        idle();
        // Each bar minus 16, times 100, must equal its band's level; a bar at 16, for example,
        // means 0.
        for (short b = 0; b < 5; b++) assertEquals((bars()[b] - 16) * 100, equalizer.getBandLevel(b));

        // "Jazz" (8) moves the bars and, through COMMAND_EQUALIZER_PRESET, the sound.
        ((Spinner) view(R.id.preset_spinner)).setSelection(8);
        idle();
        assertEquals("[20, 18, 14, 18, 21]", Arrays.toString(bars()));
        short[] levels = new short[5];
        for (short b = 0; b < 5; b++) levels[b] = equalizer.getBandLevel(b);
        // Each level is its bar minus 16, times 100: a bar of 20 gives 400, 14 gives -200 and 21
        // gives 500.
        assertEquals("[400, 200, -200, 200, 500]", Arrays.toString(levels));

        // Off releases the equalizer and keeps the bands for the next start of the effect.
        masterSwitch().performClick();
        idle();
        assertNull(effect("equalizer"));
        assertFalse(view(R.id.seekBar_14kHz).isEnabled());
        // The 14 kHz bar's last value from the Jazz preset, 21, stays saved under SEEKBAR_14KHZ
        // after the switch-off.
        assertEquals(21, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("SEEKBAR_14KHZ", 0));
    }

    @Test
    public void bassBoostAndVirtualizerSwitchesAndStrengths() {
        SeekBar bass = view(R.id.seekBar_bass_boost);
        assertFalse(bass.isEnabled());
        ((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
        idle();
        BassBoost bassBoost = effect("bassBoost");
        assertTrue(bassBoost.getEnabled());
        assertTrue(bass.isEnabled());
        // drag() goes through the touch path, so the progress it lands on is read back rather than
        // assumed to be exactly 500.
        drag(bass, 500);
        int strength = bass.getProgress();
        assertTrue(strength > 400);
        assertEquals(strength, bassBoost.getRoundedStrength());
        // The percent label is the strength divided by 10, so a strength of 1000 shows "100%".
        assertEquals(strength / 10 + "%", ((TextView) view(R.id.text_bass_boost_percent)).getText().toString());
        ((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
        idle();
        assertNull(effect("bassBoost"));
        assertFalse(bass.isEnabled());

        SeekBar virtual = view(R.id.seekBar_virtualizer);
        ((SwitchCompat) view(R.id.Switch_virtualizer)).performClick();
        idle();
        Virtualizer virtualizer = effect("virtualizer");
        assertTrue(virtualizer.getEnabled());
        drag(virtual, 1000);
        assertEquals(1000, virtualizer.getRoundedStrength());
        assertEquals("100%", ((TextView) view(R.id.text_virtualizer_percent)).getText().toString());
        // Bass boost comes back at the strength saved when it was switched off.
        ((SwitchCompat) view(R.id.Switch_bass_boost)).performClick();
        idle();
        // A new BassBoost is created at the saved strength, and the virtualizer switched on in the
        // meantime stays enabled.
        assertEquals(strength, ((BassBoost) effect("bassBoost")).getRoundedStrength());
        assertTrue(((Virtualizer) effect("virtualizer")).getEnabled());
    }

    @Test
    public void settingsSurviveARestartOfTheScreen() {
        ((SwitchCompat) view(R.id.Switch_virtualizer)).performClick();
        idle();
        drag(view(R.id.seekBar_virtualizer), 1000);
        // The bar stays at 0, which the restored screen asserts below.
        drag(view(R.id.seekBar_bass_boost), 700); // disabled: does not move
        masterSwitch().performClick();
        idle();
        // A touch on any bar sets the spinner to "Custom", so the preset is chosen last.
        ((Spinner) view(R.id.preset_spinner)).setSelection(9);
        idle();
        // Tears the activity down while the service stays bound; open() then builds a fresh
        // screen.
        screen.pause().stop().destroy();

        open();
        assertTrue(masterSwitch().isChecked());
        assertEquals(9, ((Spinner) view(R.id.preset_spinner)).getSelectedItemPosition());
        // The bars of preset 9, restored together with the spinner's position.
        assertEquals("[21, 19, 15, 19, 21]", Arrays.toString(bars()));
        assertTrue(view(R.id.seekBar_60Hz).isEnabled());
        assertTrue(((SwitchCompat) view(R.id.Switch_virtualizer)).isChecked());
        assertEquals(1000, ((SeekBar) view(R.id.seekBar_virtualizer)).getProgress());
        assertEquals("100%", ((TextView) view(R.id.text_virtualizer_percent)).getText().toString());
        assertFalse(((SwitchCompat) view(R.id.Switch_bass_boost)).isChecked());
        assertEquals(0, ((SeekBar) view(R.id.seekBar_bass_boost)).getProgress());
        // The effects the service still holds are the ones the screen shows.
        assertTrue(((Equalizer) effect("equalizer")).getEnabled());
        // A band 4 level of 500 matches its bar of 21: (21 - 16) * 100.
        assertEquals(500, ((Equalizer) effect("equalizer")).getBandLevel((short) 4));
    }
}
