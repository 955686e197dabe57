/*
 * Launches the page once and checks that each named plugin is registered with Cordova's plugin
 * manager. It then makes one call through Cordova: SkAdPlugin's getIsDebug answers OK with the
 * message 0.
 */
package biz.arrowstar.funnyfood2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithEveryPluginAndAnswersThroughCordova() {
        Page page = Page.launch();
        for (String plugin : new String[] {"AgeSignalsPlugin", "ExpansionPlugin", "SelfHostedAnalyticsPlugin",
                "WatchdogPlugin", "WebViewChecker", "SkAdPlugin"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, page.pluginManager.getPlugin(plugin));
        }
        Page.Result isDebug = page.call("SkAdPlugin", "getIsDebug", "[]");
        assertEquals(PluginResult.Status.OK, isDebug.status);
        assertEquals("0", isDebug.message);
    }
}
