// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform, not served on
// Maven Central): the form type and its dismissal listener; no form is ever shown here.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
