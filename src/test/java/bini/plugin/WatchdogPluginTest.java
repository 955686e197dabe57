/*
 * Checks the plugin that runs an ANRWatchDog thread: none runs at first, one starts on the start
 * action or on the AnrWatchdogEnabled preference when the page loads, and it ends on stop. The
 * helpers find the thread among all live threads and stop it through the page. The last test
 * leaves the main thread unanswered, so the watchdog reports the hang to the FirebaseAnalytics log
 * and starts MainActivity again with a cleared task. A security manager turns the process exit
 * into an exception, which ends the watchdog thread instead of the test run.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import biz.arrowstar.funnyfood2.MainActivity;
import biz.arrowstar.funnyfood2.Page;

import com.github.anrwatchdog.ANRWatchDog;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WatchdogPluginTest {
    private final Page page = Page.launch();

    /**
     * Finds the watchdog by its type among all live threads. It gives null when none runs, which
     * the first test uses to prove that nothing started before the start action.
     */
    private static Thread watchdog() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof ANRWatchDog).findFirst().orElse(null);
    }

    private void stop(Thread watchdog) throws InterruptedException {
        page.call("WatchdogPlugin", "stop", "[]");
        // The join waits at most one second, so a watchdog that ignores stop fails the assertion
        // instead of hanging the test.
        watchdog.join(1000);
        assertFalse(watchdog.isAlive());
    }

    @Test
    public void startsAndStopsMonitoring() throws Exception {
        assertEquals(null, watchdog());
        assertEquals("{\"success\":true}", page.call("WatchdogPlugin", "start", "[]").message);
        stop(watchdog());
    }

    @Test
    public void thePreferenceStartsMonitoringAtLaunch() throws Exception {
        // The preference is read when the plugins start, so it must be set before the reload
        // below.
        page.webView.getPreferences().set("AnrWatchdogEnabled", true);
        page.webView.loadUrlIntoView(Page.URL, true); // the plugins start again with it
        stop(watchdog());
    }

    @Test
    public void anAnrIsReportedAndTheAppRelaunchedAfterAStopAndAStart() throws Exception {
        // A start after a stop must give a fresh, working watchdog, and the hang below is detected
        // by that second thread.
        page.call("WatchdogPlugin", "start", "[]");
        stop(watchdog());
        page.call("WatchdogPlugin", "start", "[]");
        // The previous manager, often null, is kept so the finally block can put it back. Leaving
        // this test's manager installed would make every later exit throw.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission means the manager changes nothing but exit.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the relaunch ends the process"); // which ends the watchdog
            }
        });
        try {
            Thread watchdog = watchdog();
            // The sleep holds the main looper for five seconds, and the watchdog has to notice the
            // hang and try to exit within that time.
            Thread.sleep(5000); // the main thread does not answer
            watchdog.join(5000);
            assertFalse(watchdog.isAlive());
        } finally {
            System.setSecurityManager(none);
        }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("app_dbg_anr") && log.msg.contains("device=robolectric robolectric")));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the relaunch replaces the hung task instead of
        // being stacked on it.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
