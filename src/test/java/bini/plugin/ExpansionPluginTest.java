package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.arrowstar.funnyfood2.Page;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpansionPluginTest {
    private final Page page = Page.launch();

    private JSONObject call(String action, String args) throws Exception {
        Page.Result result = page.call("ExpansionPlugin", action, args);
        assertEquals(PluginResult.Status.OK, result.status);
        return new JSONObject(result.message);
    }

    @Test
    public void installsQueriesAndUninstallsAPack() throws Exception {
        JSONObject installed = call("install", "[\"my-pack\"]");
        assertTrue(installed.getBoolean("installed"));
        String path = installed.getString("path");
        // the manager knows the pack as "mypack"; the path and the keys keep the name as given
        assertTrue(path, path.startsWith("file://") && path.endsWith("/assetpacks/mypack/my-pack/"));
        assertEquals(path, call("isInstalled", "[\"my-pack\"]").getString("path"));
        JSONObject states = call("getPackStates", "[[\"my-pack\", \"other\"]]").getJSONObject("states");
        assertEquals(path, states.getJSONObject("my-pack").getString("path"));
        assertFalse(states.getJSONObject("other").getBoolean("installed"));

        assertTrue(call("uninstall", "[\"my-pack\"]").getBoolean("success"));
        assertFalse(call("isInstalled", "[\"my-pack\"]").getBoolean("installed"));
        assertTrue(call("clear", "[]").getBoolean("success"));
        assertEquals(PluginResult.Status.ERROR, page.call("ExpansionPlugin", "unpack", "[]").status);
    }

    @Test
    public void aFailedFetchOrAnEmptyNameEndsTheInstallWithAnError() throws Exception {
        File packs = new File(page.activity.getFilesDir(), "assetpacks");
        assertTrue(packs.mkdirs() && new File(packs, "broken").createNewFile()); // no folder can be made there
        JSONObject failed = call("install", "[\"broken\"]");
        assertFalse(failed.getBoolean("installed"));
        assertTrue(failed.getString("error"), failed.getString("error").startsWith("status=5 "));

        JSONObject unnamed = call("install", "[]");
        assertFalse(unnamed.getBoolean("installed"));
        assertTrue(unnamed.has("error"));
        assertFalse(call("uninstall", "[]").getBoolean("success"));
    }
}
