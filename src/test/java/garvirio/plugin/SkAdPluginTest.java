/*
 * Calls SkAdPlugin actions through the page and parses each OK answer as JSON, checking device
 * queries against Robolectric's audio, package and Play services state. Later tests set the
 * default time zone so that local time is a chosen hour. They then check that the wake lock
 * follows pause and resume, and that the daily RTC_WAKEUP alarm for SubmitRevenueReceiver falls at
 * 23:50 today or tomorrow. They also check that the install referrer is read once and kept. An
 * @After puts back the zone saved when the test instance was made.
 */
package garvirio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import biz.arrowstar.funnyfood2.Page;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SkAdPluginTest {
    private JSONObject call(Page page, String action, String args) throws Exception {
        Page.Result result = page.call("SkAdPlugin", action, args);
        assertEquals(PluginResult.Status.OK, result.status);
        return new JSONObject(result.message);
    }

    private static AudioManager audio(Page page) {
        return (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void answersDeviceQueries() throws Exception {
        Page page = Page.launch();
        // This package is known to the package manager, yet below isPackageInstalled answers false
        // and startPackage fails. Being listed there is therefore not enough.
        install("com.example.nolauncher", 1);
        // 7 of a maximum of 15 is 46.67 percent, and getVolume answers 46, so the value is
        // truncated, not rounded.
        audio(page).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // of 15

        assertEquals("US", call(page, "getCountry", "[]").getString("localeCountry"));
        assertEquals(46, call(page, "getVolume", "[]").getInt("volume"));
        assertTrue(call(page, "isPackageInstalled", "[\"biz.arrowstar.funnyfood2\"]").getBoolean("installed"));
        assertFalse(call(page, "isPackageInstalled", "[\"com.example.nolauncher\"]").getBoolean("installed"));
        assertTrue(call(page, "startPackage", "[\"biz.arrowstar.funnyfood2\"]").getBoolean("success"));
        assertEquals("biz.arrowstar.funnyfood2", shadowOf(page.activity).getNextStartedActivity().getPackage());
        assertEquals(PluginResult.Status.ERROR, page.call("SkAdPlugin", "startPackage", "[\"com.example.nolauncher\"]").status);
        JSONObject gaid = call(page, "getGAID", "[]"); // no Play services here
        assertEquals("", gaid.getString("gaid"));
        assertFalse(gaid.getBoolean("available"));
    }

    @Test
    public void aMaximumVolumeOfZeroAnswersZero() throws Exception {
        Page page = Page.launch();
        // A maximum of zero would make the percentage divide by zero; the plugin is expected to
        // answer 0 instead.
        shadowOf(audio(page)).setStreamMaxVolume(0);
        assertEquals(0, call(page, "getVolume", "[]").getInt("volume"));
    }

    /**
     * JUnit makes a new instance for each test, so this holds the zone from before clockAt changed
     * it. restoreTheZone puts it back so later tests are not shifted.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the device's zone so that its local time is now hour:minute. */
    private static void clockAt(int hour, int minute) {
        long day = 86_400_000L;
        // The offset is the wanted local time of day minus the current UTC time of day, wrapped
        // into one day. Example: at 20:00 UTC wanting 12:00, 43,200,000 − 72,000,000 wraps to
        // 57,600,000, which is 16 h. That is more than half a day, so the next line turns it into
        // −8 h, and 20:00 − 8 h gives 12:00.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "local"));
    }

    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(Page page) {
        return shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The alarm's due time, which is 23:50 local time. */
    static Calendar alarmDue(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(alarm.getTriggerAtMs());
        // 23 × 60 + 50 = 1430 minutes after midnight, read in the default zone that clockAt set.
        assertEquals(23 * 60 + 50, due.get(Calendar.HOUR_OF_DAY) * 60 + due.get(Calendar.MINUTE));
        return due;
    }

    @Test
    public void holdsTheWakeLockInTheForegroundSetsTheAlarmAndAsksForTheReferrer() {
        clockAt(12, 0);
        Page page = Page.launch();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The lock is held only while the activity is in the foreground: pause releases it and
        // resume takes it again.
        assertTrue(lock.isHeld());
        page.controller.pause();
        assertFalse(lock.isHeld());
        page.controller.resume();
        assertTrue(lock.isHeld());

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(page);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // At 12:00 the 23:50 due time is still ahead, so the alarm falls on today's date.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), alarmDue(alarm).get(Calendar.DAY_OF_YEAR));
        assertEquals(SubmitRevenueReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        page.idle(200); // no Play Store: the referrer is unavailable and the check stays due
        // checkedInstallReferrer stays false in the activity's private preferences, so a later
        // launch will ask again.
        assertFalse(page.activity.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false));
    }

    @Test
    public void aLaunchAfter2350SetsTheAlarmForTheNextDay() {
        // At 23:55 today's 23:50 has passed, so the alarm moves one day ahead.
        clockAt(23, 55);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), alarmDue(nextAlarm(Page.launch())).get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void theReferrerOfAPlayStoreReachesTagManagerOnce() {
        Page.playStore("utm_source=test");
        Page.launch().idle(200);
        // The second launch must not ask for the referrer, so the install_referrer preferences
        // still hold the first value.
        Page.playStore("utm_source=again"); // not asked: the referrer is read once
        Page.launch().idle(200);
        assertEquals("utm_source=test", RuntimeEnvironment.getApplication()
                .getSharedPreferences("install_referrer", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
