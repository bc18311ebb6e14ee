// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: the media of a native ad; no ad, and so no MediaContent, ever loads here.
package com.google.android.libraries.ads.mobile.sdk.common;

public abstract class MediaContent {
    public abstract boolean getHasVideoContent();
}
