// Stand-in for Play services' ApiException: a failure carrying a status code (12501 = sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The real constructor takes a Status, not a code and message.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + (message == null ? "" : message));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
