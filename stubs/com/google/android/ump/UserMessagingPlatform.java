// Stand-in for Google UMP consent (not served here): no form is ever required, so a consent update
// allows ad requests from then on (kept in the app's preferences, as the real SDK keeps it).
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** No form is required here, so the listener hears at once that none was dismissed with an error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    /** There is no privacy options form to show, which the listener hears as an error. */
    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(3, "No privacy options form is available"));
    }
}
