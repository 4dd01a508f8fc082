// Stand-in for the Consent SDK of an ad service (com.google.ads.consent), which is not served here:
// the consent states the settings screen shows.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
