// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: the config given to MobileAds.initialize (it keeps nothing).
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
    private InitializationConfig() {
    }

    public static final class Builder {
        public Builder(String applicationId) {
        }

        public Builder setNativeValidatorDisabled() {
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig();
        }
    }
}
