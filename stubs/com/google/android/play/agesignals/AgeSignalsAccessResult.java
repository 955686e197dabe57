/*
 * The status stays null unless the builder's setter was called.
 */
package com.google.android.play.agesignals;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory). */
public class AgeSignalsAccessResult {
    private final Integer ageSignalsStatus;

    private AgeSignalsAccessResult(Integer ageSignalsStatus) {
        this.ageSignalsStatus = ageSignalsStatus;
    }

    public Integer ageSignalsStatus() {
        return ageSignalsStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer ageSignalsStatus;

        public Builder setAgeSignalsStatus(int ageSignalsStatus) {
            this.ageSignalsStatus = ageSignalsStatus;
            return this;
        }

        public AgeSignalsAccessResult build() {
            return new AgeSignalsAccessResult(ageSignalsStatus);
        }
    }
}
