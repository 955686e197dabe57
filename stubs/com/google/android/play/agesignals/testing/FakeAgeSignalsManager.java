package com.google.android.play.agesignals.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

/**
 * Part of the Play age signals stand-in (see AgeSignalsManagerFactory): answers each call with
 * what its setNext... calls set, an exception before a result.
 */
public class FakeAgeSignalsManager implements AgeSignalsManager {
    private AgeSignalsAccessResult nextAccessResult;
    private AgeSignalsException nextAccessException;
    private AgeSignalsResult nextResult;
    private AgeSignalsException nextException;

    public void setNextAgeSignalsAccessResult(AgeSignalsAccessResult result) {
        nextAccessResult = result;
    }

    public void setNextRequestAgeSignalsAccessException(AgeSignalsException exception) {
        nextAccessException = exception;
    }

    public void setNextAgeSignalsResult(AgeSignalsResult result) {
        nextResult = result;
    }

    public void setNextAgeSignalsException(AgeSignalsException exception) {
        nextException = exception;
    }

    @Override
    public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
        return nextAccessException != null ? Tasks.forException(nextAccessException) : Tasks.forResult(nextAccessResult);
    }

    @Override
    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        return nextException != null ? Tasks.forException(nextException) : Tasks.forResult(nextResult);
    }
}
