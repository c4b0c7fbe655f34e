// Stand-in for Google UMP consent (not served here): no form is ever required, so a consent update
// allows ad requests from then on (kept in the app's preferences, as the real SDK keeps it).
package com.google.android.ump;

public final class FormError {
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
