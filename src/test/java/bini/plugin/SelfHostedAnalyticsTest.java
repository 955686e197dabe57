package bini.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

import biz.arrowstar.funnyfood2.Page;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import server.AnalyticsEndpoint;

@RunWith(RobolectricTestRunner.class)
public class SelfHostedAnalyticsTest {
    private static final String PLUGIN = "SelfHostedAnalyticsPlugin";

    private final Page page = Page.launch();
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer endpoint;

    @After
    public void stop() {
        page.call(PLUGIN, "setEnabled", "[false]"); // ends the submission loop at its next turn
        if (endpoint != null) {
            endpoint.stop(0);
        }
    }

    @Test
    public void collectsEventsAndProperties() throws Exception {
        page.call(PLUGIN, "setSystemProperty", "[\"device_ip_address\", \"10.0.0.2\"]");
        page.call(PLUGIN, "logEvent", "[\"level_start\", {\"level\": 3, \"mode\": \"story\"}]");
        page.idle(300);

        JSONObject stored = new JSONObject(page.call(PLUGIN, "getSystemProperties", "[]").message);
        assertEquals("10.0.0.2", stored.getString("device_ip_address"));
        assertEquals("android", stored.getString("platform"));
        try (SQLiteDatabase db = database(SQLiteDatabase.OPEN_READONLY)) {
            JSONObject event = new JSONObject(DatabaseUtils.stringForQuery(db, "SELECT data FROM events", null));
            assertEquals("level_start", event.getString("event_name"));
            assertEquals(3, event.getJSONObject("event_params").getInt("level"));
            assertEquals("story", event.getJSONObject("event_params").getString("mode"));
        }
    }

    @Test
    public void submitsABatchWithPropertiesToTheEndpoint() throws Exception {
        configure(serve(0));
        identify();
        page.call(PLUGIN, "setUserProperty", "[\"level\", \"3\"]");
        page.call(PLUGIN, "setDefaultEventParameters", "[{\"build\": \"release\"}]");
        page.call(PLUGIN, "logEvent", "[\"level_start\", {\"level\": 3}]");
        page.call(PLUGIN, "logEvent", "[\"level_end\", {\"score\": 1200}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");

        JSONObject body = new JSONObject(nextBody());
        JSONArray events = body.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("level_start", events.getJSONObject(0).getString("event_name"));
        assertEquals(1200, events.getJSONObject(1).getJSONObject("event_params").getInt("score"));
        assertEquals("release", events.getJSONObject(1).getJSONObject("event_params").getString("build"));
        assertEquals("3", body.getJSONArray("user_properties").getJSONObject(0).getString("value"));
        assertEquals("player-1", body.getString("bini_id"));
        assertEquals("10.0.0.2", body.getString("device_ip_address"));
        page.idle(200);
        assertEquals(0, queued());
    }

    @Test
    public void disablingDropsEventsAndResetEmptiesTheQueue() throws Exception {
        configure(serve(0));
        identify();
        page.call(PLUGIN, "logEvent", "[\"before_reset\", {}]");
        page.idle(200);
        page.call(PLUGIN, "resetAnalyticsData", "[]");
        page.idle(200);
        page.call(PLUGIN, "logEvent", "[\"kept\", {}]");
        page.call(PLUGIN, "setEnabled", "[false]");
        page.call(PLUGIN, "logEvent", "[\"dropped\", {}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");

        JSONArray events = new JSONObject(nextBody()).getJSONArray("events");
        assertEquals(1, events.length());
        assertEquals("kept", events.getJSONObject(0).getString("event_name"));
    }

    @Test
    public void enablingAgainCutsALongWaitShort() throws Exception {
        page.call(PLUGIN, "configure", "[\"http://127.0.0.1:" + serve(0) + "/analytics\", 600000]");
        identify();
        page.call(PLUGIN, "logEvent", "[\"first\", {}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");
        nextBody();
        page.idle(300); // the loop deletes what it sent and starts its wait
        page.call(PLUGIN, "logEvent", "[\"second\", {}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");

        JSONArray events = new JSONObject(nextBody()).getJSONArray("events");
        assertEquals("second", events.getJSONObject(0).getString("event_name"));
    }

    @Test
    public void aFailedPostKeepsTheEventsAndIsRetried() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        configure(port);
        identify();
        page.call(PLUGIN, "logEvent", "[\"level_start\", {}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");
        page.idle(300);
        assertEquals(1, queued());

        serve(port);
        assertEquals("level_start", new JSONObject(nextBody()).getJSONArray("events").getJSONObject(0).getString("event_name"));
        page.idle(200);
        assertEquals(0, queued());
    }

    @Test
    public void aBatchTakesTheOldest64AndDeletesOnlyThose() throws Exception {
        configure(serve(0));
        for (int i = 0; i < 70; i++) {
            page.exec(PLUGIN, "logEvent", "[\"e" + i + "\", {}]");
            Thread.sleep(3);
        }
        page.idle(500);
        identify(); // the loop that the 65th event started posts once the properties are there

        JSONArray first = new JSONObject(nextBody()).getJSONArray("events");
        assertEquals(64, first.length());
        for (int i = 0; i < 64; i++) {
            assertEquals("e" + i, first.getJSONObject(i).getString("event_name"));
        }
        JSONArray rest = new JSONObject(nextBody()).getJSONArray("events");
        assertEquals(6, rest.length());
        assertEquals("e64", rest.getJSONObject(0).getString("event_name"));
    }

    @Test
    public void eventsOfOneMillisecondAcrossTheBatchEdgeAreEachSentOnce() throws Exception {
        configure(serve(0));
        for (int i = 0; i < 65; i++) {
            store("e" + i, 1765843200000L);
        }
        identify();
        page.call(PLUGIN, "setEnabled", "[true]");

        assertEquals(64, new JSONObject(nextBody()).getJSONArray("events").length());
        JSONArray rest = new JSONObject(nextBody()).getJSONArray("events");
        assertEquals(1, rest.length());
        assertEquals("e64", rest.getJSONObject(0).getString("event_name"));
    }

    @Test
    public void aServiceDestroyedWhileItsLoopWaitsPostsNoMore() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        endpoint = AnalyticsEndpoint.serve(0, body -> {
            bodies.add(body);
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        configure(endpoint.getAddress().getPort());
        identify();
        page.call(PLUGIN, "logEvent", "[\"first\", {}]");
        page.idle(300);
        page.call(PLUGIN, "setEnabled", "[true]");
        nextBody();
        page.call(PLUGIN, "setEnabled", "[true]"); // while the loop posts
        answer.countDown();
        page.idle(300); // the loop deletes what it sent and starts its wait

        SelfHostedAnalyticsService service = ReflectionHelpers.getField(analytics(), "boundService");
        service.onDestroy();
        store("second", System.currentTimeMillis());
        page.idle(1500); // past the interval
        assertNull(bodies.poll());
    }

    @Test
    public void aRecreatedActivityLeavesOneLifecycleCallback() {
        page.controller.recreate();
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(callback -> callback instanceof SelfHostedAnalytics).count());
    }

    @Test
    @Config(instrumentedPackages = "bini.plugin") // so that the app's clock is the one advanced here
    public void onlyABackgroundOfMoreThanFiveMinutesStartsANewSession() {
        int session = sessionNumber();
        page.controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        page.controller.restart().resume();
        assertEquals(session, sessionNumber());

        page.controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        page.controller.restart().resume();
        assertEquals(session + 1, sessionNumber());
    }

    private int sessionNumber() {
        page.idle(100);
        return page.activity.getSharedPreferences("analytics_config", 0).getInt("sh_session_number", -1);
    }

    private int serve(int port) throws Exception {
        endpoint = AnalyticsEndpoint.serve(port, bodies::add);
        return endpoint.getAddress().getPort();
    }

    private void configure(int port) {
        page.call(PLUGIN, "configure", "[\"http://127.0.0.1:" + port + "/analytics\", 1000]");
    }

    private void identify() {
        page.call(PLUGIN, "setUserId", "[\"player-1\"]");
        page.call(PLUGIN, "setSystemProperty", "[\"user_pseudo_id\", \"pseudo-1\"]");
        page.call(PLUGIN, "setSystemProperty", "[\"user_first_touch_timestamp\", 1765843200000]");
        page.call(PLUGIN, "setSystemProperty", "[\"device_ip_address\", \"10.0.0.2\"]");
    }

    private String nextBody() {
        for (int waited = 0; waited < 10_000; waited += 20) {
            String body = bodies.poll();
            if (body != null) {
                return body;
            }
            page.idle(20);
        }
        throw new AssertionError("nothing posted");
    }

    private SQLiteDatabase database(int mode) {
        return SQLiteDatabase.openDatabase(page.activity.getDatabasePath("analytics.db").getPath(), null, mode);
    }

    private SelfHostedAnalytics analytics() {
        return ((SelfHostedAnalyticsPlugin) page.pluginManager.getPlugin(PLUGIN)).analytics;
    }

    /** Stores an event as logEvent does, at the time given. */
    private void store(String name, long timestamp) {
        try (SQLiteDatabase db = database(SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("INSERT INTO events VALUES (?, ?, ?)",
                    new Object[]{timestamp, name, "{\"event_name\":\"" + name + "\",\"event_params\":{}}"});
        }
    }

    private long queued() {
        try (SQLiteDatabase db = database(SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "events");
        }
    }
}
