/*
 * On initialization, this Cordova plugin holds a full wake lock, sets an exact alarm that runs
 * SubmitRevenueReceiver at 23:50, and starts a one-time install referrer lookup whose result is
 * passed to the Tag Manager receiver. JavaScript calls execute with an action name to query the
 * country, the media volume, whether a package can be launched, the advertising ID or the
 * debuggable flag. Most queries report fallback values through success instead of sending errors.
 * The wakeLock field is shared by acquire, release and the pause and resume hooks, which drop the
 * lock and take it again as the activity leaves and returns.
 */
package garvirio.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkAdPlugin extends CordovaPlugin {
    private static final String TAG                       = "GarviRio";
    /**
     * This is an activity preference flag. Once it is true, checkInstallReferrer skips the
     * referrer lookup on later initializations.
     */
    private final String        prefKey                   = "checkedInstallReferrer";
    /**
     * With a single thread, referrer connections are started one after another, off the UI thread.
     */
    private final Executor      backgroundExecutor        = Executors.newSingleThreadExecutor();
    private final ArrayList<PluginResult> eventQueue      = new ArrayList<PluginResult>();
    private CallbackContext readyCallbackContext          = null;
    /**
     * It is non-null from a successful acquire until release clears it. onPause and onResume only
     * act while it is set.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * It is assigned in initialize before acquire runs, because acquire uses it to create the
     * lock.
     */
    private PowerManager   powerManager = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Initialize plugin");

        // Initialize all power options
        powerManager    = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
        // Acquire screen on wake lock
        acquire(PowerManager.FULL_WAKE_LOCK );

        // The alarm is set again on each initialization. FLAG_CANCEL_CURRENT in scheduleTask
        // replaces any pending one with the same intent and request code.
        scheduleTask();
        checkInstallReferrer();
    }

    // checks InstallReferrer
    private void checkInstallReferrer() {

        // The flag is written only after a successful read, so failed or unsupported lookups are
        // tried again on the next initialization.
        if (cordova.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(prefKey, false)) {
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(cordova.getContext()).build();
        // startConnection is called from the executor thread, and the listener callback below does
        // the actual reading.
        backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
    }

    private void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any response code not listed here is ignored, so the preference stays unset and
                // a later initialization tries again.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            final String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();

                            Log.d(TAG , "REFERRER: "+referrerUrl );

                            // Push data to GTM
                            trackInstallReferrerforGTM(referrerUrl);

                            // set Shared Preferences -> don't ask twice
                            cordova.getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean(prefKey, true).apply();
                        } catch (RemoteException e) {
                            Log.e(TAG , "REFERRER: ERROR" );
                            e.printStackTrace();
                            // The flag is not set on RemoteException, so the referrer is requested
                            // again on a later launch.
                            referrerClient.endConnection();
                            return;
                        }

                        // End connection
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.e(TAG , "REFERRER: FEATURE_NOT_SUPPORTED" );
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.e(TAG , "REFERRER: SERVICE_UNAVAILABLE" );
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private void trackInstallReferrerforGTM(final String referrerUrl) {
        // The Tag Manager receiver is called directly on the main thread with a locally built
        // INSTALL_REFERRER intent that carries the URL in its referrer extra.
        new Handler(Looper.getMainLooper()).post(() -> {
            InstallReferrerReceiver irr = new InstallReferrerReceiver();
            Intent i = new Intent("com.android.vending.INSTALL_REFERRER");
            i.putExtra("referrer", referrerUrl);
            irr.onReceive(cordova.getActivity().getApplicationContext(), i);
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, String.format("Execute %s", action));
        // An unknown action returns false, which Cordova reports to JavaScript as an invalid
        // action.
        switch (action) {
            case "getCountry":
                return getCountry(callbackContext);
            case "getVolume":
                return getVolume(callbackContext);
            case "isPackageInstalled":
                // optString(0) gives an empty string when the array has no first element.
                return isPackageInstalled(callbackContext , args.optString(0));
            case "startPackage":
                return startPackage(callbackContext , args.optString(0));
            case "getGAID":
                return getGAID(callbackContext);
            // The boolean from getIsDebug is discarded, so the action counts as handled even when
            // it reports 0.
            case "getIsDebug":
                getIsDebug(callbackContext);
                return true;
        }
        return false;
    }

    private void scheduleTask() {

        /**
         * Schedule Alarm at 23:50 Clock
         */
        final Calendar dueDate       = Calendar.getInstance();
        // now is copied before dueDate is moved to 23:50, so the check below compares against the
        // real current time.
        final Calendar now           = (Calendar) dueDate.clone();

        // Set Execution around 23:50
        dueDate.set(Calendar.HOUR_OF_DAY, 23);
        dueDate.set(Calendar.MINUTE, 50);
        dueDate.set(Calendar.SECOND, 0);
        // Only times from 23:51 onward push the alarm to tomorrow. At 14:00 it is set for 23:50
        // today, and at 23:55 for 23:50 the next day.
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) > 50) {
            // schedule it the next day
            dueDate.add(Calendar.DAY_OF_MONTH, 1);
        }

        final Intent intent = new Intent(cordova.getContext(), SubmitRevenueReceiver.class);
        // This uses request code 0 and an explicit intent for SubmitRevenueReceiver, as the
        // receiver's own rescheduling does. With FLAG_CANCEL_CURRENT, a new alarm replaces the
        // pending one instead of adding a second.
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(cordova.getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) cordova.getContext().getSystemService(Context.ALARM_SERVICE);

        // setExactAndAllowWhileIdle exists only from API 23 (M), so older devices use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), alarmIntent);
        } else {
            // Wakes up the device at the exact time
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, dueDate.getTimeInMillis(), alarmIntent);
        }
    }

    /**
     * Check if an app is installed.
     */
    @SuppressWarnings("unchecked")
    private boolean isPackageInstalled(final CallbackContext callbackContext, final String packageName) {
        final PackageManager packageManager = cordova.getActivity().getPackageManager();
        // A launch intent exists only for apps with a launcher entry, so an installed app without
        // one still reports installed false.
        final Intent intent                 = packageManager.getLaunchIntentForPackage(packageName);

        // The anonymous HashMap subclass is filled in its initializer and passed to JSONObject.
        // Its raw type is why the unchecked warning is suppressed.
        final JSONObject res = new JSONObject(new HashMap() {{
            put("installed", (intent != null));
        }});

        callbackContext.success(res);

        return true;
    }

    /**
     * Starts Alternate App or Game
     */
    @SuppressWarnings("unchecked")
    private boolean startPackage(final CallbackContext callbackContext, final String packageName) {
        final PackageManager packageManager = cordova.getActivity().getPackageManager();
        final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // Success is reported only after startActivity returns, so an exception thrown here leaves
        // the callback without a result.
        cordova.getActivity().startActivity(intent);

        final JSONObject res = new JSONObject(new HashMap() {{
            put("success", true);
        }});
        callbackContext.success(res);
        return true;
    }

    /**
     * Get Google Advertising ID
     */
    @SuppressWarnings("unchecked")
    private boolean getGAID(final CallbackContext ctx) {
        // getAdvertisingIdInfo blocks, so it runs on AsyncTask's background executor. execute
        // returns true before the callback is answered.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext());
                    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    // With limited ad tracking on, the ID is withheld: the result has an empty
                    // gaid and available false, the same shape as the failure path.
                    if (isLAT == false) {
                        final String gaid = adInfo.getId();
                        final JSONObject res = new JSONObject(new HashMap() {{
                            put("gaid", gaid);
                            put("available", true);
                        }});
                        ctx.success(res);
                    } else {
                        final JSONObject res = new JSONObject(new HashMap() {{
                            put("gaid", "");
                            put("available", false);
                        }});
                        ctx.success(res);
                    }

                } catch (final Exception e) {

                    // Any exception is reported as success with no ID instead of as an error, so
                    // callers must check available.
                    final JSONObject res = new JSONObject(new HashMap() {{
                        put("gaid", "");
                        put("available", false);
                    }});
                    ctx.success(res);
                }
            }
        });



        return true;
    }

    /**
     * Check if App is Live or in Debug Mode
     */
    @SuppressWarnings("unchecked")
    private boolean getIsDebug(final CallbackContext callbackContext) {
        try {
            final Context context = cordova.getActivity().getApplicationContext();
            final PackageInfo pi = context.getPackageManager().getPackageInfo(cordova.getActivity().getApplicationContext().getPackageName(), 0);
            // A nonzero AND with FLAG_DEBUGGABLE means the package is marked debuggable.
            final boolean isDebug =  (0 !=  (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) );

            if(isDebug) {
                callbackContext.success(1);
                return true;
            }
        }
        catch (final PackageManager.NameNotFoundException e) { }
        // This is reached for non-debuggable builds and when the app's own package cannot be
        // found. Both cases report 0.
        callbackContext.success(0);
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean getCountry(final CallbackContext callbackContext) {
        try {
            // If any lookup throws, including through a null service, all three fields fall back
            // to "--".
            final TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            JSONObject res = new JSONObject(new HashMap() {{
                put("networkCountry", tm.getNetworkCountryIso());
                put("simCountry", tm.getSimCountryIso());
                // The country comes from the configuration's primary locale and can be an empty
                // string when that locale has no region.
                put("localeCountry", cordova.getActivity().getResources().getConfiguration().locale.getCountry());
            }});
            callbackContext.success(res);
        }catch (Exception e) {
            JSONObject res = new JSONObject(new HashMap() {{
                put("networkCountry", "--");
                put("simCountry", "--");
                put("localeCountry", "--");
            }});
            callbackContext.success(res);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean getVolume(final CallbackContext callbackContext) {
        try {
            final AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
            final int mediaStreamVolumeMax  = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final int mediaStreamVolumeCur  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Integer arithmetic gives a percentage from 0 to 100, truncated. For example, current
            // 7 of maximum 15 gives 700 / 15 = 46. A maximum of 0 throws ArithmeticException,
            // which the catch turns into volume 0.
            final int mediaVolume = Math.round((mediaStreamVolumeCur * 100) / mediaStreamVolumeMax);

            JSONObject res = new JSONObject(new HashMap() {{
                put("volume", mediaVolume);
            }});
            callbackContext.success(res);

        }catch (Exception e) {
            JSONObject res = new JSONObject(new HashMap() {{
                put("volume", 0);
            }});
            callbackContext.success(res);
        }

        return true;
    }

    /**
     * Acquire power manager lock.
     */
    private PluginResult acquire(int p_flags) {

        PluginResult l_Result;

        // A second call while a lock is held leaves that lock untouched and only returns an error
        // result.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(p_flags, "PowerManagementPlugin");
            // One release on pause must free it, however often resume has acquired it.
            wakeLock.setReferenceCounted(false);
            try {
                wakeLock.acquire();
                l_Result = new PluginResult(PluginResult.Status.OK);
            } catch (Exception e) {
                // Wake lock was not accepted... :o
                wakeLock = null; // Invalidate...
                l_Result = new PluginResult(PluginResult.Status.ERROR, "Can't acquire wake-lock - check your permissions!");
            }
        } else {
            l_Result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "WakeLock already active - release first");
        }

        return l_Result;
    }

    /**
     * Release power manager lock.
     */
    private PluginResult release() {

        PluginResult l_Result = null;

        if (wakeLock != null) {
            try {
                wakeLock.release();
                l_Result = new PluginResult(PluginResult.Status.OK, "OK");
            }
            catch (Exception e) {
                // Wake lock was no longer valid
                l_Result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "WakeLock already released");
            }
            // The field is cleared even if release threw, so a later acquire creates a new lock.
            wakeLock = null;
        }
        else {
            l_Result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, "No WakeLock active - acquire first");
        }

        return l_Result;
    }

    /**
     * Function will be called from the Android run-time upon activity lifecycle event pause.
     */
    @Override
    public void onPause(boolean p_Multitasking) {

        // The lock is released but the field is kept, so onResume can take the same lock again.
        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onPause(p_Multitasking);
    }

    /**
     * Function will be called from the Android run-time upon activity lifecycle event resume.
     */
    @Override
    public void onResume(boolean p_Multitasking) {

        // This takes the lock from initialize again each time the activity resumes. acquire() is
        // called without a timeout.
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        super.onResume(p_Multitasking);
    }
}
