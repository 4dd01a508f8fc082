/*
 * Shows a settings screen built from preferences, with a privacy-policy entry and an ad-consent
 * entry. The activity swaps the preference fragment into its layout and turns on the up button in
 * the action bar. The fragment loads its preferences from XML and makes the privacy entry open the
 * policy page in a browser. It shows the stored consent status as the consent entry's summary.
 * Clicking that entry builds and loads a consent form; the form is shown once loaded, and the
 * summary is updated when it closes. When the request location is known to be outside the EEA, the
 * consent entry is removed from its category.
 */
package com.zendetor.musicplayer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.zendetor.musicplayer.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace discards any fragment already in the container, so after recreation the screen
        // still holds a single settings fragment.
        fragmentTransaction.replace(R.id.settings, new SettingsFragment());
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Kept in a field so the listener can call show on this same form once loading finishes.
         */
        ConsentForm consentForm;

        private void showConsentForm() {
            URL privacyUrl = null;
            try {
                // If the literal fails to parse, the empty catch leaves privacyUrl null and the
                // builder receives null.
                privacyUrl = new URL("https://policies.example/MusicPlayerPrivacyPolicy.html");
            } catch (MalformedURLException e) {
            }
            consentForm = new ConsentForm.Builder(getContext(), privacyUrl)
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {
                            try {
                                // BadTokenException is swallowed because the window token may no
                                // longer be valid by the time asynchronous loading completes.
                                consentForm.show();
                            } catch (WindowManager.BadTokenException e) {
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            // The enum name is turned into readable text, e.g. NON_PERSONALIZED
                            // becomes the summary "NON PERSONALIZED ADS".
                            String newStatus = consentStatus.name().replace('_',' ');
                            Preference consentSelection = findPreference("consent_selection_math") ;
                            if(consentSelection!=null)
                                consentSelection.setSummary(newStatus+" ADS");
                        }
                    })
                    .withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
            // Loading is asynchronous; the form is shown only from onConsentFormLoaded, never
            // directly here.
            consentForm.load();
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before every findPreference call below, since those keys exist only after
            // the XML is inflated.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            Preference privacyPolicy = findPreference("privacy_key");
            if (privacyPolicy != null) {
                privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference ps) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://policies.example/MusicPlayerPrivacyPolicy.html"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        // Returning false leaves the click unmarked as handled.
                        return false;
                    }
                });
            }

            Preference consentSelection = findPreference("consent_selection_math");
            // getContext() is dereferenced directly, relying on the fragment being attached while
            // preferences are created.
            ConsentInformation consentInformation = ConsentInformation.getInstance(getContext().getApplicationContext());
            ConsentStatus status = consentInformation.getConsentStatus();
            if (consentSelection != null) {
                // Uses the same formatting as the close listener, so the summary reads alike
                // before and after the form is used.
                consentSelection.setSummary(status.name().replace('_',' ')+" ADS");
                consentSelection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference ps) {
                        showConsentForm();
                        return false;
                    }
                });
            }
            // The entry is removed only when the location is known to be outside the EEA;
            // requireNonNull throws if the XML lacks that key, unlike the null-checked lookup
            // above.
            if(!ConsentInformation.getInstance(getContext().getApplicationContext()).isRequestLocationInEeaOrUnknown()){
                PreferenceCategory settingsCategory = findPreference("settings_category");
                if(settingsCategory!=null)
                    settingsCategory.removePreference(Objects.requireNonNull(findPreference("consent_selection_math")));
            }
        }
    }
}
