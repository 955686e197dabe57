/*
 * A request that has no settings.
 */
package com.google.android.play.agesignals;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory). */
public class AgeSignalsRequest {
    private AgeSignalsRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
