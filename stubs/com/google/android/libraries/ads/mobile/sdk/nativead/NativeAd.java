// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: a loaded native ad's assets; no NativeAd ever loads here, so the type
// declares them only.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.libraries.ads.mobile.sdk.common.MediaContent;

public abstract class NativeAd {
    public enum NativeAdType { NATIVE, CUSTOM_NATIVE }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract String getHeadline();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract void destroy();
}
