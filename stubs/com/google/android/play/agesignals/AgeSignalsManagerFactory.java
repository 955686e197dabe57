/*
 * Both requests return Tasks that have already failed, so listeners see the failure at once.
 */
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play age signals, which no registry serves and which needs the Play Store. There
 * is no Play Store here, so the manager fails every call with error -2 (Play Store not found).
 */
public final class AgeSignalsManagerFactory {
    private static final int PLAY_STORE_NOT_FOUND = -2;

    private AgeSignalsManagerFactory() {}

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager() {
            @Override
            public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
                return Tasks.forException(new AgeSignalsException(PLAY_STORE_NOT_FOUND));
            }

            @Override
            public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
                return Tasks.forException(new AgeSignalsException(PLAY_STORE_NOT_FOUND));
            }
        };
    }
}
