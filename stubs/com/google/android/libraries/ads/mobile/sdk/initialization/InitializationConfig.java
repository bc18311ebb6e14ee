// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: the app id and options given to MobileAds.initialize.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
    private final String applicationId;
    private final boolean nativeValidatorDisabled;

    private InitializationConfig(String applicationId, boolean nativeValidatorDisabled) {
        this.applicationId = applicationId;
        this.nativeValidatorDisabled = nativeValidatorDisabled;
    }

    public static final class Builder {
        private final String applicationId;
        private boolean nativeValidatorDisabled;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder setNativeValidatorDisabled() {
            nativeValidatorDisabled = true;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(applicationId, nativeValidatorDisabled);
        }
    }
}
