// Stand-in for the next-gen Google Mobile Ads SDK (com.google.android.libraries.ads.mobile.sdk, not
// served on Maven Central), which loads no ad: why an ad did not load; here always "no fill" (code 3), as no ad server
// answers.
package com.google.android.libraries.ads.mobile.sdk.common;

public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
