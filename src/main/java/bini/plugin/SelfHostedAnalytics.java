package bini.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side of SelfHostedAnalyticsService. Calls are forwarded only while the service is bound;
 * before the connection arrives, or after the activity stops, they are dropped without notice.
 */
class SelfHostedAnalytics implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "SelfHosted";

    // Shared preference keys
    public static final String LAST_BACKGROUND_KEY = "sh_last_background";
    public static final String USER_PROPERTIES_KEY = "analytics_user_properties";
    public static final String SYSTEM_PROPERTIES_KEY = "analytics_system_properties";
    public static final String CONFIG_KEY = "analytics_config";
    public static final String DEFAULT_EVENT_PARAMS_KEY = "analytics_default_event_params";
    public static final String PREVIOUS_TIMESTAMP_KEY = "analytics_previous_timestamp";

    /**
     * Written by the connection callbacks and by onActivityStopped; every forwarding method checks
     * both fields.
     */
    private boolean isBound = false;
    private SelfHostedAnalyticsService boundService;
    /** Set once bindService has been called, cleared by the unbind in onActivityStopped. */
    private boolean isBindRequested = false;

    private final Context context;

    // Keeps the service reference while bound and resumes the service once connected.
    private final ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its MyBinder from onBind.
            SelfHostedAnalyticsService.MyBinder myBinder = (SelfHostedAnalyticsService.MyBinder) iBinder;
            boundService = myBinder.getService();
            isBound = true;
            // Each (re)connection resumes the service, so a rebind after onActivityStopped
            // restarts collection.
            boundService.resume();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
            boundService = null;
        }
    };

    /**
     * The context must be, or wrap, an Activity, because lifecycle callbacks are registered
     * through its Application. The service is started as well as bound, so it is not tied to the
     * lifetime of the binding. Start or bind errors are only logged.
     */
    public SelfHostedAnalytics(Context context) {
        this.context = context;

        getActivity(context).getApplication().registerActivityLifecycleCallbacks(this);

        try {
            Intent intent = new Intent(context, SelfHostedAnalyticsService.class);
            context.startService(intent);
            context.bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
            isBindRequested = true;
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Configure analytics.
     * @param key The key to configure.
     * @param newValue The new value.
     */
    public void configure(String key, long newValue) {
        if (isBound && boundService != null) {
            boundService.configure(key, newValue);
        }
    }

    /**
     * Log an event with the analytics service.
     * @param eventName Name of the event.
     * @param params The parameters.
     */
    public void logEvent(String eventName, JSONObject params) {
        if (isBound && boundService != null) {
            boundService.logEvent(eventName, SelfHostedAnalytics.parse(params));
        }
    }

    /**
     * Set or clear the user id.
     * @param id The id.
     */
    public void setUserId(String id) {
        if (isBound && boundService != null) {
            boundService.setUserId(id);
        }
    }

    /**
     * Set a user property.
     * @param name The user property name.
     * @param value The user property value.
     */
    public void setUserProperty(String name, String value) {
        if (isBound && boundService != null) {
            boundService.setUserProperty(name, value);
        }
    }

    /**
     * Sets a system property.
     * @param name A system property name.
     * @param value The system property value.
     */
    public void setSystemProperty(String name, Object value) {
        if (isBound && boundService != null) {
            boundService.setSystemProperty(name, value);
        }
    }

    /**
     * Resets the analytics data of the service.
     */
    public void resetAnalyticsData() {
        if (isBound && boundService != null) {
            boundService.resetAnalyticsData();
        }
    }

    /**
     * @param enabled Whether analytics collection is enabled.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        if (isBound && boundService != null) {
            boundService.setEnabled(enabled);
        }
    }

    /**
     * Sets the default event parameters.
     * @param params The default event parameters.
     */
    public void setDefaultEventParameters(JSONObject params) {
        if (isBound && boundService != null) {
            boundService.setDefaultEventParameters(SelfHostedAnalytics.parse(params));
        }
    }

    /**
     * Returns a map with the stored system properties.
     */
    public Map<String, ?> getSystemProperties() {
        // Read straight from SharedPreferences, so this works even while the service is unbound.
        SharedPreferences prefs = context.getSharedPreferences(SelfHostedAnalytics.SYSTEM_PROPERTIES_KEY, Context.MODE_PRIVATE);
        return prefs.getAll();
    }

    /**
     * Unwraps nested ContextWrappers until an Activity is found. Returns null for a null context
     * or a non-wrapper context.
     */
    private Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    /**
     * This method converts JSON parameters into Bundle parameters
     * @param params This is a json object with nullable { string, int, double, float, long, boolean } values
     * @return The Bundle parameters
     */
    public static Bundle parse(JSONObject params) {
        // Keys holding JSON null, nested objects, arrays or other types are left out of the
        // Bundle. Only non-null values of other types are logged.
        Bundle firebaseParams = new Bundle();
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = params.get(key);
                if (value instanceof String) {
                    firebaseParams.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    firebaseParams.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    firebaseParams.putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    firebaseParams.putFloat(key, (Float) value);
                } else if (value instanceof Long) {
                    firebaseParams.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    firebaseParams.putBoolean(key, (Boolean) value);
                } else {
                    if (!params.isNull(key)) {
                        Log.w(TAG, "Value for key " + key + " not one of (String, Integer, Double, Float, Long, Boolean)");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return firebaseParams;
    }

    /**
     * This method converts Bundle parameters into JSON parameters
     * @param params This is a Bundle with String, Integer, Double, Float, Long, Boolean values
     * @return The JSON parameters
     */
    public static JSONObject parse(Bundle params) {
        JSONObject jsonParams = new JSONObject();
        // Non-null values of other types are logged and left out, as in the JSON variant.
        for (String key : params.keySet()) {
            try {
                Object value = params.get(key);
                if (value instanceof String) {
                    jsonParams.put(key, (String) value);
                } else if (value instanceof Integer) {
                    jsonParams.put(key, (Integer) value);
                } else if (value instanceof Double) {
                    jsonParams.put(key, (Double) value);
                } else if (value instanceof Float) {
                    jsonParams.put(key, (Float) value);
                } else if (value instanceof Long) {
                    jsonParams.put(key, (Long) value);
                } else if (value instanceof Boolean) {
                    jsonParams.put(key, (Boolean) value);
                } else {
                    if (value != null) {
                        Log.w(TAG, "Value for key " + key + " not one of (String, Integer, Double, Float, Long, Boolean)");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonParams;
    }

    /**
     * This method converts map parameters into JSON parameters
     * @param params This is a map with String, Integer, Double, Float, Long, Boolean, Map values
     * @return The JSON parameters
     */
    public static JSONObject parse(Map<String, ?> params) {
        JSONObject jsonParams = new JSONObject();
        for (String key : params.keySet()) {
            try {
                Object value = params.get(key);
                if (value instanceof String) {
                    jsonParams.put(key, (String) value);
                } else if (value instanceof Integer) {
                    jsonParams.put(key, (Integer) value);
                } else if (value instanceof Double) {
                    jsonParams.put(key, (Double) value);
                } else if (value instanceof Float) {
                    jsonParams.put(key, (Float) value);
                } else if (value instanceof Long) {
                    jsonParams.put(key, (Long) value);
                } else if (value instanceof Boolean) {
                    jsonParams.put(key, (Boolean) value);
                } else if (value instanceof Map) {
                    // Nested maps are converted recursively. The cast is unchecked, so their keys
                    // are assumed to be strings.
                    jsonParams.put(key, SelfHostedAnalytics.parse((Map<String, ?>) value));
                } else {
                    if (value != null) {
                        Log.w(TAG, "Value for key " + key + " not one of (String, Integer, Double, Float, Long, Boolean, Map)");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonParams;
    }

    /**
     * this method converts a JSONObject into a JSONArray
     * @param params are those JSONObject params.
     * @return A JSONArray with the values of the params.
     */
    public static JSONArray toJSONArray(JSONObject params) {
        // Keeps only the values, in key iteration order; keys are dropped.
        JSONArray jsonParams = new JSONArray();
        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = params.get(key);
                jsonParams.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonParams;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the activity this object was built with counts. onActivityStopped unbinds, so each
        // start binds again. If the old connection is still marked bound, the service is resumed
        // now; otherwise onServiceConnected resumes it.
        if (context == activity) {
            try {
                Intent intent = new Intent(context, SelfHostedAnalyticsService.class);
                context.startService(intent);
                context.bindService(intent, boundServiceConnection, Context.BIND_AUTO_CREATE);
                isBindRequested = true;

                if (isBound && boundService != null) {
                    boundService.resume();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (context == activity) {
            // Pause while the service reference is still usable, before unbinding.
            if (isBound && boundService != null) {
                boundService.pause();
            }

            // Also unbinds a binding whose connection has not arrived yet, or whose service died.
            if (isBindRequested) {
                context.unbindService(boundServiceConnection);
                // onServiceDisconnected is not called for a deliberate unbind, so the flag is
                // cleared here. boundService keeps its old value, but the isBound check stops any
                // use of it.
                isBound = false;
                isBindRequested = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A recreated activity makes its own instance, so this one lets go of the old activity.
        if (context == activity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
}
