/*
 * Bound service that queues analytics events in a local SQLite table and posts them in batches as
 * JSON to a configurable HTTP endpoint, reporting each attempt to Firebase Analytics.
 * Configuration, session counters, user properties, system properties and default event parameters
 * are restored from shared preferences in onCreate and kept in memory, and the setters update that
 * state. logEvent stores one JSON row per event on a short-lived thread. A submit loop started by
 * foregroundTask reads the oldest 64 rows, merges the current defaults and properties into one
 * request, deletes the batch on a 2xx or 3xx reply, then sleeps for the interval or a retry delay
 * before starting itself again. Database access goes through databaseLock, and pause and resume
 * record leaving and returning, which drives session numbering.
 */
package bini.plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfHostedAnalyticsService extends Service {
    private static final String TAG = "SelfHosted";
    /**
     * Gap between pause and resume above which startNewSession counts a new session; a gap of
     * exactly 300000 ms keeps the old one, since the test is strictly greater.
     */
    private static final int SESSION_RESET_THRESHOLD = 5 * 60 * 1000; // 5 minutes in milliseconds
    private static final String API_VERSION = "1";
    private static final String SUBMIT_DEFAULT_URL = "https://mob-api.analytics.example/analytics";
    private static final int SUBMIT_DEFAULT_INTERVAL = 5 * 60 * 1000; // 5 minutes in milliseconds
    /**
     * Serves both as the batch size of one submission and as the stored-row count that makes
     * logEvent start a submission early: the 65th stored row triggers one, because the test is
     * greater than.
     */
    private static final int SUBMIT_EVENTS_COUNT_THRESHOLD = 64;
    /**
     * Wait in milliseconds after each failed submission, taken in order; after the fourteenth
     * failure in a row the index wraps back to the 0 ms entry, and any success resets it.
     */
    private static final int[] SUBMIT_RETRY_INTERVALS = {0, 1000, 1000, 2000, 3000, 5000, 8000, 13000, 21000, 34000, 55000, 89000, 144000, 233000};
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private FirebaseAnalytics firebaseAnalytics;
    private long submitInterval = SUBMIT_DEFAULT_INTERVAL;
    private SQLiteDatabase database;
    private Thread submitThread;
    private String endpointURL = SUBMIT_DEFAULT_URL;
    /**
     * Position in SUBMIT_RETRY_INTERVALS for the next failure; read and changed only by the submit
     * loop.
     */
    private int retryIntervalIndex = 0;
    /**
     * Set while a run reads, sends or deletes, and cleared before its sleep; foregroundTask reads
     * it without a lock, hence volatile.
     */
    private volatile boolean isWorking = false;
    private boolean isPaused = false;
    private final Object databaseLock = new Object(); // Lock for synchronizing database access
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Each value is a map with key, value and set_timestamp entries, rebuilt from preferences in
     * onCreate and sent whole with every submission.
     */
    private ConcurrentHashMap<String, Object> userProperties = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Object> systemProperties = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Object> defaultEventParams = new ConcurrentHashMap<>();
    private int submissionCount = 0;
    private int sessionNumber = 0;
    /**
     * Holds the creation time only until onCreate loads a saved session timestamp or a new session
     * starts.
     */
    private long sessionTimestamp = (new Date()).getTime();
    private final IBinder localBinder = new MyBinder();

    @Override
    public void onCreate() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE);

        endpointURL = prefs.getString("endpoint", SUBMIT_DEFAULT_URL);
        submitInterval = prefs.getLong("interval", SUBMIT_DEFAULT_INTERVAL);
        isPaused = prefs.getBoolean("isPaused", false);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        try {
            SharedPreferences systemPrefs = getApplicationContext().getSharedPreferences("analytics_system_properties", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = systemPrefs.edit();

            // These entries are rewritten on every creation, so a new app version, language or
            // installer shows up after the next restart; the install id and first-open time below
            // are written only once.
            editor.putString("app_id", getApplicationContext().getPackageName());
            editor.putString("app_version", getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
            editor.putString("platform", "android");
            editor.putString("store", getInstallationSource());
            editor.putString("platform_system_version", Build.VERSION.RELEASE);
            editor.putString("device_category", isTablet() ? "tablet" : "phone");
            editor.putString("device_mobile_brand_name", Build.MANUFACTURER);
            editor.putString("device_mobile_os_hardware_model", Build.MODEL);
            editor.putString("device_language", getApplicationContext().getResources().getConfiguration().locale.getLanguage());

            if (!systemPrefs.contains("user_install_id"))
                editor.putString("user_install_id", UUID.randomUUID().toString());

            if (!systemPrefs.contains("first_open_timestamp"))
                editor.putLong("first_open_timestamp", System.currentTimeMillis());

            // Session values and the submission count are read inside this try, so an exception
            // earlier in it, for example from getPackageInfo, leaves them at their defaults.
            if (prefs.contains("sh_session_number"))
                sessionNumber = prefs.getInt("sh_session_number", 0);

            if (prefs.contains("sh_session_timestamp"))
                sessionTimestamp = prefs.getLong("sh_session_timestamp", 0);

            // Written synchronously before the block below copies every stored system property
            // into memory.
            editor.commit();

            submissionCount = getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE).getInt("sh_submission_count", 0);
        } catch (Exception ex) {
            Log.e(TAG, "Prefs creation failed");
            ex.printStackTrace();
        }

        try {
            Map<String, ?> allEntries = getApplicationContext().getSharedPreferences("analytics_system_properties", Context.MODE_PRIVATE).getAll();

            for (String key : allEntries.keySet())
                systemProperties.put(key, allEntries.get(key));

            // Each user property is stored as a string set, which keeps no order, so its parts are
            // told apart by content rather than by position.
            SharedPreferences userPrefs = getApplicationContext().getSharedPreferences("analytics_user_properties", Context.MODE_PRIVATE);

            for (String key : userPrefs.getAll().keySet()) {
                String[] serialized = userPrefs.getStringSet(key, new HashSet<>()).toArray(new String[0]);
                String value = null;
                long set_timestamp = 0;

                // Three-part form: the key itself, a numeric timestamp and the value. A part equal
                // to the key is skipped, a number above the threshold becomes set_timestamp, and
                // anything else, small numbers included, becomes the value.
                if (serialized.length == 3) {
                    for (String part : serialized) {
                        if (part.equals(key))
                            continue;

                        try {
                            long timestamp = Long.parseUnsignedLong(part);

                            if (timestamp > 1577872800) { // numbers above this are treated as the timestamp
                                set_timestamp = timestamp;
                                continue;
                            }
                        } catch (NumberFormatException ex) {}

                        value = part;
                    }
                } else if (serialized.length == 2) {
                    // Two-part form written by setUserProperty: the value plus timestamp_ followed
                    // by milliseconds. Any other count of parts leaves value null and
                    // set_timestamp 0, yet the property is still loaded.
                    for (String part : serialized) {
                        if (part.startsWith("timestamp_"))
                            set_timestamp = Long.parseUnsignedLong(part.substring("timestamp_".length()));
                        else
                            value = part;
                    }
                }

                // Copied into final locals so the anonymous HashMap initializer below can capture
                // them.
                final String val = value;
                final long ts = set_timestamp;

                userProperties.put(key, new HashMap<String, Object>() {{
                    put("key", key);
                    put("value", val);
                    put("set_timestamp", ts);
                }});
            }

            allEntries = getApplicationContext().getSharedPreferences("analytics_default_event_params", Context.MODE_PRIVATE).getAll();

            for (String key : allEntries.keySet())
                defaultEventParams.put(key, allEntries.get(key));
        } catch (Exception ex) {
            Log.e(TAG, "Prefs creation failed");
            ex.printStackTrace();
        }

        try {
            // If opening fails, database stays null, and logEvent threads and submit runs then
            // return without touching it.
            database = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("analytics.db").getPath(), null);
            database.execSQL("CREATE TABLE IF NOT EXISTS events (event_timestamp INTEGER, event_name TEXT, data TEXT)");

            Log.i(TAG, "Database created: analytics");
        } catch (Exception ex) {
            Log.e(TAG, "Database creation failed");
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, through which callers reach this instance directly.
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (submitThread != null) {
            submitThread.interrupt();
            submitThread = null;
        }

        // Released with the service. A run that is working at this moment finds no database
        // afterwards, so it ends instead of starting the next one.
        synchronized (databaseLock) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    public class MyBinder extends Binder {
        public SelfHostedAnalyticsService getService() {
            return SelfHostedAnalyticsService.this;
        }
    }

    /**
     * Both values are kept in memory and persisted for the next onCreate. The endpoint applies to
     * the next request built, the interval from the start of the next run, not to a sleep already
     * in progress.
     */
    public void configure(String endpoint, long interval) {
        endpointURL = endpoint;
        submitInterval = interval;

        getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit()
            .putString("endpoint", endpoint)
            .putLong("interval", interval)
            .apply();
    }

    public void logEvent(String eventName, Bundle params) {
        // While paused, events are dropped, not queued for later.
        if (isPaused)
            return;

        try {
            // Last log time per event name, so each event carries when the same name was last
            // logged; the first log of a name gets no event_previous_timestamp because the stored
            // default is 0.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_previous_timestamp", Context.MODE_PRIVATE);

            Date date = new Date();
            long previousTimestamp = prefs.getLong(eventName, 0);

            prefs.edit().putLong(eventName, date.getTime()).apply();

            JSONObject event = new JSONObject();
            event.put("event_name", eventName);
            // Formatted in the device's default time zone, while event_timestamp is epoch
            // milliseconds.
            event.put("event_date", (new SimpleDateFormat("yyyy-MM-dd")).format(date));
            event.put("event_timestamp", date.getTime());
            event.put("event_id", UUID.randomUUID());
            event.put("event_params", SelfHostedAnalytics.parse(params));
            // Session values are those at log time; they are stored inside the row and not
            // refreshed at submission.
            event.put("session_number", sessionNumber);
            event.put("session_timestamp", sessionTimestamp);

            if (previousTimestamp > 0)
                event.put("event_previous_timestamp", previousTimestamp);

            (new Thread(() -> {
                // The insert runs on its own thread so the calling thread never waits on
                // databaseLock while a submission holds it.
                try {
                    synchronized (databaseLock) {
                        if (database == null)
                            return;

                        database.execSQL("INSERT INTO events VALUES (?, ?, ?)", new Object[]{date.getTime(), eventName, event.toString()});

                        // foregroundTask is called while databaseLock is still held, so the new
                        // submit run blocks at its own read until this insert thread releases the
                        // lock.
                        if (DatabaseUtils.queryNumEntries(database, "events") > SUBMIT_EVENTS_COUNT_THRESHOLD)
                            foregroundTask();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            })).start();
        } catch (JSONException ex) {
            Log.e(TAG, "Count parse event");
            ex.printStackTrace();
        }
    }

    public void setUserId(String userId) {
        // Kept in memory only, unlike setSystemProperty, so it has to be set again after the
        // service is recreated; submissions wait until it is present.
        systemProperties.put("bini_id", userId);
    }

    public void setUserProperty(String key, String value) {
        // Setting the same value again returns early, so set_timestamp keeps the time the value
        // last changed.
        if (userProperties.containsKey(key)) {
            Map<String, Object> previous = (Map<String, Object>) userProperties.get(key);

            if (previous != null && Objects.equals(previous.get("value"), value))
                return;
        }

        HashMap<String, Object> property = new HashMap<>();
        property.put("key", key);
        property.put("value", value);
        property.put("set_timestamp", System.currentTimeMillis());

        userProperties.put(key, property);
        // Stored in the two-part form that onCreate parses back.
        getApplicationContext().getSharedPreferences("analytics_user_properties", Context.MODE_PRIVATE).edit().putStringSet(
            key,
            new HashSet<>(Arrays.asList(value, "timestamp_" + System.currentTimeMillis()))
        ).apply();
    }

    public void setSystemProperty(String key, Object value) {
        systemProperties.put(key, value);

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("analytics_system_properties", Context.MODE_PRIVATE).edit();

        // Only String, Integer, Long, Float and Boolean are persisted; any other type stays in
        // memory for this instance, is sent while present and is gone after recreation.
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);

        editor.apply();
    }

    /**
     * Runs on a new thread under databaseLock, so inserts and submit reads wait until the empty
     * database is open again. Queued events are lost; preferences, sessions and properties stay as
     * they are.
     */
    public void resetAnalyticsData() {
        (new Thread(() -> {
            synchronized (databaseLock) { // Lock the database access
                try {
                    if (database != null) {
                        database.close();
                        database = null;
                    }

                    String databasePath = getDatabasePath("analytics.db").getPath();
                    getApplicationContext().deleteDatabase("analytics.db");
                    database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
                    database.execSQL("CREATE TABLE IF NOT EXISTS events (event_timestamp INTEGER, event_name TEXT, data TEXT)");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Disabling drops new events at logEvent and makes the next submit run return at its first
     * check, which ends the loop because that run starts nothing after it. Enabling starts a run
     * at once.
     */
    public void setEnabled(boolean isEnabled) {
        isPaused = !isEnabled;
        getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit().putBoolean("isPaused", isPaused).apply();

        if (isEnabled)
            foregroundTask();
    }

    /**
     * Replaces the whole set, in memory and in preferences, with persisted types limited as in
     * setSystemProperty. Defaults are merged into events at submission, not at logging, so a
     * change also applies to events already queued.
     */
    public void setDefaultEventParameters(Bundle params) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("analytics_default_event_params", Context.MODE_PRIVATE).edit();

        editor.clear();
        defaultEventParams.clear();

        for (String key : params.keySet()) {
            Object value = params.get(key);

            defaultEventParams.put(key, value);

            if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
        }

        editor.apply();
    }

    /**
     * Starts a submission now and records when the app went to the background, which
     * startNewSession compares against.
     */
    public void pause() {
        foregroundTask();

        getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit().putLong("sh_last_background", System.currentTimeMillis()).apply();
    }

    public void resume() {
        startNewSession();
    }

    /**
     * Example: pause at time t and resume at t + 360000 ms gives a difference above 300000, so
     * sessionNumber rises by one with a new timestamp; resuming at t + 120000 keeps the session.
     * With no recorded pause, as on the first resume, a new session always starts.
     */
    private void startNewSession() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE);

        if (prefs.contains("sh_last_background")) {
            long timeDifference = System.currentTimeMillis() - prefs.getLong("sh_last_background", 0);

            if (timeDifference > SESSION_RESET_THRESHOLD) { // 5 minutes
                sessionNumber++;
                sessionTimestamp = System.currentTimeMillis();
            }
        } else {
            sessionNumber++;
            sessionTimestamp = System.currentTimeMillis();
        }

        prefs.edit().putInt("sh_session_number", sessionNumber).apply();
        prefs.edit().putLong("sh_session_timestamp", sessionTimestamp).apply();

        // Removing the marker means a second resume with no pause in between counts as a new
        // session.
        prefs.edit().remove("sh_last_background").apply();
    }

    /**
     * One run of the submit loop. Each run ends by sleeping and then calling foregroundTask, which
     * starts the next run on a new thread, so the loop continues only while runs keep reaching
     * that call.
     */
    private final Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            // Check and set happen under the service monitor so two threads cannot both pass; a
            // run arriving while another is working returns and schedules nothing.
            synchronized (SelfHostedAnalyticsService.this) {
                if (isWorking || isPaused || database == null)
                    return;

                isWorking = true;
            }

            long waitingInterval = submitInterval;
            List<String> events = new ArrayList<String>();

            // Takes the oldest 64 events, in the order they were stored when they share a
            // timestamp. Column 2 is the stored JSON.
            synchronized (databaseLock) { // Lock the database access
                if (database == null) { // closed by onDestroy since the check above
                    isWorking = false;
                    return;
                }

                Cursor cursor = database.rawQuery("SELECT * FROM events ORDER BY event_timestamp ASC, rowid ASC LIMIT " + SUBMIT_EVENTS_COUNT_THRESHOLD, null);

                if (cursor.getCount() > 0)
                    while (cursor.moveToNext())
                        events.add(cursor.getString(2));

                cursor.close();
            }

            // Nothing is sent until all four identity values exist as system properties and at
            // least one event is queued; otherwise the run only sleeps for submitInterval and
            // carries on.
            if (systemProperties.containsKey("bini_id") && systemProperties.containsKey("user_pseudo_id") && systemProperties.containsKey("user_first_touch_timestamp") && systemProperties.containsKey("device_ip_address") && events.size() > 0) {
                // Counted per attempt, failures included, and persisted so numbering continues
                // across restarts.
                submissionCount++;
                getApplicationContext().getSharedPreferences("analytics_config", Context.MODE_PRIVATE).edit().putInt("sh_submission_count", submissionCount).apply();

                Bundle beforeParams = new Bundle();
                beforeParams.putString("endpointURL", endpointURL);
                beforeParams.putInt("session_number", sessionNumber);
                beforeParams.putInt("events_count", events.size());
                beforeParams.putInt("submission_number", submissionCount);

                Log.i(TAG, "Sending app_sh_beforeSubmit event with parameters:");

                for (String param : beforeParams.keySet())
                    Log.i(TAG, "   " + param + ": " + beforeParams.get(param));

                firebaseAnalytics.logEvent("app_sh_beforeSubmit", beforeParams);
                JSONObject body = new JSONObject();

                JSONArray eventsList = new JSONArray();

                // Defaults are written into each event's event_params, so a default with the same
                // key as a logged parameter replaces it. A row whose JSON does not parse is left
                // out of the body, yet on success the delete below still removes it with the
                // batch.
                for (String raw : events) {
                    try {
                        JSONObject event = new JSONObject(raw);

                        for (String key : defaultEventParams.keySet())
                            event.getJSONObject("event_params").put(key, defaultEventParams.get(key));

                        eventsList.put(event);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    body.put("events", eventsList);
                    body.put("user_properties", SelfHostedAnalytics.toJSONArray(SelfHostedAnalytics.parse(userProperties)));

                    // System properties become top-level fields written after events and
                    // user_properties, so one with either of those keys would replace that entry.
                    for (String key : systemProperties.keySet())
                        body.put(key, systemProperties.get(key));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                RequestBody requestBody = RequestBody.create(JSON, body.toString());
                Request request = new Request.Builder()
                    .url(endpointURL)
                    .post(requestBody)
                    .addHeader("Api-Version", API_VERSION)
                    .build();

                // Stays 0 when the call throws, which the range check below counts as a failure.
                int statusCode = 0;

                Log.w(TAG, "[Analytics] Send to server...");

                try (Response response = http.newCall(request).execute()) {
                    statusCode = response.code();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // Any 2xx or 3xx reply counts as success. Example: a 404 as the first failure
                // waits SUBMIT_RETRY_INTERVALS[0], 0 ms, and moves the index to 1; the next
                // failure waits 1000 ms.
                if (statusCode < 200 || statusCode >= 400) {
                    Log.w(TAG, "[Analytics] Send to server failed, retry in " + SUBMIT_RETRY_INTERVALS[retryIntervalIndex] + "ms");

                    waitingInterval = SUBMIT_RETRY_INTERVALS[retryIntervalIndex++];

                    if (retryIntervalIndex == SUBMIT_RETRY_INTERVALS.length)
                        retryIntervalIndex = 0;
                } else {
                    retryIntervalIndex = 0;
                    Log.w(TAG, "[Analytics] Send to server success");

                    synchronized (databaseLock) { // Lock the database access
                        try {
                            if (database != null) {
                                // Removes the same oldest-64 rows that were read, so only
                                // acknowledged rows go.
                                database.execSQL("DELETE FROM events WHERE rowid IN (SELECT rowid FROM events ORDER BY event_timestamp ASC, rowid ASC LIMIT " + SUBMIT_EVENTS_COUNT_THRESHOLD + ")");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Log.w(TAG, "[Analytics] Delete from database success");
                }

                // A code of 0 here means the request threw instead of returning a reply.
                Bundle afterParams = new Bundle();
                afterParams.putInt("submission_number", submissionCount);
                afterParams.putInt("code", statusCode);

                Log.i(TAG, "Sending app_sh_afterSubmit event with parameters:");

                for (String param : afterParams.keySet())
                    Log.i(TAG, "   " + param + ": " + afterParams.get(param));

                firebaseAnalytics.logEvent("app_sh_afterSubmit", afterParams);
            }

            // Cleared before the wait, so that foregroundTask can cut the wait short.
            isWorking = false;

            try {
                Thread.sleep(waitingInterval);
            } catch (InterruptedException ex) {
                // Whoever interrupted has started the next run (foregroundTask) or is ending the
                // service (onDestroy), so this thread ends here.
                return;
            }

            // Starts the next run on a new thread; this thread ends right after.
            foregroundTask();
        }
    };

    private void foregroundTask() {
        // Only a thread that is not working is interrupted, which ends its sleep without a further
        // run; a working thread is left alone, and the new thread then returns at its isWorking
        // check.
        if (submitThread != null && !isWorking)
            submitThread.interrupt();

        submitThread = new Thread(backgroundTask);
        submitThread.start();
    }

    /**
     * Treats a screen whose diagonal is at least 6 inches as a tablet. Example: 720 by 1280 pixels
     * at 320 dpi gives 2.25 by 4 inches, a diagonal of about 4.59, so phone. Any failure answers
     * phone.
     */
    private boolean isTablet() {
        try {
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            float width = displayMetrics.widthPixels / displayMetrics.xdpi;
            float height = displayMetrics.heightPixels / displayMetrics.ydpi;
            return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) >= 6;
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to compute screen size", throwable);
            return false;
        }
    }

    /**
     * Returns the installer's package name when known, system for a preinstalled system app, and
     * unknown otherwise, including when the package lookup fails.
     */
    private String getInstallationSource() {
        String sourcePackage = "unknown";

        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
            String installerSource = packageManager.getInstallerPackageName(getApplicationContext().getPackageName());

            if (installerSource != null)
                return installerSource;
            else if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                return "system";

        } catch (PackageManager.NameNotFoundException e) {}

        return sourcePackage;
    }
}
