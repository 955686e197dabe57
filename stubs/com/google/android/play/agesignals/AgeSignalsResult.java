/*
 * Every getter reads the builder the result was built from, so values never set stay null and
 * later setter calls on that builder show through.
 */
package com.google.android.play.agesignals;

import java.util.Date;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory). */
public class AgeSignalsResult {
    private final Builder values;

    private AgeSignalsResult(Builder values) {
        this.values = values;
    }

    public Integer ageLower() {
        return values.ageLower;
    }

    public Integer ageUpper() {
        return values.ageUpper;
    }

    public Integer ageRangeSource() {
        return values.ageRangeSource;
    }

    public Integer significantChangeStatus() {
        return values.significantChangeStatus;
    }

    public Date significantChangeApprovalDate() {
        return values.significantChangeApprovalDate;
    }

    public String installId() {
        return values.installId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer ageLower;
        private Integer ageUpper;
        private Integer ageRangeSource;
        private Integer significantChangeStatus;
        private Date significantChangeApprovalDate;
        private String installId;

        public Builder setAgeLower(int ageLower) {
            this.ageLower = ageLower;
            return this;
        }

        public Builder setAgeUpper(int ageUpper) {
            this.ageUpper = ageUpper;
            return this;
        }

        public Builder setAgeRangeSource(int ageRangeSource) {
            this.ageRangeSource = ageRangeSource;
            return this;
        }

        public Builder setSignificantChangeStatus(int significantChangeStatus) {
            this.significantChangeStatus = significantChangeStatus;
            return this;
        }

        public Builder setSignificantChangeApprovalDate(Date significantChangeApprovalDate) {
            this.significantChangeApprovalDate = significantChangeApprovalDate;
            return this;
        }

        public Builder setInstallId(String installId) {
            this.installId = installId;
            return this;
        }

        public AgeSignalsResult build() {
            return new AgeSignalsResult(this);
        }
    }
}
