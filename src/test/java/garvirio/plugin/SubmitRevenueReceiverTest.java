/*
 * Fires the daily alarm set at launch by sending its PendingIntent. It checks that the receiver
 * logs the stored revenue as an app_ad_impression_rev_per_day event with value, precision and
 * currency fields. It also checks that the receiver empties the revenue preferences and sets the
 * next alarm for 23:50 tomorrow.
 */
package garvirio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import biz.arrowstar.funnyfood2.Page;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SubmitRevenueReceiverTest {
    @Test
    public void theDailyAlarmLogsAndClearsTheRevenueAndSetsTomorrowsAlarm() throws Exception {
        Page page = Page.launch();
        SharedPreferences revenue = page.activity.getSharedPreferences("revenue", 0);
        // commit writes at once, so the values are stored before the alarm fires. 1234.5 is exact
        // as a float, so the log can be matched on value=1234.5.
        revenue.edit().putFloat("micros", 1234.5f).putInt("precision", 2).putString("currency", "EUR").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));

        alarms.peekNextScheduledAlarm().operation.send();
        page.idle(0);

        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(
                "app_ad_impression_rev_per_day") && log.msg.contains("value=1234.5") && log.msg.contains("precision=2")
                && log.msg.contains("currency=EUR")));
        assertTrue(revenue.getAll().isEmpty());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // alarmDue also asserts the 23:50 time of day, so this checks both the date and the time.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), SkAdPluginTest.alarmDue(alarms.peekNextScheduledAlarm()).get(Calendar.DAY_OF_YEAR));
    }
}
