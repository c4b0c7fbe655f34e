// Stand-in for Google UMP consent (not served here): no form is ever required, so a consent update
// allows ad requests from then on (kept in the app's preferences, as the real SDK keeps it).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
