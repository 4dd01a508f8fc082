/*
 * Runs the audio-effects screen: five equalizer band sliders, a preset spinner, and bass boost and
 * virtualizer switches, each with a strength slider. Each change is sent as a custom command
 * through a MediaControllerCompat, which BrowserConnection supplies once it connects to
 * PlaybackService; until then the controller is null and every command is skipped. State lives in
 * default SharedPreferences. onCreate restores the bass boost and virtualizer controls,
 * onCreateOptionsMenu creates the equalizer switch and restores the bands, and onPause and the off
 * paths save them. Bars moved in code report fromUser false, so only user drags send band or
 * strength commands; presets are sent by the spinner listener.
 */
package com.zendetor.musicplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zendetor.musicplayer.R;
import com.zendetor.musicplayer.playerhelper.MediaBrowserHelper;
import com.zendetor.musicplayer.playerhelper.PlaybackService;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Created in onCreateOptionsMenu from the menu item's action view, so it is null until the
     * options menu exists; onPause relies on that.
     */
    private SwitchCompat equalizerSwitch;
    private SwitchCompat bassBoostSwitch;
    private SwitchCompat virtualizerSwitch;
    /**
     * Each band bar runs 0..31 and starts at 16, the same value used by the Flat preset and by
     * every stored-band default.
     */
    private SeekBar seekBar60Hz;
    private SeekBar seekBar230Hz;
    private SeekBar seekBar910Hz;
    private SeekBar seekBar3_6kHz;
    private SeekBar seekBar14kHz;
    /**
     * Strength bars run 0..1000; the percent labels show progress / 10 with integer division.
     */
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerSeekBar;
    private Spinner presetSpinner;

    /**
     * Band values read from preferences by restoreEqualizer, loadSavedBands and
     * disableEqualizerControls, and then copied straight onto the bars.
     */
    private int savedBand60Hz;
    private int savedBand230Hz;
    private int savedBand910Hz;
    private int savedBand3_6kHz;
    private int savedBand14kHz;
    private TextView bassBoostPercent;
    private TextView virtualizerPercent;
    /**
     * Read once in onCreate to restore the strength bars; later saves read the bars themselves,
     * not these fields.
     */
    private int bassBoostPosition;
    private int virtualizerPosition;
    /**
     * Null until BrowserConnection.onConnected runs; every sender checks it first, so controls
     * used before the connection change only the UI.
     */
    private MediaControllerCompat mediaController;
    /**
     * Owns the connection to PlaybackService; onStart and onStop forward the activity lifecycle to
     * it.
     */
    private MediaBrowserHelper mediaBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer_screen);
        Toolbar toolbar = findViewById(R.id.equalizer_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Equalizer");

        bassBoostSwitch = findViewById(R.id.Switch_bass_boost);
        virtualizerSwitch = findViewById(R.id.Switch_virtualizer);
        bassBoostPercent = findViewById(R.id.text_bass_boost_percent);
        virtualizerPercent = findViewById(R.id.text_virtualizer_percent);

        seekBar60Hz = findViewById(R.id.seekBar_60Hz);
        // The listener is attached before setProgress, so the initial 16 reaches onProgressChanged
        // with fromUser false, and no command is sent.
        seekBar60Hz.setOnSeekBarChangeListener(this);
        seekBar60Hz.setMax(31);
        seekBar60Hz.setProgress(16);

        seekBar230Hz = findViewById(R.id.seekBar_230Hz);
        seekBar230Hz.setOnSeekBarChangeListener(this);
        seekBar230Hz.setMax(31);
        seekBar230Hz.setProgress(16);

        seekBar910Hz = findViewById(R.id.seekBar_910Hz);
        seekBar910Hz.setOnSeekBarChangeListener(this);
        seekBar910Hz.setMax(31);
        seekBar910Hz.setProgress(16);

        seekBar3_6kHz = findViewById(R.id.seekBar_3_6kHz);
        seekBar3_6kHz.setOnSeekBarChangeListener(this);
        seekBar3_6kHz.setMax(31);
        seekBar3_6kHz.setProgress(16);

        seekBar14kHz = findViewById(R.id.seekBar_14kHz);
        seekBar14kHz.setOnSeekBarChangeListener(this);
        seekBar14kHz.setMax(31);
        seekBar14kHz.setProgress(16);

        // Strength range 0..1000, shown as a percentage (progress / 10)
        bassBoostSeekBar = findViewById(R.id.seekBar_bass_boost);
        // Here the maximum is set before the listener is attached; progress is restored later from
        // preferences.
        bassBoostSeekBar.setMax(1000);
        bassBoostSeekBar.setOnSeekBarChangeListener(this);

        virtualizerSeekBar = findViewById(R.id.seekBar_virtualizer);
        virtualizerSeekBar.setMax(1000);
        virtualizerSeekBar.setOnSeekBarChangeListener(this);

        presetSpinner = findViewById(R.id.preset_spinner);
        List<String> presets = new ArrayList<>();
        // List positions are the indices presetListener switches on: 0 Custom, 1 Classical,
        // through 10 Pop. Reordering this list changes which preset each index applies and what
        // gets stored as SPINNER_INDEX.
        presets.add("Custom");
        presets.add("Classical");
        presets.add("Normal");
        presets.add("Flat");
        presets.add("Folk");
        presets.add("Dance");
        presets.add("Hip hop");
        presets.add("Heavy Metal");
        presets.add("Jazz");
        presets.add("Rock");
        presets.add("Pop");
        ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this, R.layout.spinner_text, presets);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setOnItemSelectedListener(presetListener);

        // Only the bass boost and virtualizer state is restored here; the equalizer switch and
        // bands wait for the menu in onCreateOptionsMenu.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isBassBoostOn = sharedPreferences.getBoolean("BASS_BOOST_SWITCH", false);
        boolean isVirtualizerOn = sharedPreferences.getBoolean("VIRTUALIZER_SWITCH", false);
        bassBoostPosition = sharedPreferences.getInt("BASS_SEEK_POSITION", 0);
        virtualizerPosition = sharedPreferences.getInt("VIRTUALIZER_SEEK_POSITION", 0);
        // Both branches restore the same progress and label, so a disabled bar still shows its
        // last strength; only the checked and enabled state differ. For example, a stored 755
        // shows as 75%.
        if (isBassBoostOn) {
            bassBoostSwitch.setChecked(true);
            bassBoostSeekBar.setEnabled(true);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercent.setText((bassBoostPosition / 10) + "%");
        } else {
            bassBoostSwitch.setChecked(false);
            bassBoostSeekBar.setEnabled(false);
            bassBoostSeekBar.setProgress(bassBoostPosition);
            bassBoostPercent.setText((bassBoostPosition / 10) + "%");
        }

        if (isVirtualizerOn) {
            virtualizerSwitch.setChecked(true);
            virtualizerSeekBar.setEnabled(true);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercent.setText((virtualizerPosition / 10) + "%");
        } else {
            virtualizerSwitch.setChecked(false);
            virtualizerSeekBar.setEnabled(false);
            virtualizerSeekBar.setProgress(virtualizerPosition);
            virtualizerPercent.setText((virtualizerPosition / 10) + "%");
        }
        // Attached after setChecked, so restoring the saved state does not fire these listeners;
        // that would send ON or OFF commands and overwrite the saved positions.
        bassBoostSwitch.setOnCheckedChangeListener(bassBoostListener);
        virtualizerSwitch.setOnCheckedChangeListener(virtualizerListener);
        // Null root hints are passed on to the helper. The callback registered next leaves
        // metadata and playback-state changes unhandled.
        mediaBrowser = new BrowserConnection(EqualizerActivity.this, null);
        mediaBrowser.registerCallback(new ControllerCallback());

    }

    @Override
    public void onStart() {
        super.onStart();
        // mediaController is set only when the helper reports a connection, so commands cannot be
        // sent before this point.
        mediaBrowser.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mediaBrowser.onStop();
    }

    /**
     * Turning the switch on enables the bar and sends ON, but not the current strength. Turning it
     * off saves the bar position first, so the value restored in onCreate matches what the user
     * last set.
     */
    private CompoundButton.OnCheckedChangeListener bassBoostListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isChecked()) {
                bassBoostSeekBar.setEnabled(true);
                if (mediaController != null) {
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_BASS_BOOST_ON", null, null);
                }
            } else {
                saveBassBoostPosition();
                bassBoostSeekBar.setEnabled(false);
                if (mediaController != null) {
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_BASS_BOOST_OFF", null, null);
                }
            }
        }
    };


    /**
     * Mirrors bassBoostListener with the virtualizer commands and the VIRTUALIZER_SEEK_POSITION
     * key.
     */
    private CompoundButton.OnCheckedChangeListener virtualizerListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.isChecked()) {
                virtualizerSeekBar.setEnabled(true);
                if (mediaController != null) {
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_ON", null, null);
                }
            } else {
                saveVirtualizerPosition();
                virtualizerSeekBar.setEnabled(false);
                if (mediaController != null) {
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_OFF", null, null);
                }
            }
        }
    };

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     * The key is the one onCreate and saveBands also use.
     */
    private void saveBassBoostPosition() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("BASS_SEEK_POSITION", this.bassBoostSeekBar.getProgress());
        editor.apply();
    }

    private void saveVirtualizerPosition() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("VIRTUALIZER_SEEK_POSITION", this.virtualizerSeekBar.getProgress());
        editor.apply();
    }

    /**
     * Only user drags send anything, so the bars moved by presets and restores never emit band
     * commands. Each band bar maps to a fixed band index, from 60Hz as 0 up to 14kHz as 4, and the
     * raw progress 0..31 is sent unscaled under the COMMAND_PROCESS key.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaController != null && fromUser) {
            Bundle args = new Bundle();
            switch (seekBar.getId()) {
                // Cases follow resource ids rather than frequency order; the band index passed
                // with each case is what tells the bands apart.
                case R.id.seekBar_14kHz:
                    args.putInt("com.zendetor.musicplayer.COMMAND_PROCESS", progress);
                    args.putShort("com.zendetor.musicplayer.COMMAND_BAND", (short) 4);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND", args, null);
                    break;

                case R.id.seekBar_230Hz:
                    args.putInt("com.zendetor.musicplayer.COMMAND_PROCESS", progress);
                    args.putShort("com.zendetor.musicplayer.COMMAND_BAND", (short) 1);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND", args, null);
                    break;

                case R.id.seekBar_3_6kHz:
                    args.putInt("com.zendetor.musicplayer.COMMAND_PROCESS", progress);
                    args.putShort("com.zendetor.musicplayer.COMMAND_BAND", (short) 3);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND", args, null);
                    break;

                case R.id.seekBar_60Hz:
                    args.putInt("com.zendetor.musicplayer.COMMAND_PROCESS", progress);
                    args.putShort("com.zendetor.musicplayer.COMMAND_BAND", (short) 0);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND", args, null);
                    break;

                case R.id.seekBar_910Hz:
                    args.putInt("com.zendetor.musicplayer.COMMAND_PROCESS", progress);
                    args.putShort("com.zendetor.musicplayer.COMMAND_BAND", (short) 2);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_SET_BAND", args, null);
                    break;

                // Strength uses the same string as the command name and the bundle key, with
                // progress in 0..1000. The percent label is updated only on this path, so it
                // changes only while the controller is connected.
                case R.id.seekBar_bass_boost:
                    if (mediaController != null) {
                        Bundle progressData = new Bundle();
                        progressData.putInt("com.zendetor.musicplayer.COMMAND_BASS_BOOST_STRENGTH", progress);
                        mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_BASS_BOOST_STRENGTH", progressData, null);
                        bassBoostPercent.setText((progress / 10) + "%");
                    }
                    break;

                case R.id.seekBar_virtualizer:
                    if (mediaController != null) {
                        Bundle progressData = new Bundle();
                        progressData.putInt("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_STRENGTH", progress);
                        mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_VIRTUALIZER_STRENGTH", progressData, null);
                        virtualizerPercent.setText((progress / 10) + "%");
                    }
                    break;
            }
        }
    }

    /**
     * A touch on any bar that reports here, strength bars included, resets the spinner to Custom.
     * If that changes the selection, presetListener sends preset position 0, which applies no
     * preset.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        presetSpinner.setSelection(0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * If the menu was never created, equalizerSwitch is null and the exception skips every put in
     * this block, because apply is never reached; the spinner index and the two effect switches
     * then go unsaved. saveBands runs either way.
     */
    @Override
    protected void onPause() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            editor.putBoolean("EQUALIZER_SWITCH", equalizerSwitch.isChecked());
            editor.putInt("SPINNER_INDEX", presetSpinner.getSelectedItemPosition());
            editor.putBoolean("BASS_BOOST_SWITCH", bassBoostSwitch.isChecked());
            editor.putBoolean("VIRTUALIZER_SWITCH", virtualizerSwitch.isChecked());
            editor.apply();
        } catch (NullPointerException e) {

        }
        saveBands();
        super.onPause();
    }

    /**
     * Preset values are on the 0..31 band scale, where 16 is flat; here 60Hz at 21 sits five steps
     * above flat and 910Hz at 14 two below.
     */
    private void applyClassicalPreset() {
        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(20);
    }

    private void applyNormalPreset() {
        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(19);
    }

    private void applyFlatPreset() {
        seekBar60Hz.setProgress(16);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(16);
        seekBar14kHz.setProgress(16);
    }

    private void applyFolkPreset() {
        seekBar60Hz.setProgress(19);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(15);
    }

    private void applyDancePreset() {
        seekBar60Hz.setProgress(22);
        seekBar230Hz.setProgress(16);
        seekBar910Hz.setProgress(18);
        seekBar3_6kHz.setProgress(20);
        seekBar14kHz.setProgress(17);
    }

    private void applyHipHopPreset() {
        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(16);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(19);
    }

    /**
     * The largest lift of any preset: 910Hz at 25 is nine steps above flat.
     */
    private void applyHeavyMetalPreset() {
        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(17);
        seekBar910Hz.setProgress(25);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(16);
    }

    private void applyJazzPreset() {
        seekBar60Hz.setProgress(20);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(14);
        seekBar3_6kHz.setProgress(18);
        seekBar14kHz.setProgress(21);
    }

    private void applyRockPreset() {
        seekBar60Hz.setProgress(21);
        seekBar230Hz.setProgress(19);
        seekBar910Hz.setProgress(15);
        seekBar3_6kHz.setProgress(19);
        seekBar14kHz.setProgress(21);
    }

    /**
     * Runs the other way from most presets, with a low 60Hz at 15 and 14kHz at 14 around a raised
     * 910Hz at 21.
     */
    private void applyPopPreset() {
        seekBar60Hz.setProgress(15);
        seekBar230Hz.setProgress(18);
        seekBar910Hz.setProgress(21);
        seekBar3_6kHz.setProgress(17);
        seekBar14kHz.setProgress(14);
    }

    // Position 0 is "Custom" and leaves the bands as they are
    private AdapterView.OnItemSelectedListener presetListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (position == 1) {
                    applyClassicalPreset();
                } else if (position == 2) {
                    applyNormalPreset();
                } else if (position == 3) {
                    applyFlatPreset();
                } else if (position == 4) {
                    applyFolkPreset();
                } else if (position == 5) {
                    applyDancePreset();
                } else if (position == 6) {
                    applyHipHopPreset();
                } else if (position == 7) {
                    applyHeavyMetalPreset();
                } else if (position == 8) {
                    applyJazzPreset();
                } else if (position == 9) {
                    applyRockPreset();
                } else if (position == 10) {
                    applyPopPreset();
                }
                // The bars above move with fromUser false, so the preset reaches the session here;
                // the service reads positions 1..10 as PRESET_POSITION_ID.
                if (mediaController != null) {
                    Bundle args = new Bundle();
                    args.putInt("com.zendetor.musicplayer.PRESET_POSITION_ID", position);
                    mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_PRESET", args, null);
                }
            } catch (NullPointerException e) {
                // The exception is printed and swallowed, so a failure in a preset leaves the
                // remaining steps, including the command, undone.
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Saves all seven bars, strength positions included, whatever the switch states; onPause and
     * disableEqualizer both call it.
     */
    private void saveBands() {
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
     * Runs only from enableEqualizer when connected. A missing SPINNER_INDEX defaults to 3, which
     * is "Flat" in the list built in onCreate, and missing bands default to 16.
     */
    private void loadSavedBands() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        savedBand60Hz = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        savedBand230Hz = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        savedBand910Hz = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        savedBand3_6kHz = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        savedBand14kHz = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);
        int spinnerIndex = sharedPreferences.getInt("SPINNER_INDEX", 3);
        // The spinner is set before the bars get their stored values, and the preset listener may
        // also move the bars after a selection change.
        presetSpinner.setSelection(spinnerIndex);
        seekBar60Hz.setProgress(savedBand60Hz);
        seekBar230Hz.setProgress(savedBand230Hz);
        seekBar910Hz.setProgress(savedBand910Hz);
        seekBar3_6kHz.setProgress(savedBand3_6kHz);
        seekBar14kHz.setProgress(savedBand14kHz);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.equalizer_menu, menu);
        MenuItem switchItem = menu.findItem(R.id.toggle_switch);
        // Created here, after onCreate, which is why onPause must handle a null switch.
        equalizerSwitch = (SwitchCompat) switchItem.getActionView();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean isEqualizerOn = sharedPreferences.getBoolean("EQUALIZER_SWITCH", false);
        // Restoring uses restoreEqualizer and disableEqualizerControls, which change only the UI
        // and send no commands, unlike enableEqualizer and disableEqualizer, which the listener
        // below calls.
        if (isEqualizerOn) {
            equalizerSwitch.setChecked(true);
            restoreEqualizer();
        } else {
            equalizerSwitch.setChecked(false);
            disableEqualizerControls();
        }
        // Attached after setChecked so the restored state does not send ON or OFF or trigger a
        // save.
        equalizerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableEqualizer();
                } else {
                    disableEqualizer();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, turned on in onCreate, acts as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The bars are enabled even without a controller, but ON is sent and the saved bands and
     * spinner reloaded only when one is connected; otherwise the bars keep their current
     * positions.
     */
    private void enableEqualizer() {
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);
        if (mediaController != null) {
            mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_ON", null, null);
            loadSavedBands();
        }
    }

    /**
     * Same restore as loadSavedBands but unconditional and with no command, for use when the menu
     * is built with the equalizer already on.
     */
    private void restoreEqualizer() {
        seekBar60Hz.setEnabled(true);
        seekBar230Hz.setEnabled(true);
        seekBar910Hz.setEnabled(true);
        seekBar3_6kHz.setEnabled(true);
        seekBar14kHz.setEnabled(true);
        presetSpinner.setEnabled(true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        savedBand60Hz = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        savedBand230Hz = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        savedBand910Hz = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        savedBand3_6kHz = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        savedBand14kHz = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);
        int spinnerIndex = sharedPreferences.getInt("SPINNER_INDEX", 3);
        presetSpinner.setSelection(spinnerIndex);
        seekBar60Hz.setProgress(savedBand60Hz);
        seekBar230Hz.setProgress(savedBand230Hz);
        seekBar910Hz.setProgress(savedBand910Hz);
        seekBar3_6kHz.setProgress(savedBand3_6kHz);
        seekBar14kHz.setProgress(savedBand14kHz);
    }

    /**
     * The bands are saved before OFF is sent, so turning the equalizer back on reloads the last
     * positions.
     */
    private void disableEqualizer() {
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);
        saveBands();
        if (mediaController != null) {
            mediaController.sendCommand("com.zendetor.musicplayer.COMMAND_EQUALIZER_OFF", null, null);
        }
    }

    /**
     * Unlike restoreEqualizer, this leaves the spinner selection as it is and restores only the
     * band positions.
     */
    private void disableEqualizerControls() {
        seekBar60Hz.setEnabled(false);
        seekBar230Hz.setEnabled(false);
        seekBar910Hz.setEnabled(false);
        seekBar3_6kHz.setEnabled(false);
        seekBar14kHz.setEnabled(false);
        presetSpinner.setEnabled(false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        savedBand60Hz = sharedPreferences.getInt("SEEKBAR_60HZ", 16);
        savedBand230Hz = sharedPreferences.getInt("SEEKBAR_230HZ", 16);
        savedBand910Hz = sharedPreferences.getInt("SEEKBAR_910HZ", 16);
        savedBand3_6kHz = sharedPreferences.getInt("SEEKBAR_3_6KHZ", 16);
        savedBand14kHz = sharedPreferences.getInt("SEEKBAR_14KHZ", 16);
        seekBar60Hz.setProgress(savedBand60Hz);
        seekBar230Hz.setProgress(savedBand230Hz);
        seekBar910Hz.setProgress(savedBand910Hz);
        seekBar3_6kHz.setProgress(savedBand3_6kHz);
        seekBar14kHz.setProgress(savedBand14kHz);
    }

    /**
     * Receives controller events through the registration in onCreate; every handler either does
     * nothing or defers to the base class.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);

        }
    }

    /**
     * An inner class, so onConnected can write the activity's mediaController field directly.
     * PlaybackService.class tells the helper which service to connect to.
     */
    private class BrowserConnection extends MediaBrowserHelper {

        private BrowserConnection(Context context,
                                  Bundle rootHints) {
            super(context, PlaybackService.class, rootHints);
        }

        @Override
        protected void onConnected(MediaControllerCompat controller) {

            // From here on, the null checks pass and every control sends its command to the
            // session.
            mediaController = controller;
        }

        @Override
        protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            // Loaded children are passed to the base class only; this screen shows no media items.
            super.onChildrenLoaded(parentId, children);

        }
    }

}
