/*
 * Runs an ANR watchdog thread that checks whether the main thread stays responsive. When it
 * reports a stall, the plugin logs a Firebase Analytics event and relaunches the app. The
 * JavaScript actions start, stop and simulate drive it, and the AnrWatchdogEnabled preference can
 * start it at launch. A thread can be started only once, so stopping swaps in a fresh, unstarted
 * watchdog.
 */
package bini.plugin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class WatchdogPlugin extends CordovaPlugin
		implements ANRWatchDog.ANRListener, ANRWatchDog.ANRInterceptor {

	private static final String TAG = "Watchdog";

	private ANRWatchDog watchdog;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.i(TAG, "Initialize plugin");
		setUpWatchdog();

		// The preference defaults to false, so launch-time monitoring is opt-in; otherwise the
		// watchdog waits for a "start" action.
		if (preferences.getBoolean("AnrWatchdogEnabled", false)) {
			watchdog.start();
		}
	}

	private void setUpWatchdog() {
		// A stall longer than 4500 ms counts as an ANR, and the reported error carries only the
		// main thread's stack.
		watchdog = new ANRWatchDog(4500);
		watchdog.setIgnoreDebugger(false);
		watchdog.setReportMainThreadOnly();
		watchdog.setANRListener(this);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		switch (action) {
			case "start":
				start(callbackContext);
				break;
			case "stop":
				stop(callbackContext);
				break;
			case "simulate":
				simulate(callbackContext);
				break;
			// Returning false tells Cordova the action is unknown, and no callback is sent.
			default:
				return false;
		}
		return true;
	}

	private void start(CallbackContext callbackContext) {
		// Already monitoring (the launch preference or an earlier start) answers success as well.
		if (watchdog.getState() == Thread.State.NEW) {
			watchdog.start();
		}
		callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
			put("success", true);
		}}));
	}

	private void stop(CallbackContext callbackContext) {
		// ANRWatchDog ends its loop when its thread is interrupted. A thread starts only once,
		// so a fresh watchdog waits for the next start.
		watchdog.interrupt();
		setUpWatchdog();
		callbackContext.success(new JSONObject(new HashMap<String, Object>() {{
			put("success", true);
		}}));
	}

	private void simulate(CallbackContext callbackContext) {
		Handler handler = new Handler(Looper.getMainLooper());
		// Posts an endless loop to the main thread, so it freezes long enough for a running
		// watchdog to report it.
		handler.post(() -> {
			while (true) {
				// Do nothing, simulate ANR
			}
		});
	}

	@Override
	public void onAppNotResponding(ANRError error) {
		Log.e(TAG, "ANR detection");
		// Reporting comes first because restart ends the process.
		report(error);
		restart();
	}

	@Override
	public long intercept(long duration) {
		Log.e(TAG, "ANR interception: " + duration);
		restart();
		return 0;
	}

	public void restart() {
		Intent i = cordova.getContext().getPackageManager()
				.getLaunchIntentForPackage(cordova.getContext().getPackageName());
		// The restart task clears the existing activity task before launching the app's launcher
		// activity, and exit(0) then ends the current process.
		i = Intent.makeRestartActivityTask(i.getComponent());
		cordova.getContext().startActivity(i);
		Runtime.getRuntime().exit(0);
	}

	private void report(ANRError error) {
		try {
			// For example, a manufacturer "Acme" and a model "X1" give "Acme X1". Any exception
			// from Firebase is printed and swallowed, so the restart still follows.
			String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

			FirebaseAnalytics analyticsInstance = FirebaseAnalytics.getInstance(this.cordova.getContext());
			Bundle bundle = new Bundle();
			bundle.putString("device", deviceName);
			analyticsInstance.logEvent("app_dbg_anr", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
