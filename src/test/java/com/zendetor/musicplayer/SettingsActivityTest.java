/*
 * Checks the settings screen through its preference list, clicking rows as a user would. click
 * finds a row by its preference's title, so a preference whose row isn't laid out fails with an
 * AssertionError. One test checks that the privacy entry starts a VIEW intent for the policy page.
 * The other picks a consent option from the dialog and checks the row's summary and the
 * ConsentInformation status, then builds a new activity to see the kept choice.
 */
package com.zendetor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.zendetor.musicplayer.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;

    private PreferenceFragmentCompat start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setup must give the activity an action bar; the preference fragment is then looked up in
        // the R.id.settings container.
        assertNotNull(activity.getSupportActionBar());
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Clicks the preference's row in the fragment's list, as the user does. */
    private void click(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // Rows carry no key, so the preference is matched by its title text; two preferences with
        // the same title would match the first row.
        String title = fragment.findPreference(key).getTitle().toString();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            android.widget.TextView titleView = row.findViewById(android.R.id.title);
            // contentEquals compares against the CharSequence as shown, which need not be a
            // String.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void privacyEntryOpensThePolicyInABrowser() {
        PreferenceFragmentCompat fragment = start();
        click(fragment, "privacy_key");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://policies.example/MusicPlayerPrivacyPolicy.html"), intent.getData());
    }

    @Test
    public void consentChoiceIsKeptAndShownAsTheEntrysSummary() {
        PreferenceFragmentCompat fragment = start();
        // The location is unknown to the stand-in, so the consent row stays.
        Preference consent = fragment.findPreference("consent_selection_math");
        assertNotNull(consent);
        // Before any choice the status reads as unknown.
        assertEquals("UNKNOWN ADS", consent.getSummary().toString());

        click(fragment, "consent_selection_math");
        ShadowLooper.idleMainLooper();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = form.getListView();
        // The dialog offers two options; position 1 is the non-personalized one.
        assertEquals(2, options.getCount());
        assertEquals("NON PERSONALIZED ADS", options.getItemAtPosition(1).toString());
        shadowOf(options).performItemClick(1);
        ShadowLooper.idleMainLooper();

        assertEquals("NON PERSONALIZED ADS", consent.getSummary().toString());
        // The choice is stored through ConsentInformation, so it outlives this activity, as the
        // new screen below confirms.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        // A new screen reads the kept status back.
        assertEquals("NON PERSONALIZED ADS",
                start().findPreference("consent_selection_math").getSummary().toString());
    }
}
