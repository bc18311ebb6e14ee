// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform, not served on
// Maven Central): the consent state type, named by the app but never read; no consent is needed
// where no ad loads.
package com.google.android.ump;

public interface ConsentInformation {
}
