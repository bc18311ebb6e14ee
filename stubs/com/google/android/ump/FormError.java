// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform, not served on
// Maven Central): why a consent or privacy options form was not shown.
package com.google.android.ump;

public class FormError {
    public static final class ErrorCode {
        public static final int INVALID_OPERATION = 3;

        private ErrorCode() {
        }
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
