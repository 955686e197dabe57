/*
 * A failure carrying an integer error code.
 */
package com.google.android.play.agesignals;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory): a failed call. */
public class AgeSignalsException extends Exception {
    private final int errorCode;

    public AgeSignalsException(int errorCode) {
        super("Age signals error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
