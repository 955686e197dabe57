/*
 * Exposes Play asset pack operations to JavaScript through Cordova: checking whether one or
 * several packs are installed, downloading a pack, and removing one. Each action strips hyphens
 * from the caller's pack name to get the name passed to the AssetPackManager, while returned paths
 * and state keys keep the caller's spelling. Results arrive through asynchronous task listeners,
 * and a per-request AtomicBoolean lets only the first listener answer the callback. Install also
 * registers a state update listener; its updates and the fetch result both go through
 * handleInstallState, and completeInstall removes the listener when the first final state arrives.
 * Every action answers through success with a JSON object, using an error field for failures,
 * except an unknown action, which calls error.
 */
package bini.plugin;

import android.util.Log;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpansionPlugin extends CordovaPlugin {

    private static final String TAG = "Expansion";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, String.format("Execute %s", action));

        switch (action) {
            case "isInstalled":
                isInstalled(args.optString(0), callbackContext);
                return true;
            case "install":
                install(args.optString(0), callbackContext);
                return true;
            case "uninstall":
                uninstall(args.optString(0), callbackContext);
                return true;
            case "clear":
                clear(callbackContext);
                return true;
            case "installWithProgress":
                installWithProgress(args.optString(0), callbackContext);
                return true;
            case "getPackStates":
                getPackStates(args.optJSONArray(0), callbackContext);
                return true;
            default:
                callbackContext.error("Unknown action");
                return false;
        }
    }

    /**
     * Reports installed true only when the pack's status is COMPLETED and resolvePath finds a
     * location. Otherwise it sends installed false with an empty path. Errors go out as a success
     * payload with an error field.
     */
    private void isInstalled(final String srcPackName, final CallbackContext callbackContext) {
        // For example "my-pack" is queried as "mypack", but the path returned later still ends in
        // "/my-pack/".
        final String packName = srcPackName.replace("-", "");
        final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());
        // The complete and failure listeners can both fire for one failed task. This flag lets
        // only the first of them send a result to the callback.
        final AtomicBoolean resultSent = new AtomicBoolean(false);

        assetPackManager.getPackStates(Collections.singletonList(packName))
                .addOnCompleteListener(task -> {
                    try {
                        // When the task failed, this throws and the catch below sends the error
                        // first. The failure listener then finds the flag already set and stays
                        // silent.
                        final AssetPackStates assetPackStates = task.getResult();
                        AssetPackState state = assetPackStates.packStates().get(packName);

                        if (state != null && state.status() == AssetPackStatus.COMPLETED) {
                            String path = resolvePath(assetPackManager, packName, srcPackName);
                            Log.d(TAG, "isInstalled " + packName + " completed, path=" + path);
                            if (resultSent.compareAndSet(false, true)) {
                                // A pack that is COMPLETED but whose location does not resolve is
                                // reported as not installed, with an empty path.
                                sendInstalled(callbackContext, !path.isEmpty(), path);
                            }
                        } else {
                            Log.d(TAG, "isInstalled " + packName + " not completed, status="
                                    + (state != null ? state.status() : "null"));
                            if (resultSent.compareAndSet(false, true)) {
                                sendInstalled(callbackContext, false, "");
                            }
                        }
                    } catch (RuntimeExecutionException e) {
                        // Task.getResult() throws this when the task failed
                        Log.e(TAG, "isInstalled " + packName + " RuntimeExecutionException", e);
                        if (resultSent.compareAndSet(false, true)) {
                            sendInstalledError(callbackContext, e);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "isInstalled " + packName + " exception", e);
                        if (resultSent.compareAndSet(false, true)) {
                            sendInstalledError(callbackContext, e);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "isInstalled " + packName + " failure", e);
                    if (resultSent.compareAndSet(false, true)) {
                        sendInstalledError(callbackContext, e);
                    }
                });
    }

    /**
     * Answers with a single object whose states field maps each caller pack name to the same
     * installed/path shape used by isInstalled. Failures send an empty states object plus an error
     * string.
     */
    private void getPackStates(
            final JSONArray srcPackNames,
            final CallbackContext callbackContext
    ) {
        final List<String> packNames = new ArrayList<>();
        // Maps each stripped name back to the caller's spelling so result keys match the request.
        // If two inputs strip to the same name, such as "a-b" and "ab", the list holds "ab" twice.
        // The map keeps only the later source name, so the result has one entry under "ab".
        final Map<String, String> packSrcNames = new HashMap<>();

        if (srcPackNames != null) {
            for (int i = 0; i < srcPackNames.length(); i++) {
                String srcPackName = srcPackNames.optString(i, "");
                if (srcPackName.isEmpty()) {
                    continue;
                }

                String packName = srcPackName.replace("-", "");
                packNames.add(packName);
                packSrcNames.put(packName, srcPackName);
            }
        }

        // When no usable name remains, the method answers at once with empty states and no error
        // field, and the AssetPackManager is never called.
        if (packNames.isEmpty()) {
            sendPackStates(callbackContext, new JSONObject(), null);
            return;
        }

        final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());
        final AtomicBoolean resultSent = new AtomicBoolean(false);

        assetPackManager.getPackStates(packNames)
                .addOnCompleteListener(task -> {
                    try {
                        final AssetPackStates assetPackStates = task.getResult();

                        JSONObject result = new JSONObject();
                        for (String packName : packNames) {
                            AssetPackState state = assetPackStates.packStates().get(packName);
                            boolean installed = state != null && state.status() == AssetPackStatus.COMPLETED;
                            String srcPackName = packSrcNames.get(packName);
                            // The path is looked up only for completed packs, so packs that are
                            // not installed get an empty path without a location query.
                            String path = installed ? resolvePath(assetPackManager, packName, srcPackName) : "";

                            Log.d(TAG, "getPackStates " + packName + " status="
                                    + (state != null ? state.status() : "null") + " path=" + path);

                            // The entry is keyed by the caller's spelling. The null error leaves
                            // the error field out of each entry.
                            result.put(
                                    srcPackName,
                                    installedResult(installed && !path.isEmpty(), path, null)
                            );
                        }

                        if (resultSent.compareAndSet(false, true)) {
                            sendPackStates(callbackContext, result, null);
                        }
                    } catch (RuntimeExecutionException e) {
                        // Task.getResult() throws this when the task failed
                        Log.e(TAG, "getPackStates RuntimeExecutionException", e);
                        if (resultSent.compareAndSet(false, true)) {
                            // On failure all per-pack data is dropped, and the caller gets an
                            // empty states object with the exception text.
                            sendPackStates(callbackContext, new JSONObject(), String.valueOf(e));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getPackStates exception", e);
                        if (resultSent.compareAndSet(false, true)) {
                            sendPackStates(callbackContext, new JSONObject(), String.valueOf(e));
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "getPackStates failure", e);
                    if (resultSent.compareAndSet(false, true)) {
                        sendPackStates(callbackContext, new JSONObject(), String.valueOf(e));
                    }
                });
    }

    /**
     * Answers exactly once, with installed true and a path on completion, or installed false and
     * an error text on failure, cancellation or a failed fetch. Statuses that are still in
     * progress produce no callback.
     */
    private void install(final String srcPackName, final CallbackContext callbackContext) {
        final String packName = srcPackName.replace("-", "");
        final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());
        // The state listener and the fetch callbacks share this flag through completeInstall, so
        // only whichever reaches a final state first answers.
        final AtomicBoolean resultSent = new AtomicBoolean(false);

        // Follow the state updates of this pack until it completes, fails or is canceled.
        final AssetPackStateUpdateListener listener = new AssetPackStateUpdateListener() {
            @Override
            public void onStateUpdate(AssetPackState state) {
                // Updates for other packs are ignored, so only this request's pack can end it.
                if (!Objects.equals(state.name(), packName)) {
                    return;
                }

                Log.d(TAG, "install " + state.name()
                        + " status=" + state.status()
                        + " bytes=" + state.bytesDownloaded() + "/" + state.totalBytesToDownload());

                // The listener passes itself so completeInstall can unregister it.
                handleInstallState(assetPackManager, this, resultSent, callbackContext,
                        packName, srcPackName, state);
            }
        };
        // The listener is registered before fetch is called, so it is already in place for updates
        // that follow the request.
        assetPackManager.registerListener(listener);

        // The fetch result is also run through handleInstallState. A state that is already final
        // when the task completes ends the request without waiting for a listener update.
        assetPackManager.fetch(Collections.singletonList(packName))
                .addOnCompleteListener(task -> {
                    try {
                        final AssetPackStates assetPackStates = task.getResult();
                        AssetPackState state = assetPackStates.packStates().get(packName);
                        Log.d(TAG, "install fetch complete for " + packName
                                + ", status=" + (state != null ? state.status() : "null"));

                        // With no state for this pack, nothing is sent here, and the request waits
                        // for the state listener.
                        if (state != null) {
                            handleInstallState(assetPackManager, listener, resultSent, callbackContext,
                                    packName, srcPackName, state);
                        }
                    } catch (RuntimeExecutionException e) {
                        // Task.getResult() throws this when the task failed
                        Log.e(TAG, "install " + packName + " fetch RuntimeExecutionException", e);
                        // A failed fetch ends the request with installed false and removes the
                        // listener. Any later update for this pack is then ignored by
                        // completeInstall.
                        completeInstall(assetPackManager, listener, resultSent, callbackContext,
                                false, "", String.valueOf(e));
                    } catch (Exception e) {
                        Log.e(TAG, "install " + packName + " fetch exception", e);
                        completeInstall(assetPackManager, listener, resultSent, callbackContext,
                                false, "", String.valueOf(e));
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "install " + packName + " fetch failure", e);
                    completeInstall(assetPackManager, listener, resultSent, callbackContext,
                            false, "", String.valueOf(e));
                });
    }

    /**
     * Only COMPLETED, FAILED and CANCELED end the install request. Any other status is logged and
     * leaves the request open for a later update.
     */
    private void handleInstallState(
            final AssetPackManager assetPackManager,
            final AssetPackStateUpdateListener listener,
            final AtomicBoolean resultSent,
            final CallbackContext callbackContext,
            final String packName,
            final String srcPackName,
            final AssetPackState state
    ) {
        switch (state.status()) {
            case AssetPackStatus.COMPLETED:
                String path = resolvePath(assetPackManager, packName, srcPackName);
                Log.d(TAG, "install " + packName + " completed, path=" + path);
                completeInstall(assetPackManager, listener, resultSent, callbackContext,
                        !path.isEmpty(), path, path.isEmpty() ? "pack location not resolved" : null);
                break;
            case AssetPackStatus.FAILED:
            case AssetPackStatus.CANCELED:
                Log.e(TAG, "install " + packName + " failed/canceled, status="
                        + state.status() + " errorCode=" + state.errorCode());
                completeInstall(assetPackManager, listener, resultSent, callbackContext,
                        false, "", "status=" + state.status() + " errorCode=" + state.errorCode());
                break;
            default:
                Log.d(TAG, "install " + packName + " in progress, status=" + state.status());
                break;
        }
    }

    private void completeInstall(
            final AssetPackManager assetPackManager,
            final AssetPackStateUpdateListener listener,
            final AtomicBoolean resultSent,
            final CallbackContext callbackContext,
            boolean installed,
            String path,
            String error
    ) {
        // Only the first final outcome passes this check. A later outcome for the same request
        // returns here without unregistering the listener again or answering the callback twice.
        if (!resultSent.compareAndSet(false, true)) {
            return;
        }

        // Unregistering keeps this request's listener from receiving further state updates after
        // the answer is sent.
        assetPackManager.unregisterListener(listener);
        sendInstalled(callbackContext, installed, path, error);
    }

    /**
     * Sends success true once the removal task succeeds and success false when it fails. Both go
     * through success, so the JavaScript side must check the flag.
     */
    private void uninstall(final String srcPackName, final CallbackContext callbackContext) {
        final String packName = srcPackName.replace("-", "");
        final AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());

        assetPackManager.removePack(packName)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "uninstall removed pack " + packName);
                    sendSuccess(callbackContext, true);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "uninstall failed for " + packName, e);
                    sendSuccess(callbackContext, false);
                });
    }

    /**
     * Nothing is removed. The caller always receives success true.
     */
    private void clear(final CallbackContext callbackContext) {
        Log.d(TAG, "clear is a no-op on Android (no bulk removePack API)");
        sendSuccess(callbackContext, true);
    }

    /**
     * Sends no progress updates. The callback receives only the single final result from install.
     */
    private void installWithProgress(final String srcPackName, final CallbackContext callbackContext) {
        // Falls back to the standard install.
        install(srcPackName, callbackContext);
    }

    private String resolvePath(AssetPackManager assetPackManager, String packName, String srcPackName) {
        AssetPackLocation location = assetPackManager.getPackLocation(packName);

        if (location == null || location.assetsPath() == null) {
            return "";
        }

        return "file://" + location.assetsPath() + "/" + srcPackName + "/";
    }

    private void sendInstalled(CallbackContext callbackContext, boolean installed, String path) {
        sendInstalled(callbackContext, installed, path, null);
    }

    private void sendInstalled(CallbackContext callbackContext, boolean installed, String path, String error) {
        callbackContext.success(installedResult(installed, path, error));
    }

    /**
     * The error key is added only when an error is given, so successful results have just
     * installed and path.
     */
    private JSONObject installedResult(boolean installed, String path, String error) {
        Map<String, Object> response = new HashMap<>();
        response.put("installed", installed);
        response.put("path", path);
        if (error != null) {
            response.put("error", error);
        }
        return new JSONObject(response);
    }

    /**
     * If building the JSON fails, the error is only logged, and the possibly partial object is
     * still sent as a success.
     */
    private void sendPackStates(
            CallbackContext callbackContext,
            JSONObject states,
            String error
    ) {
        JSONObject result = new JSONObject();
        try {
            result.put("states", states);
            if (error != null) {
                result.put("error", error);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getPackStates result serialization failed", e);
        }
        callbackContext.success(result);
    }

    /**
     * String.valueOf gives the exception's class name and message as the error text.
     */
    private void sendInstalledError(CallbackContext callbackContext, Exception e) {
        sendInstalled(callbackContext, false, "", String.valueOf(e));
    }

    /**
     * Used only by uninstall and clear.
     */
    private void sendSuccess(CallbackContext callbackContext, boolean success) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", success);
        callbackContext.success(new JSONObject(response));
    }
}
