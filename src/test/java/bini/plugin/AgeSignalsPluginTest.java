package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.arrowstar.funnyfood2.Page;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsPluginTest {
    private final Page page = Page.launch();

    private Page.Result check(String options) {
        return page.call("AgeSignalsPlugin", "checkAgeSignals", "[" + options + "]");
    }

    @Test
    public void answersTheSignalsOfADebugCase() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles")); // west of UTC
        Locale.setDefault(new Locale("ar", "EG")); // Arabic-Indic digits
        Page.Result result;
        try {
            result = check("{\"isDebug\": true, \"debugType\": 4, \"customParams\": {\"level\": 7}}");
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        assertEquals(PluginResult.Status.OK, result.status);
        JSONObject signals = new JSONObject(result.message);
        assertEquals(1, signals.getInt("accessStatus"));
        assertEquals(13, signals.getInt("ageLower"));
        assertEquals(17, signals.getInt("ageUpper"));
        assertEquals(2, signals.getInt("ageRangeSource"));
        assertEquals(2, signals.getInt("significantChangeStatus"));
        assertEquals("2026-05-01", signals.getString("significantChangeApprovalDate"));
        assertEquals("fake_install_id", signals.getString("installId"));
        assertEquals(7, signals.getJSONObject("customParams").getInt("level"));
    }

    @Test
    public void anAccessStatusOtherThanSharedAnswersWithoutACheck() throws Exception {
        JSONObject signals = new JSONObject(check("{\"isDebug\": true, \"debugType\": 19}").message);
        assertEquals(2, signals.getInt("accessStatus"));
        assertTrue(signals.isNull("ageLower"));
        assertTrue(signals.isNull("installId"));
    }

    @Test
    public void errorsTellTheirCodeAndPhase() {
        assertError(-3, "access", check("{\"isDebug\": true, \"debugType\": 20}"));
        assertError(-3, "check", check("{\"isDebug\": true, \"debugType\": 7}"));
        assertError(-2, "access", check("{\"isDebug\": false}")); // no Play Store here
    }

    @Test
    public void aSecondCallWhileOneRunsIsRefused() {
        page.exec("AgeSignalsPlugin", "checkAgeSignals", "[{\"isDebug\": true, \"debugType\": 1}]");
        assertError(-8, "access", check("{\"isDebug\": true, \"debugType\": 1}"));
        page.idle(100);
        assertEquals(PluginResult.Status.OK, page.results.get(0).status);
    }

    private static void assertError(int code, String phase, Page.Result result) {
        assertEquals(PluginResult.Status.ERROR, result.status);
        assertEquals("{\"errorCode\":" + code + ",\"phase\":\"" + phase + "\"}", result.message);
    }
}
