// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: the outcome of MobileAds.initialize, with no mediation adapter.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationStatus {
}
