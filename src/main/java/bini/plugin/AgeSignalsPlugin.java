/*
 * Answers the Cordova action "checkAgeSignals" by asking Play Age Signals for access through the
 * current activity and then, only when the returned access status is 1, reading the age signals.
 * The JS options pick either the real manager or a FakeAgeSignalsManager preloaded with one
 * scenario chosen by debugType. Every task listener hops back onto the UI thread and ends in a
 * Session, which sends exactly one reply: a flat JSON object with explicit nulls on success, or
 * {errorCode, phase} on failure. The shared _inFlight flag lets only one check run at a time, and
 * only a Session reply clears it.
 */
package bini.plugin;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgeSignalsPlugin extends CordovaPlugin {

    private static final String TAG = "AgeSignalsPlugin";
    /**
     * This is the only action handled. Any other action makes execute return false without
     * touching _inFlight.
     */
    private static final String ACTION_CHECK_AGE_SIGNALS = "checkAgeSignals";

    /**
     * Phase tags in error payloads tell JS which step failed. "access" covers everything up to and
     * including the consent request, such as duplicate calls, a missing activity and setup
     * exceptions. "check" covers only the signals read.
     */
    private static final String PHASE_ACCESS = "access";
    private static final String PHASE_CHECK = "check";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * These codes are what extractErrorCode returns. The fake manager raises the negative ones
     * directly. INTERNAL_ERROR also covers plugin-side failures and any exception whose code
     * cannot be recognised.
     */
    private static final int NO_ERROR = 0;
    private static final int API_NOT_AVAILABLE = -1;
    private static final int PLAY_STORE_NOT_FOUND = -2;
    private static final int NETWORK_ERROR = -3;
    private static final int PLAY_SERVICES_NOT_FOUND = -4;
    private static final int CANNOT_BIND_TO_SERVICE = -5;
    private static final int PLAY_STORE_VERSION_OUTDATED = -6;
    private static final int PLAY_SERVICES_VERSION_OUTDATED = -7;
    private static final int CLIENT_TRANSIENT_ERROR = -8;
    private static final int APP_NOT_OWNED = -9;
    private static final int SDK_VERSION_OUTDATED = -10;
    private static final int INTERNAL_ERROR = -100;

    /**
     * These are debugType values that createFakeManager maps to fake scenarios. Unlisted values,
     * including the default 0, fall through to the empty-result scenario.
     */
    private static final int TEST_CASE_VERIFIED_ADULT = 1;
    private static final int TEST_CASE_SUPERVISED_13_17 = 2;
    private static final int TEST_CASE_SIGNIFICANT_CHANGE_APPROVAL_13_17_NO_PREVIOUS_APPROVED = 3;
    private static final int TEST_CASE_SIGNIFICANT_CHANGE_APPROVAL_13_17_PREVIOUS_APPROVED = 4;
    private static final int TEST_CASE_SIGNIFICANT_CHANGE_DENIED_13_17_PREVIOUS_APPROVED = 5;
    private static final int TEST_CASE_VERIFICATION_REQUIRED = 6;
    private static final int TEST_CASE_NETWORK_ERROR = 7;
    private static final int TEST_CASE_API_NOT_AVAILABLE = 8;
    private static final int TEST_CASE_PLAY_STORE_NOT_FOUND = 9;
    private static final int TEST_CASE_PLAY_SERVICES_NOT_FOUND = 10;
    private static final int TEST_CASE_CANNOT_BIND_TO_SERVICE = 11;
    private static final int TEST_CASE_PLAY_STORE_VERSION_OUTDATED = 12;
    private static final int TEST_CASE_PLAY_SERVICES_VERSION_OUTDATED = 13;
    private static final int TEST_CASE_CLIENT_TRANSIENT_ERROR = 14;
    private static final int TEST_CASE_APP_NOT_OWNED = 15;
    private static final int TEST_CASE_INTERNAL_ERROR = 16;
    private static final int TEST_CASE_DECLARED = 17;
    private static final int TEST_CASE_SDK_VERSION_OUTDATED = 18;
    private static final int TEST_CASE_ACCESS_NOT_SHARED = 19;
    private static final int TEST_CASE_ACCESS_ERROR = 20;
    private static final int TEST_CASE_SIGNIFICANT_CHANGE_APPROVED = 21;
    private static final int TEST_CASE_SHARED_NULL_FIELDS = 22;

    /**
     * A fixed epoch-millisecond instant used as the fake approval date. buildResponse turns it
     * into a UTC "yyyy-MM-dd" string.
     */
    private static final long FAKE_APPROVAL_DATE_MS = 1777593600000L;

    /**
     * This flag is shared by all calls on this plugin instance. execute sets it, and only
     * Session.success or Session.error clears it. So every path after a successful compareAndSet
     * must end in one of those two calls.
     */
    private final AtomicBoolean _inFlight = new AtomicBoolean(false);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!ACTION_CHECK_AGE_SIGNALS.equals(action)) {
            return false;
        }

        // Every JSONObject in args is read in order, so a later object overrides keys set by an
        // earlier one. Non-object arguments are ignored. A wrongly typed value makes getBoolean,
        // getInt or getJSONObject throw out of execute before the flag is claimed.
        boolean isDebug = false;
        int debugType = 0;
        JSONObject customParams = null;
        if (args != null) {
            for (int i = 0; i < args.length(); ++i) {
                final Object rawArg = args.get(i);
                if (rawArg instanceof JSONObject) {
                    final var optionsObj = (JSONObject) rawArg;
                    if (optionsObj.has("isDebug")) {
                        isDebug = optionsObj.getBoolean("isDebug");
                    }

                    if (optionsObj.has("debugType")) {
                        debugType = optionsObj.getInt("debugType");
                    }

                    if (optionsObj.has("customParams")) {
                        customParams = optionsObj.getJSONObject("customParams");
                    }
                }
            }
        }

        // compareAndSet claims the slot atomically. A second call while one is running is rejected
        // at once with CLIENT_TRANSIENT_ERROR in phase "access". This rejection bypasses Session,
        // so the running call's flag is left set.
        if (!_inFlight.compareAndSet(false, true)) {
            Log.w(TAG, "checkAgeSignals is already running, rejecting the duplicate call");
            try {
                JSONObject err = new JSONObject();
                err.put("errorCode", CLIENT_TRANSIENT_ERROR);
                err.put("phase", PHASE_ACCESS);
                callbackContext.error(err);
            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getMessage());
            }
            return true;
        }

        // The Session captures this call's callback and customParams. The locals are copied into
        // finals so the lambda below can use them.
        final var session = new Session(callbackContext, customParams);
        final boolean debug = isDebug;
        final int type = debugType;

        // The work moves to the UI thread because the access request hosts its consent prompt on
        // the activity. The catch turns any synchronous throw, such as a failing factory, into
        // INTERNAL_ERROR through the Session, which also releases _inFlight.
        runOnUIThread(() -> {
            try {
                Log.d(TAG, "checkAgeSignals isDebug=" + debug + " debugType=" + type);

                final var activity = cordova.getActivity();
                // A finishing or destroyed activity cannot show the prompt. This fails in phase
                // "access" before any manager is created.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    Log.e(TAG, "No live activity to host the Play consent prompt");
                    session.error(INTERNAL_ERROR, PHASE_ACCESS);
                    return;
                }

                // Debug mode builds a fake manager with a queued scenario. The real manager is
                // built from the application context rather than the activity, while the activity
                // itself travels only in the access request.
                final var manager = debug
                        ? createFakeManager(type)
                        : AgeSignalsManagerFactory.create(activity.getApplicationContext());

                requestAccess(manager, activity, session);
            } catch (Exception e) {
                Log.e(TAG, "checkAgeSignals failed", e);
                session.error(INTERNAL_ERROR, PHASE_ACCESS);
            }
        });

        return true;
    }

    private void requestAccess(AgeSignalsManager manager,
                               Activity activity,
                               Session session) {
        // The access request carries the activity on which the Play consent prompt is shown.
        final var accessRequest = AgeSignalsAccessRequest.builder().setActivity(activity).build();
        manager.requestAgeSignalsAccess(accessRequest)
                .addOnSuccessListener(accessResult -> runOnUIThread(() -> {
                    // A null result and a null status both collapse to 0. Since 0 is not 1, that
                    // path replies with accessStatus 0 and every age field null.
                    final Integer rawStatus = accessResult == null
                            ? null
                            : accessResult.ageSignalsStatus();
                    final int status = rawStatus == null ? 0 : rawStatus;
                    Log.d(TAG, "requestAgeSignalsAccess -> " + status);

                    // Only a shared status (1) goes on to read the age signals
                    if (status != 1) {
                        // A non-shared status is reported through success, not error. For example,
                        // debugType 19 queues access status 2 and yields {accessStatus: 2,
                        // ageLower: null, ...} without ever calling checkAgeSignals.
                        session.success(buildResponse(status, null, session.customParams));
                    } else {
                        // The same manager instance is reused, so in debug mode the fake's queued
                        // signals result or exception is what the check sees.
                        checkAgeSignals(manager, status, session);
                    }
                }))
                .addOnFailureListener(exception -> runOnUIThread(() -> {
                    Log.e(TAG, "requestAgeSignalsAccess failed", exception);
                    // Access failures keep the exception's code but are always tagged "access".
                    // For example, debugType 20 queues an access-request exception with
                    // NETWORK_ERROR and produces {errorCode: -3, phase: "access"}.
                    session.error(extractErrorCode(exception), PHASE_ACCESS);
                }));
    }

    /**
     * accessStatus is only echoed into the response. Its single caller passes it after confirming
     * it equals 1.
     */
    private void checkAgeSignals(AgeSignalsManager manager,
                                 int accessStatus,
                                 Session session) {
        final var checkRequest = AgeSignalsRequest.builder().build();
        // A null signals result is passed through as-is. buildResponse then writes null for every
        // age field.
        manager.checkAgeSignals(checkRequest)
                .addOnSuccessListener(signals -> runOnUIThread(() ->
                        session.success(buildResponse(accessStatus, signals, session.customParams))))
                .addOnFailureListener(exception -> runOnUIThread(() -> {
                    Log.e(TAG, "checkAgeSignals failed", exception);
                    session.error(extractErrorCode(exception), PHASE_CHECK);
                }));
    }

    /**
     * Every key is always written, using JSONObject.NULL for absent values so JS sees null rather
     * than a missing key. The only exception is customParams, which is added only when the caller
     * supplied it. A JSONException is logged and the partly filled object is still returned as the
     * success payload.
     */
    private JSONObject buildResponse(int accessStatus,
                                     AgeSignalsResult result,
                                     JSONObject customParams) {
        final var out = new JSONObject();
        try {
            out.put("accessStatus", accessStatus);
            out.put("ageLower", result == null ? JSONObject.NULL : orNull(result.ageLower()));
            out.put("ageUpper", result == null ? JSONObject.NULL : orNull(result.ageUpper()));
            out.put("ageRangeSource", result == null ? JSONObject.NULL : orNull(result.ageRangeSource()));
            out.put("significantChangeStatus", result == null ? JSONObject.NULL : orNull(result.significantChangeStatus()));

            var approvalDate = result == null ? null : result.significantChangeApprovalDate();
            if (approvalDate != null) {
                // A machine date: the UTC day, in ASCII digits, whatever the device's zone and locale.
                final var dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // SimpleDateFormat keeps mutable state, so a fresh one per call shares nothing
                // between replies. For example, an instant at 23:30 on day D in a UTC-5 zone is
                // 04:30 UTC, so it prints as day D+1.
                out.put("significantChangeApprovalDate", dateFormat.format(approvalDate));
            } else {
                out.put("significantChangeApprovalDate", JSONObject.NULL);
            }

            // installId is a String, so it bypasses orNull but follows the same rule: null becomes
            // JSONObject.NULL.
            var installId = result == null ? null : result.installId();
            if (installId != null) {
                out.put("installId", installId);
            } else {
                out.put("installId", JSONObject.NULL);
            }

            // The caller's customParams object is echoed back unchanged, so JS can match a reply
            // to its request.
            if (customParams != null) {
                out.put("customParams", customParams);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the age signals response", e);
        }

        return out;
    }

    /**
     * JSONObject.put with a plain null removes the key. This helper maps a null Integer to
     * JSONObject.NULL so the key stays present.
     */
    private static Object orNull(Integer value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * The fake first queues access status 1, so every scenario reaches the signals read unless a
     * case overrides the access step. Cases 6 and 19 replace the status with 3 and 2, and case 20
     * makes the access request itself fail. The error cases queue an AgeSignalsException carrying
     * this class's own code, which extractErrorCode returns unchanged. For example, debugType 7
     * surfaces errorCode -3.
     */
    private AgeSignalsManager createFakeManager(int debugType) {
        final var manager = new FakeAgeSignalsManager();
        // This access result is the default for all scenarios. Later setNextAgeSignalsAccessResult
        // calls in the switch replace it.
        manager.setNextAgeSignalsAccessResult(fakeAccess(1));

        switch (debugType) {
            case TEST_CASE_VERIFIED_ADULT:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(4)
                        .setAgeLower(18)
                        .build());
                break;
            case TEST_CASE_SUPERVISED_13_17:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(2)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_SIGNIFICANT_CHANGE_APPROVAL_13_17_NO_PREVIOUS_APPROVED:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(2)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setSignificantChangeStatus(2)
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_SIGNIFICANT_CHANGE_APPROVAL_13_17_PREVIOUS_APPROVED:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(2)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setSignificantChangeStatus(2)
                        .setSignificantChangeApprovalDate(new Date(FAKE_APPROVAL_DATE_MS))
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_SIGNIFICANT_CHANGE_DENIED_13_17_PREVIOUS_APPROVED:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(2)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setSignificantChangeStatus(3)
                        .setSignificantChangeApprovalDate(new Date(FAKE_APPROVAL_DATE_MS))
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_VERIFICATION_REQUIRED:
                manager.setNextAgeSignalsAccessResult(fakeAccess(3));
                break;
            case TEST_CASE_NETWORK_ERROR:
                manager.setNextAgeSignalsException(new AgeSignalsException(NETWORK_ERROR));
                break;
            case TEST_CASE_API_NOT_AVAILABLE:
                manager.setNextAgeSignalsException(new AgeSignalsException(API_NOT_AVAILABLE));
                break;
            case TEST_CASE_PLAY_STORE_NOT_FOUND:
                manager.setNextAgeSignalsException(new AgeSignalsException(PLAY_STORE_NOT_FOUND));
                break;
            case TEST_CASE_PLAY_SERVICES_NOT_FOUND:
                manager.setNextAgeSignalsException(new AgeSignalsException(PLAY_SERVICES_NOT_FOUND));
                break;
            case TEST_CASE_CANNOT_BIND_TO_SERVICE:
                manager.setNextAgeSignalsException(new AgeSignalsException(CANNOT_BIND_TO_SERVICE));
                break;
            case TEST_CASE_PLAY_STORE_VERSION_OUTDATED:
                manager.setNextAgeSignalsException(new AgeSignalsException(PLAY_STORE_VERSION_OUTDATED));
                break;
            case TEST_CASE_PLAY_SERVICES_VERSION_OUTDATED:
                manager.setNextAgeSignalsException(new AgeSignalsException(PLAY_SERVICES_VERSION_OUTDATED));
                break;
            case TEST_CASE_CLIENT_TRANSIENT_ERROR:
                manager.setNextAgeSignalsException(new AgeSignalsException(CLIENT_TRANSIENT_ERROR));
                break;
            case TEST_CASE_APP_NOT_OWNED:
                manager.setNextAgeSignalsException(new AgeSignalsException(APP_NOT_OWNED));
                break;
            case TEST_CASE_SDK_VERSION_OUTDATED:
                manager.setNextAgeSignalsException(new AgeSignalsException(SDK_VERSION_OUTDATED));
                break;
            case TEST_CASE_INTERNAL_ERROR:
                manager.setNextAgeSignalsException(new AgeSignalsException(INTERNAL_ERROR));
                break;
            case TEST_CASE_DECLARED:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(1)
                        .setAgeLower(13)
                        .setAgeUpper(15)
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_ACCESS_NOT_SHARED:
                manager.setNextAgeSignalsAccessResult(fakeAccess(2));
                break;
            case TEST_CASE_ACCESS_ERROR:
                manager.setNextRequestAgeSignalsAccessException(new AgeSignalsException(NETWORK_ERROR));
                break;
            case TEST_CASE_SIGNIFICANT_CHANGE_APPROVED:
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder()
                        .setAgeRangeSource(2)
                        .setAgeLower(13)
                        .setAgeUpper(17)
                        .setSignificantChangeStatus(1)
                        .setSignificantChangeApprovalDate(new Date(FAKE_APPROVAL_DATE_MS))
                        .setInstallId("fake_install_id")
                        .build());
                break;
            case TEST_CASE_SHARED_NULL_FIELDS:
            default:
                // An empty builder leaves every field unset, which exercises the all-null response
                // path. Unknown debugType values land here too.
                manager.setNextAgeSignalsResult(AgeSignalsResult.builder().build());
                break;
        }

        return manager;
    }

    /**
     * Wraps a bare access status in a result object so scenarios can override the default shared
     * status.
     */
    private static AgeSignalsAccessResult fakeAccess(int status) {
        return AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build();
    }

    /**
     * Codes from AgeSignalsException are returned as-is. Any other Throwable is matched by
     * substring on its message, and the first name found wins. For example, a message mentioning
     * both NETWORK_ERROR and APP_NOT_OWNED yields -3. A null message or no match yields
     * INTERNAL_ERROR.
     */
    private int extractErrorCode(Throwable exception) {
        if (exception instanceof AgeSignalsException) {
            return ((AgeSignalsException) exception).getErrorCode();
        }

        final var message = exception.getMessage();
        if (message != null) {
            if (message.contains("NO_ERROR")) {
                return NO_ERROR;
            }
            if (message.contains("API_NOT_AVAILABLE")) {
                return API_NOT_AVAILABLE;
            }
            if (message.contains("PLAY_STORE_NOT_FOUND")) {
                return PLAY_STORE_NOT_FOUND;
            }
            if (message.contains("NETWORK_ERROR")) {
                return NETWORK_ERROR;
            }
            if (message.contains("PLAY_SERVICES_NOT_FOUND")) {
                return PLAY_SERVICES_NOT_FOUND;
            }
            if (message.contains("CANNOT_BIND_TO_SERVICE")) {
                return CANNOT_BIND_TO_SERVICE;
            }
            if (message.contains("PLAY_STORE_VERSION_OUTDATED")) {
                return PLAY_STORE_VERSION_OUTDATED;
            }
            if (message.contains("PLAY_SERVICES_VERSION_OUTDATED")) {
                return PLAY_SERVICES_VERSION_OUTDATED;
            }
            if (message.contains("CLIENT_TRANSIENT_ERROR")) {
                return CLIENT_TRANSIENT_ERROR;
            }
            if (message.contains("APP_NOT_OWNED")) {
                return APP_NOT_OWNED;
            }
            if (message.contains("SDK_VERSION_OUTDATED")) {
                return SDK_VERSION_OUTDATED;
            }
        }

        return INTERNAL_ERROR;
    }

    /**
     * With no activity, the runnable runs immediately on the calling thread. Otherwise
     * Activity.runOnUiThread runs it inline when already on the UI thread and posts it when not.
     */
    private void runOnUIThread(Runnable runnable) {
        var activity = cordova.getActivity();
        if (activity == null) {
            runnable.run();
            return;
        }

        activity.runOnUiThread(runnable);
    }

    /**
     * One Session is created per accepted call. It ties that call's callback and customParams
     * together and guarantees at most one reply, which also releases _inFlight.
     */
    private final class Session {
        private final CallbackContext callback;
        private final JSONObject customParams;
        /**
         * This flag is per Session. Unlike _inFlight, it is never reset, so a Session can answer
         * only once.
         */
        private final AtomicBoolean responded = new AtomicBoolean(false);

        Session(CallbackContext callback, JSONObject customParams) {
            this.callback = callback;
            this.customParams = customParams;
        }

        void success(JSONObject data) {
            // Whichever of success or error comes first wins, and later calls on the same Session
            // are dropped silently. For example, a listener firing after the outer catch has
            // already reported INTERNAL_ERROR is ignored.
            if (!responded.compareAndSet(false, true)) {
                return;
            }

            // The flag is cleared before replying, so a retry issued from the JS result handler
            // finds the slot free instead of getting CLIENT_TRANSIENT_ERROR.
            _inFlight.set(false);
            callback.success(data);
        }

        void error(int code, String phase) {
            if (!responded.compareAndSet(false, true)) {
                return;
            }

            _inFlight.set(false);
            try {
                final var err = new JSONObject();
                err.put("errorCode", code);
                err.put("phase", phase);
                callback.error(err);
            } catch (JSONException e) {
                // If building the error object fails, the reply becomes a plain message string. JS
                // then receives a string instead of the usual {errorCode, phase} object.
                callback.error("JSON error: " + e.getMessage());
            }
        }
    }
}
