/*
 * Two requests, each answered through a Task.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

/** Part of the Play age signals stand-in (see AgeSignalsManagerFactory). */
public interface AgeSignalsManager {
    Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request);

    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
