package bini.plugin;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova entry point for the self-hosted analytics actions. Handled actions reply success right
 * away, whether or not the service was bound and the call was forwarded. Only configure can report
 * an error.
 */
public class SelfHostedAnalyticsPlugin extends CordovaPlugin {
    private static final String TAG = "SelfHosted";

    SelfHostedAnalytics analytics;

    /**
     * Initializes the plugin and creates the analytics instance.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Starting SelfHostedAnalyticsPlugin plugin");
        Context context = cordova.getContext();
        // Binding is asynchronous, so actions arriving before the service connects are accepted
        // but have no effect.
        this.analytics = new SelfHostedAnalytics(context);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.d(TAG, String.format("Execute %s", action));

        /**
         * We'll switch over the action and handle it manually.
         */
        switch (action) {
            case "setEnabled":
                this.setAnalyticsCollectionEnabled(args.optBoolean(0), callbackContext);
                return true;
            case "resetAnalyticsData":
                this.resetAnalyticsData(callbackContext);
                return true;
            case "logEvent":
                this.logEvent(args.optString(0), args.optJSONObject(1), callbackContext);
                return true;
            case "setUserId":
                this.setUserId(args.optString(0), callbackContext);
                return true;
            case "setUserProperty":
                this.setUserProperty(args.optString(0), args.optString(1), callbackContext);
                return true;
            case "setDefaultEventParameters":
                this.setDefaultEventParameters(args.optJSONObject(0), callbackContext);
                return true;
            case "configure":
                // optInt gives 0 for a missing or non-numeric value, and the int is widened to
                // long for the service.
                this.configure(args.optString(0), args.optInt(1), callbackContext);
                return true;
            case "setSystemProperty":
                // opt(1) passes the raw JSON value through, which can be JSONObject.NULL or a
                // nested object or array.
                this.setSystemProperty(args.optString(0), args.opt(1), callbackContext);
                return true;
            case "getSystemProperties":
                this.getSystemProperties(callbackContext);
                return true;
        }

        // Returning false without touching the callback lets Cordova report the action as invalid.
        return false;
    }

    /**
     * Configure the analytics data collection.
     *
     * @param key The key to configure.
     * @param value The new value.
     * @param callbackContext The callback.
     */
    private void configure(String key, int value, CallbackContext callbackContext) {
        // An exception thrown by the service is returned to JavaScript as an error carrying its
        // message.
        try {
            this.analytics.configure(key, value);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * This sends an event with the self-hosted analytics.
     *
     * @param name Name of the event.
     * @param properties The properties of the event.
     * @param callbackContext The callback.
     */
    private void logEvent(String name, JSONObject properties, CallbackContext callbackContext) {
        this.analytics.logEvent(name, properties);
        callbackContext.success();
    }

    /**
     * This sets the user ID property.
     * @param id The user ID.
     * @param callbackContext The callback.
     */
    private void setUserId(String id, CallbackContext callbackContext) {
        this.analytics.setUserId(id);
        callbackContext.success();
    }

    /**
     * This sets a user property value.
     *
     * @param name The property name.
     * @param value The property value.
     * @param callbackContext The callback.
     */
    private void setUserProperty(String name, String value, CallbackContext callbackContext) {
        this.analytics.setUserProperty(name, value);
        callbackContext.success();
    }

    /**
     * Set a system property.
     *
     * @param key the key for the setting.
     * @param value the value of the system property.
     * @param callbackContext The callback.
     */
    private void setSystemProperty(String key, Object value, CallbackContext callbackContext) {
        this.analytics.setSystemProperty(key, value);
        callbackContext.success();
    }

    /**
     * Returns the stored system properties.
     *
     * @param callbackContext The callback.
     */
    private void getSystemProperties(CallbackContext callbackContext) {
        Map<String, ?> properties = this.analytics.getSystemProperties();
        JSONObject jsonProperties = new JSONObject();
        // Entries that cannot be put into JSON are skipped, and the rest are still returned.
        for(Map.Entry<String, ?> entry : properties.entrySet()) {
            try {
                jsonProperties.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        callbackContext.success(jsonProperties);
    }

    /**
     * Resets the analytics data.
     */
    private void resetAnalyticsData(CallbackContext callbackContext) {
        this.analytics.resetAnalyticsData();
        callbackContext.success();
    }

    /**
     * Enables or disables analytics collection.
     * @param enabled The bool.
     * @param callbackContext The callback.
     */
    private void setAnalyticsCollectionEnabled(boolean enabled, CallbackContext callbackContext) {
        this.analytics.setAnalyticsCollectionEnabled(enabled);
        callbackContext.success();
    }

    /**
     * Set the default event parameters.
     * @param defaultEventParameters The parameters to use as default.
     * @param callbackContext The callback.
     */
    private void setDefaultEventParameters(JSONObject defaultEventParameters, CallbackContext callbackContext) {
        this.analytics.setDefaultEventParameters(defaultEventParameters);
        callbackContext.success();
    }

}
