/*
 * Lets the user shape playback audio with five fixed equalizer bands, ten presets, a bass boost
 * and a virtualizer, all applied to the audio session of the player held by a bound NotService.
 * The activity binds to that service in onCreate and again on each later resume, and unbinds in
 * onPause. It reads and writes the effect objects kept in the service's equalizer, bassBoost and
 * virtualizer fields, creating each one when its switch turns on and releasing and nulling it when
 * the switch turns off. Seek bar positions, switch states and the preset index are stored in the
 * default SharedPreferences, so both the screen and the effects can be rebuilt from those keys.
 * Band bars run from 0 to 31 and go through one shared millibel mapping, while the bass boost and
 * virtualizer bars pass their 0 to 1000 value straight through as effect strength.
 */
package com.zendetor.musicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.e;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every handler here dereferences service, which stays null until onServiceConnected runs; effect
 * calls that come earlier throw and depend on the surrounding catch blocks, so they leave the
 * effects unchanged.
 */
public class EqualizerActivity extends e {


    /**
     * The five band bars share the range 0 to 31, with 16 as the flat midpoint, and each is wired
     * to a listener that targets one band by a fixed centre frequency.
     */
    private SeekBar seekBar60Hz, seekBar230Hz, seekBar910Hz, seekBar3_6kHz, seekBar14kHz;
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerSeekBar;
    /**
     * Cache of the band bar positions last read from SharedPreferences, filled whenever saved band
     * settings are shown or restored; each defaults to 16, the flat position, when no value has
     * been saved.
     */
    private int band60Level, band230Level, band910Level, band3600Level, band14000Level;
    /**
     * Strength positions in the range 0 to 1000, read from preferences in onCreate and again by
     * the two restore methods.
     */
    private int bassBoostPosition, virtualizerPosition;
    private Spinner presetSpinner;
    private SwitchCompat equalizerSwitch, bassBoostSwitch, virtualizerSwitch;
    /**
     * Assigned in onServiceConnected; the disconnect callback leaves it untouched.
     */
    private NotService service;
    private TextView bassBoostPercentText, virtualizerPercentText;
    /**
     * Stays true until the first onPause, so the first onResume does not bind a second time on top
     * of the bind made in onCreate.
     */
    private boolean firstResume = true;

    /**
     * Turning the switch on creates a BassBoost only when the service has none, then sets its
     * strength from the saved position; turning it off saves the bar, disables it, releases the
     * effect and nulls the field, so the next turn-on builds a fresh instance.
     */
    private CompoundButton.OnCheckedChangeListener bassBoostSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.isChecked()) {
                bassBoostSeekBar.setEnabled(true);
                if (service.bassBoost == null) {
                    try {
                        // Priority 0 on the player's audio session. A failed construction leaves
                        // service.bassBoost null, so later bar moves make setStrength throw, which
                        // bassBoostSeekListener prints.
                        service.bassBoost = new BassBoost(0, service.player.getAudioSessionId());
                        service.bassBoost.setEnabled(true);
                        // Strength comes from preferences, not from the bar, so it reflects the
                        // value last saved at switch-off or in onPause.
                        restoreBassBoostStrength();
                    } catch (IllegalArgumentException | UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                } else
                    service.bassBoost.setEnabled(true);
            } else {
                // Saved before the release so that the next switch-on restores this strength.
                saveBassBoostPosition();
                bassBoostSeekBar.setEnabled(false);
                if (service.bassBoost != null) {
                    service.bassBoost.release();
                    service.bassBoost = null;
                }
            }
        }
    };

    /**
     * Mirrors the bass boost switch listener, with a Virtualizer in place of a BassBoost and its
     * own preference key.
     */
    private CompoundButton.OnCheckedChangeListener virtualizerSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.isChecked()) {
                virtualizerSeekBar.setEnabled(true);
                if (service.virtualizer == null) {
                    try {
                        // A failed construction leaves service.virtualizer null, so later bar
                        // moves only print the exception from setStrength.
                        service.virtualizer = new Virtualizer(0, service.player.getAudioSessionId());
                        service.virtualizer.setEnabled(true);
                        //Restore virtualizer strength
                        restoreVirtualizerStrength();
                    } catch (IllegalArgumentException | UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                } else
                    service.virtualizer.setEnabled(true);
            } else {
                // Saved before the release so that the next switch-on restores this strength.
                saveVirtualizerPosition();
                virtualizerSeekBar.setEnabled(false);
                if (service.virtualizer != null) {
                    service.virtualizer.release();
                    service.virtualizer = null;
                }
            }
        }
    };
    /**
     * Maps bar progress to millibels around the midpoint 16: for example 21 gives (21 - 16) * 100
     * = 500, 10 gives -(16 - 10) * 100 = -600, 31 gives 1500, and 0 is pinned to -1500 instead of
     * -1600.
     */
    private SeekBar.OnSeekBarChangeListener band60SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                // getBand takes millihertz, so 60000 picks the band containing 60 Hz. A null
                // service or equalizer throws here, and the empty catch drops it.
                short band60 = service.equalizer.getBand(60000);
                if (i >= 0 && i <= 31) {
                    if (i == 16) {
                        service.equalizer.setBandLevel(band60, (short) 0);
                    } else if (i < 16) {
                        if (i == 0)
                            service.equalizer.setBandLevel(band60, (short) -1500);
                        else
                            service.equalizer.setBandLevel(band60, (short) -((16 - i) * 100));
                    } else if (i > 16) {
                        service.equalizer.setBandLevel(band60, (short) ((i - 16) * 100));
                    }
                }

            } catch (Exception ignore) {
            }
        }

        // Any touch on a band bar switches the spinner to Custom at index 0, which the preset
        // listener ignores. Calls to setProgress from code do not reach this method, so presets
        // stay selected when they move the bars.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presetSpinner.setSelection(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Same mapping as the 60 Hz listener, applied to the band containing 230 Hz (230000 mHz).
     */
    private SeekBar.OnSeekBarChangeListener band230SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                short band230 = service.equalizer.getBand(230000);
                if (i >= 0 && i <= 31) {
                    if (i == 16) {
                        service.equalizer.setBandLevel(band230, (short) 0);
                    } else if (i < 16) {
                        if (i == 0)
                            service.equalizer.setBandLevel(band230, (short) -1500);
                        else
                            service.equalizer.setBandLevel(band230, (short) -((16 - i) * 100));
                    } else if (i > 16) {
                        service.equalizer.setBandLevel(band230, (short) ((i - 16) * 100));
                    }
                }

            } catch (Exception ignore) {
            }
        }

        // Resets the spinner to Custom so that a hand-tuned band is not reported as a preset.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presetSpinner.setSelection(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Same mapping as the 60 Hz listener, applied to the band containing 910 Hz (910000 mHz).
     */
    private SeekBar.OnSeekBarChangeListener band910SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                short band910 = service.equalizer.getBand(910000);
                if (i >= 0 && i <= 31) {
                    if (i == 16) {
                        service.equalizer.setBandLevel(band910, (short) 0);
                    } else if (i < 16) {
                        if (i == 0)
                            service.equalizer.setBandLevel(band910, (short) -1500);
                        else
                            service.equalizer.setBandLevel(band910, (short) -((16 - i) * 100));
                    } else if (i > 16) {
                        service.equalizer.setBandLevel(band910, (short) ((i - 16) * 100));
                    }
                }

            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presetSpinner.setSelection(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Same mapping as the 60 Hz listener, applied to the band containing 3.6 kHz (3600000 mHz).
     */
    private SeekBar.OnSeekBarChangeListener band3600SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                short band3600 = service.equalizer.getBand(3600000);
                if (i >= 0 && i <= 31) {
                    if (i == 16) {
                        service.equalizer.setBandLevel(band3600, (short) 0);
                    } else if (i < 16) {
                        if (i == 0)
                            service.equalizer.setBandLevel(band3600, (short) -1500);
                        else
                            service.equalizer.setBandLevel(band3600, (short) -((16 - i) * 100));
                    } else if (i > 16) {
                        service.equalizer.setBandLevel(band3600, (short) ((i - 16) * 100));
                    }
                }

            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presetSpinner.setSelection(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Same mapping as the 60 Hz listener, applied to the band containing 14 kHz (14000000 mHz);
     * 14000000 still fits in an int.
     */
    private SeekBar.OnSeekBarChangeListener band14000SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                short band14000 = service.equalizer.getBand(14000000);
                if (i >= 0 && i <= 31) {
                    if (i == 16) {
                        service.equalizer.setBandLevel(band14000, (short) 0);
                    } else if (i < 16) {
                        if (i == 0)
                            service.equalizer.setBandLevel(band14000, (short) -1500);
                        else
                            service.equalizer.setBandLevel(band14000, (short) -((16 - i) * 100));
                    } else if (i > 16) {
                        service.equalizer.setBandLevel(band14000, (short) ((i - 16) * 100));
                    }
                }

            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            presetSpinner.setSelection(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Progress from 0 to 1000 is passed through as strength, and the label uses integer division,
     * so 567 shows as 56%. While the switch is off, service.bassBoost is null, setStrength throws
     * first, and the label is not updated.
     */
    private SeekBar.OnSeekBarChangeListener bassBoostSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                service.bassBoost.setStrength((short) i);
                int percent = i / 10;
                bassBoostPercentText.setText(percent + "%");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Same as the bass boost bar: progress is the strength in the range 0 to 1000, so 999 shows as
     * 99%. With no virtualizer, the throw skips the label update.
     */
    private SeekBar.OnSeekBarChangeListener virtualizerSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            try {
                service.virtualizer.setStrength((short) i);
                int percent = i / 10;
                virtualizerPercentText.setText(percent + "%");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Builds the views, starts the bind, restores switch states and strength positions from
     * preferences, and attaches the switch listeners last. The equalizer switch and band levels
     * are handled later in onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer_screen);
        Toolbar toolbar = findViewById(R.id.equalizer_toolbar);
        a(toolbar);
        f().a(true);
        f().a("Equalizer");

        // Binding is asynchronous, so service is still null for the rest of this method and the
        // setProgress calls below only move bars.
        bindService(new Intent(this, NotService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        bassBoostSwitch = findViewById(R.id.Switch_bass_boost);
        virtualizerSwitch = findViewById(R.id.Switch_virtualizer);
        bassBoostPercentText = findViewById(R.id.text_bass_boost_percent);
        virtualizerPercentText = findViewById(R.id.text_virtualizer_percent);

        seekBar60Hz = findViewById(R.id.seekBar_60Hz);
        seekBar60Hz.setOnSeekBarChangeListener(band60SeekListener);
        // The listener is attached before setMax and setProgress, so setProgress(16) fires it
        // while service is null; the exception is swallowed and only the bar moves.
        seekBar60Hz.setMax(31);
        seekBar60Hz.setProgress(16);

        seekBar230Hz = findViewById(R.id.seekBar_230Hz);
        seekBar230Hz.setOnSeekBarChangeListener(band230SeekListener);
        seekBar230Hz.setMax(31);
        seekBar230Hz.setProgress(16);

        seekBar910Hz = findViewById(R.id.seekBar_910Hz);
        seekBar910Hz.setOnSeekBarChangeListener(band910SeekListener);
        seekBar910Hz.setMax(31);
        seekBar910Hz.setProgress(16);

        seekBar3_6kHz = findViewById(R.id.seekBar_3_6kHz);
        seekBar3_6kHz.setOnSeekBarChangeListener(band3600SeekListener);
        seekBar3_6kHz.setMax(31);
        seekBar3_6kHz.setProgress(16);

        seekBar14kHz = findViewById(R.id.seekBar_14kHz);
        seekBar14kHz.setOnSeekBarChangeListener(band14000SeekListener);
        seekBar14kHz.setMax(31);
        seekBar14kHz.setProgress(16);

        bassBoostSeekBar = findViewById(R.id.seekBar_bass_boost);
        // A maximum of 1000 lets progress be used directly as effect strength.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setOnSeekBarChangeListener(bassBoostSeekListener);

        virtualizerSeekBar = findViewById(R.id.seekBar_virtualizer);
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setOnSeekBarChangeListener(virtualizerSeekListener);

        presetSpinner = findViewById(R.id.preset_spinner);
        // List order fixes the positions tested by presetSelectedListener, from 0 for Custom to 10
        // for Pop, so reordering entries means changing that if chain as well.
        List<String> spinnerCategories = new ArrayList<>();
        spinnerCategories.add("Custom");
        spinnerCategories.add("Classical");
        spinnerCategories.add("Normal");
        spinnerCategories.add("Flat");
        spinnerCategories.add("Folk");
        spinnerCategories.add("Dance");
        spinnerCategories.add("Hip hop");
        spinnerCategories.add("Heavy Metal");
        spinnerCategories.add("Jazz");
        spinnerCategories.add("Rock");
        spinnerCategories.add("Pop");
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, spinnerCategories);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        presetSpinner.setAdapter(spinnerAdapter);
        presetSpinner.setOnItemSelectedListener(presetSelectedListener);

        // With nothing saved, both switches start off with strength 0.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bassState = sharedPreferences.getBoolean("BASS_BOOST_SWITCH", false);
        boolean virtualizerState = sharedPreferences.getBoolean("VIRTUALIZER_SWITCH", false);
        bassBoostPosition = sharedPreferences.getInt("BASS_SEEK_POSITION", 0);
        virtualizerPosition = sharedPreferences.getInt("VIRTUALIZER_SEEK_POSITION", 0);

        //Restore Bass Boost switch state and its strength
        if (bassState) {
            bassBoostSwitch.setChecked(true);
            bassBoostSeekBar.setEnabled(true);
            // This fires bassBoostSeekListener while no effect is reachable, so it throws before
            // setting the label, and the next line sets the label itself.
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercentText.setText((bassBoostPosition / 10) + "%");
        } else {
            bassBoostSwitch.setChecked(false);
            bassBoostSeekBar.setEnabled(false);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercentText.setText((bassBoostPosition / 10) + "%");
        }
        //Restore Virtualizer switch state and its strength
        if (virtualizerState) {
            virtualizerSwitch.setChecked(true);
            virtualizerSeekBar.setEnabled(true);
            // As with bass boost, the listener fails here and the following line writes the
            // percentage label.
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition / 10) + "%");
        } else {
            virtualizerSwitch.setChecked(false);
            virtualizerSeekBar.setEnabled(false);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercentText.setText((virtualizerPosition / 10) + "%");
        }

        // Attached only after the checked states are restored, so the setChecked calls above
        // neither create nor release effects.
        bassBoostSwitch.setOnCheckedChangeListener(bassBoostSwitchListener);
        virtualizerSwitch.setOnCheckedChangeListener(virtualizerSwitchListener);
    }

    /**
     * Stores raw bar progress in the same key that onCreate and restoreBassBoostStrength read.
     */
    private void saveBassBoostPosition() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BASS_SEEK_POSITION", bassBoostSeekBar.getProgress());
        editor.apply();
    }

    /**
     * Needs service.bassBoost to be non-null, and it is only called right after that field is
     * assigned. A missing key gives strength 0.
     */
    private void restoreBassBoostStrength() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        bassBoostPosition = sharedPreferences.getInt("BASS_SEEK_POSITION", 0);
        service.bassBoost.setStrength((short) bassBoostPosition);
    }

    /**
     * Stores raw bar progress in the same key that onCreate and restoreVirtualizerStrength read.
     */
    private void saveVirtualizerPosition() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("VIRTUALIZER_SEEK_POSITION", virtualizerSeekBar.getProgress());
        editor.apply();
    }

    /**
     * Needs service.virtualizer to be non-null, and it is only called right after that field is
     * assigned.
     */
    private void restoreVirtualizerStrength() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        virtualizerPosition = sharedPreferences.getInt("VIRTUALIZER_SEEK_POSITION", 0);
        service.virtualizer.setStrength((short) virtualizerPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Unbinds, marks later resumes as needing a rebind, then saves switch states, the preset index
     * and all bar positions.
     */
    @Override
    protected void onPause() {
        unbindService(serviceConnection);
        firstResume = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // equalizerSwitch is assigned only in onCreateOptionsMenu. If the menu was never created,
        // the first put throws and none of the four values in this block are applied.
        try {
            editor.putBoolean("EQUALIZER_SWITCH", equalizerSwitch.isChecked());
            editor.putInt("SPINNER_INDEX", presetSpinner.getSelectedItemPosition());
            editor.putBoolean("BASS_BOOST_SWITCH", bassBoostSwitch.isChecked());
            editor.putBoolean("VIRTUALIZER_SWITCH", virtualizerSwitch.isChecked());
            editor.apply();
        } catch (NullPointerException ignore) {
        }
        // Called outside the try, so bar positions are saved even when the switch states are not.
        saveEqualizerSettings();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already bound on the first pass; after any pause the connection was released,
        // so it is bound again here.
        if (!firstResume) {
            bindService(new Intent(this, NotService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Position 0, Custom, changes nothing. Each preset sets the five band levels directly, then
     * moves the bars, whose listeners re-apply the same levels through the shared mapping.
     */
    private AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // While the equalizer is released, service.equalizer is null, so a preset's first
            // setBandLevel throws, the bars do not move, and the exception is printed.
            try {
                if (position == 1)
                    applyClassicalPreset();
                else if (position == 2)
                    applyNormalPreset();
                else if (position == 3)
                    applyFlatPreset();
                else if (position == 4)
                    applyFolkPreset();
                else if (position == 5)
                    applyDancePreset();
                else if (position == 6)
                    applyHipHopPreset();
                else if (position == 7)
                    applyHeavyMetalPreset();
                else if (position == 8)
                    applyJazzPreset();
                else if (position == 9)
                    applyRockPreset();
                else if (position == 10)
                    applyPopPreset();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Stores the service instance for every handler; until this callback runs, service stays null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the binder is NotService's own ServiceBinder, meaning the service
            // is reached in the same process.
            NotService.ServiceBinder serviceBinder = (NotService.ServiceBinder) iBinder;
            service = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Preset levels are multiples of 100 millibels within plus or minus 1500, so each bar position
     * is 16 + level / 100: 500 gives 21 and -200 gives 14.
     */
    private void applyClassicalPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 500);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) -200);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 400);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 400);

        // These positions match the levels above, so the listener calls they trigger set the same
        // values again.
        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(20);

    }

    /**
     * Boosts only the outer bands: 300 millibels maps to position 19, and 0 keeps the midpoint 16.
     */
    private void applyNormalPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 300);

        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(19);

    }

    /**
     * Sets every band to 0 millibels with every bar at 16; this is also the preset index restored
     * when none has been saved.
     */
    private void applyFlatPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 0);

        seekBar60Hz.setProgress(16);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(16);

    }

    /**
     * 200 millibels maps to 18, and -100 maps to 15.
     */
    private void applyFolkPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 200);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) -100);

        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(15);

    }

    /**
     * Strongest low-band boost among the presets: 600 millibels maps to position 22.
     */
    private void applyDancePreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 600);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 200);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 400);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 100);

        seekBar60Hz.setProgress(22);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(18);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(17);

    }

    /**
     * 500, 300 and 100 millibels map to positions 21, 19 and 17.
     */
    private void applyHipHopPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 500);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 0);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 100);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 300);

        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(19);

    }

    /**
     * The 910 Hz band gets 900 millibels, which maps to position 25.
     */
    private void applyHeavyMetalPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 400);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 100);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 900);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 0);

        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(17);
        seekBar910Hz.setProgress(25);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(16);

    }

    /**
     * -200 millibels maps to 14, and 500 maps to 21.
     */
    private void applyJazzPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 400);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 200);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) -200);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 200);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 500);

        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(21);

    }

    /**
     * Same shape as Classical except the 910 Hz band is at -100 (position 15) and the top bands at
     * 300 and 500.
     */
    private void applyRockPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) 500);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) -100);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 300);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) 500);

        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(15);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(21);

    }

    /**
     * Cuts both outer bands: -100 maps to 15 and -200 maps to 14.
     */
    private void applyPopPreset() {
        service.equalizer.setBandLevel(service.equalizer.getBand(60000), (short) -100);
        service.equalizer.setBandLevel(service.equalizer.getBand(230000), (short) 200);
        service.equalizer.setBandLevel(service.equalizer.getBand(910000), (short) 500);
        service.equalizer.setBandLevel(service.equalizer.getBand(3600000), (short) 100);
        service.equalizer.setBandLevel(service.equalizer.getBand(14000000), (short) -200);

        seekBar60Hz.setProgress(15);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(21);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(14);

    }

    /**
     * Stores raw bar positions, not millibels. The band keys are read back by
     * restoreEqualizerSettings, showEqualizerControls and disableEqualizerControls, and the two
     * strength keys by onCreate and the restore methods.
     */
    private void saveEqualizerSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("SEEKBAR_60HZ", seekBar60Hz.getProgress());
        editor.putInt("SEEKBAR_230HZ", seekBar230Hz.getProgress());
        editor.putInt("SEEKBAR_910HZ", seekBar910Hz.getProgress());
        editor.putInt("SEEKBAR_3_6KHZ", seekBar3_6kHz.getProgress());
        editor.putInt("SEEKBAR_14KHZ", seekBar14kHz.getProgress());
        editor.putInt("BASS_SEEK_POSITION", bassBoostSeekBar.getProgress());
        editor.putInt("VIRTUALIZER_SEEK_POSITION", virtualizerSeekBar.getProgress());
        editor.apply();
    }

    /**
     * Defaults are 16 for each band (flat) and spinner index 3 (Flat). The saved index is current
     * for any preset chosen last, since a touch on any band bar afterwards resets it to 0.
     */
    private void restoreEqualizerSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        band60Level = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        band230Level = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        band910Level = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        band3600Level = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        band14000Level = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);
        presetSpinner.setSelection(sharedPreferences.getInt("SPINNER_INDEX", 3));

        // These moves fire the band listeners, but setProgress does not notify when a bar already
        // holds the value, hence the explicit calls below.
        seekBar60Hz.setProgress(band60Level);
        seekBar230Hz.setProgress(band230Level);
        seekBar910Hz.setProgress(band910Level);
        seekBar3_6kHz.setProgress(band3600Level);
        seekBar14kHz.setProgress(band14000Level);

        // Pushes each level to the equalizer even when the bar did not move, so a freshly created
        // equalizer always gets the saved levels.
        applyBandLevel(band60Level, 60000);
        applyBandLevel(band230Level, 230000);
        applyBandLevel(band910Level, 910000);
        applyBandLevel(band3600Level, 3600000);
        applyBandLevel(band14000Level, 14000000);

    }

    /**
     * Same mapping as the band seek listeners. frequency is in milliHertz. Positions outside 0 to 31
     * are ignored, and exceptions, including a null equalizer, are swallowed.
     */
    private void applyBandLevel(int seekBarValue, int frequency) {
        try {
            short band = service.equalizer.getBand(frequency);
            if (seekBarValue >= 0 && seekBarValue <= 31) {
                if (seekBarValue == 16) {
                    service.equalizer.setBandLevel(band, (short) 0);
                } else if (seekBarValue < 16) {
                    // Positions 0 and 1 both give -1500, since 1 yields -(16 - 1) * 100 = -1500.
                    if (seekBarValue == 0)
                        service.equalizer.setBandLevel(band, (short) -1500);
                    else
                        service.equalizer.setBandLevel(band, (short) -((16 - seekBarValue) * 100));
                } else if (seekBarValue > 16) {
                    // Position 31 gives (31 - 16) * 100 = 1500, the top of the range.
                    service.equalizer.setBandLevel(band, (short) ((seekBarValue - 16) * 100));
                }
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * The equalizer switch is the action view of a menu item, so it exists only after this
     * inflation, and its saved state is restored here rather than in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.equalizer_menu, menu);
        equalizerSwitch = ((SwitchCompat) menu.findItem(R.id.toggle_switch).getActionView());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean equalizerState = sharedPreferences.getBoolean("EQUALIZER_SWITCH", false);
        // Restores only the controls; the Equalizer itself is created when the switch is toggled
        // on, in enableEqualizer.
        if (equalizerState) {
            equalizerSwitch.setChecked(true);
            showEqualizerControls();
        } else {
            equalizerSwitch.setChecked(false);
            disableEqualizerControls();
        }

        // Attached after setChecked, so restoring the saved state does not create or release the
        // equalizer.
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    enableEqualizer();
                else {
                    disableEqualizer();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's home button behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {

            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Enables the band controls, makes sure an enabled Equalizer exists on the player's session,
     * then pushes the saved band levels and preset index to it.
     */
    private void enableEqualizer() {

        //Enable equalizer controls
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);

        //Create the equalizer, or re-enable it if it already exists
        if (service.equalizer == null) {
            try {
                // Priority 0 on the player's session. If construction fails, the field stays null,
                // and restoreEqualizerSettings then only moves bars because applyBandLevel
                // swallows the errors.
                service.equalizer = new Equalizer(0, service.player.getAudioSessionId());
                service.equalizer.setEnabled(true);
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } else
            service.equalizer.setEnabled(true);
        //Restore band levels
        restoreEqualizerSettings();

    }
    /**
     * Enables the band controls and shows the saved positions and preset, but unlike
     * restoreEqualizerSettings it makes no explicit band calls; only the listeners fired by bars
     * that actually move can reach the equalizer.
     */
    private void showEqualizerControls(){

        //Enable equalizer controls
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);
        //Show saved band levels and preset
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        band60Level = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        band230Level = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        band910Level = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        band3600Level = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        band14000Level = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);
        presetSpinner.setSelection(sharedPreferences.getInt("SPINNER_INDEX", 3));

        seekBar60Hz.setProgress(band60Level);
        seekBar230Hz.setProgress(band230Level);
        seekBar910Hz.setProgress(band910Level);
        seekBar3_6kHz.setProgress(band3600Level);
        seekBar14kHz.setProgress(band14000Level);
    }


    /**
     * Saves positions before the release, so the next enableEqualizer restores exactly these bar
     * settings.
     */
    private void disableEqualizer() {
        //Disable equalizer controls
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);

        saveEqualizerSettings();

        //Release Equalizer
        if (service.equalizer != null) {

            // Nulling after release makes enableEqualizer build a new instance next time, and
            // makes band and preset handlers throw into their catch blocks meanwhile.
            service.equalizer.release();
            service.equalizer = null;
        }

    }

    /**
     * Shows the saved positions on disabled bars so the screen reflects what will be restored.
     * Bars that move fire their listeners, which throw and are ignored while service or its
     * equalizer is null.
     */
    private void disableEqualizerControls() {
        //Disable equalizer controls
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        band60Level = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        band230Level = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        band910Level = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        band3600Level = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        band14000Level = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);

        seekBar60Hz.setProgress(band60Level);
        seekBar230Hz.setProgress(band230Level);
        seekBar910Hz.setProgress(band910Level);
        seekBar3_6kHz.setProgress(band3600Level);
        seekBar14kHz.setProgress(band14000Level);
    }
}
