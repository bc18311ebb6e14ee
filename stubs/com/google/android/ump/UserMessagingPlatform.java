// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform, not served on
// Maven Central): no consent form exists here, so showPrivacyOptionsForm calls the listener on the
// main thread with a FormError, as UMP does when no privacy options form is required.
package com.google.android.ump;

import android.app.Activity;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        activity.runOnUiThread(() -> listener.onConsentFormDismissed(
                new FormError(FormError.ErrorCode.INVALID_OPERATION, "Privacy options form is not required.")));
    }
}
