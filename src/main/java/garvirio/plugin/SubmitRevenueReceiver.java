/*
 * Each time the daily alarm fires, this code reads the stored micros, precision and currency from
 * the revenue preferences. It logs them as one Firebase Analytics event, clears those preferences
 * and sets the alarm again for 23:50 the next day. Scheduling here and in SkAdPlugin uses the same
 * receiver, request code 0 and FLAG_CANCEL_CURRENT, so each run replaces the pending alarm instead
 * of adding one.
 */
package garvirio.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class SubmitRevenueReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent incomingIntent) {
        final FirebaseAnalytics firebaseAnalytics        = FirebaseAnalytics.getInstance(context);
        final SharedPreferences      sharedPreferences     = context.getSharedPreferences("revenue", Context.MODE_PRIVATE);

        // Defaults apply when nothing was stored since the last clear (value 0, precision 1,
        // currency USD), so an event is logged even on days without data.
        final float  micros             = sharedPreferences.getFloat("micros", 0);
        final int    precision          = sharedPreferences.getInt("precision", 1);
        final String currency           = sharedPreferences.getString("currency", "USD");

        final Bundle params = new Bundle();
        params.putFloat("value", micros);
        params.putInt("precision", precision);
        params.putString("currency", currency);
        // The event is logged before the clear below, so the values sent are those stored since
        // the previous run.
        firebaseAnalytics.logEvent("app_ad_impression_rev_per_day", params);

        // reset vars
        sharedPreferences.edit().clear().apply();

        // Schedule the revenue report for the next day


        /**
         * Schedule Alarm at the same time as the last alarm.
         */
        Calendar calendar = Calendar.getInstance();

        // Set Execution around 23:50
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        // The fields are set on today's date and then advanced one day, so a run at 23:50 targets
        // 23:50 tomorrow. Milliseconds keep their current value.
        calendar.set(Calendar.MINUTE, 50);
        calendar.set(Calendar.SECOND, 0);

        // 23:50 the next day, also across a daylight-saving change
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // The intent and request code 0 must match those in SkAdPlugin.scheduleTask for
        // FLAG_CANCEL_CURRENT to replace the pending alarm.
        final Intent submitIntent = new Intent(context, SubmitRevenueReceiver.class);
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, submitIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
        else {
            // Wakes up the device at the exact time
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }

    }
}
