/*
 * Checks the WebView version gate. Each launch fakes the current WebView package with a provider
 * name and version code, launches the page, and runs the main looper for two seconds so the check
 * can show its dialog. An outdated known provider gets a dialog that cannot be cancelled. Its
 * button logs a click, opens that provider's store page and finishes the activity. Both the show
 * and the click are logged as app_sk_requestWebViewUpdate events with an action field.
 */
package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import biz.arrowstar.funnyfood2.Page;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewCheckerTest {
    private static Page launchWith(String provider, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = provider;
        info.versionCode = versionCode;
        info.versionName = "old";
        ShadowWebView.setCurrentWebViewPackage(info);
        Page page = Page.launch();
        // Runs queued and delayed main-looper tasks for up to two seconds, so the check has
        // finished before the test looks for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return page;
    }

    private static boolean logged(String action) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log ->
                log.msg.contains("app_sk_requestWebViewUpdate") && log.msg.contains("action=" + action));
    }

    @Test
    public void anOutdatedWebViewBlocksTheAppUntilItsButtonOpensTheStore() {
        Page page = launchWith("com.google.android.webview", 349710064);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Because the dialog cannot be cancelled, back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(page.activity.getString(biz.arrowstar.funnyfood2.R.string.webview_checker_title), shadowOf(dialog).getTitle());
        assertEquals(page.activity.getString(biz.arrowstar.funnyfood2.R.string.webview_checker_text), shadowOf(dialog).getMessage());
        assertTrue(logged("show"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("click"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void onlyAnOutdatedKnownProviderGetsTheDialog() {
        // Version 349710065 passes for the Google WebView, while 349710064 fails in the test
        // above, so the limit lies between the two. com.android.webview gets no dialog even at
        // version 1.
        launchWith("com.google.android.webview", 349710065);
        launchWith("com.android.webview", 1);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // Chrome at 349710016 counts as outdated. The shown-dialog list builds up across the three
        // launches, so exactly one dialog means only this launch showed one.
        launchWith("com.android.chrome", 349710016);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
