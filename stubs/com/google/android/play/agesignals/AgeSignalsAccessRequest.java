/*
 * Builds an empty request; setActivity keeps nothing.
 */
package com.google.android.play.agesignals;

import android.app.Activity;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory). */
public class AgeSignalsAccessRequest {
    private AgeSignalsAccessRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setActivity(Activity activity) {
            return this;
        }

        public AgeSignalsAccessRequest build() {
            return new AgeSignalsAccessRequest();
        }
    }
}
