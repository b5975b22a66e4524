/*
 * Robolectric tests that drive the SDK only through JJAnalyticsSDK's static calls, against a local
 * HTTP collector started from CollectorStub. setUp clears the SDK's static singletons, installs a
 * Bundle as the package's metadata and puts the collector URL in it. worker() reaches the SDK's
 * worker Looper by reflection, and drain() advances that looper's clock so that queued and delayed
 * work runs. Results are checked in three places: the session files under jj_analytics_data, the
 * records the collector appended to received/7.log, and Robolectric's captured log. tearDown quits
 * the worker and stops the collector.
 */
package cn.jj.analytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.jj.analytics.core.AnalyticsMessages;
import cn.jj.analytics.core.SessionConfig;
import cn.jj.analytics.event.AnalyticsTracker;
import cn.jj.analytics.utils.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CollectorStub;

/**
 * The SDK's jobs, run through JJAnalyticsSDK against the collector stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class JJAnalyticsSDKTest {

    /**
     * Separates the records in a session file; records() splits on it, and it must match the
     * separator CollectorStub splits upload bodies on.
     */
    private static final String SPLITTER = "__cn_jj_sdk_analytics_splitter__";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer collector;
    private File received;
    /**
     * Installed as the package's metaData in setUp as the same object, so keys put into it later,
     * by startCollector or by a test before init, are still part of that metadata.
     */
    private final Bundle meta = new Bundle();

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its tracker in statics, which outlive Robolectric's per-test Application.
        for (Class<?> c : new Class<?>[] {JJAnalyticsSDK.class, AnalyticsTracker.class}) {
            // Each class must keep a static field named "instance"; otherwise setUp fails with
            // NoSuchFieldException before any test runs.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        // A fresh folder for each test, so receivedOperations sees only this test's uploads.
        received = tmp.newFolder("received");
        startCollector(true);
    }

    @After
    public void tearDown() throws Exception {
        // Quitting the looper ends the worker thread so it cannot outlive the test; a worker that
        // has already stopped gives null and is skipped.
        Looper looper = worker();
        if (looper != null) {
            looper.quit();
        }
        collector.stop(0);
    }

    private void startCollector(boolean upload) throws Exception {
        collector = CollectorStub.start(0, received, upload);
        meta.putString("cn.jj.sdk.collector",
                "http://127.0.0.1:" + collector.getAddress().getPort() + "/v1/open/");
    }

    /** The looper of the SDK's worker thread, or null once the worker has stopped. */
    private Looper worker() throws Exception {
        // Uses the same app id 7 and channel "test" that the tests pass to init.
        Object core = AnalyticsMessages.getInstance(app, 7, "test");
        Field f = AnalyticsMessages.class.getDeclaredField("worker");
        f.setAccessible(true);
        Object worker = f.get(core);
        Field h = worker.getClass().getDeclaredField("handler");
        h.setAccessible(true);
        Handler handler = (Handler) h.get(worker);
        return handler == null ? null : handler.getLooper();
    }

    /** Runs what the worker has due now, or after the given minutes on the clock. */
    private void drain(long minutes) throws Exception {
        Looper looper = worker();
        if (looper != null) {
            // idleFor(0) runs only the messages already due. A positive value moves the looper's
            // clock forward and runs the timers that fall due on the way.
            shadowOf(looper).idleFor(Duration.ofMinutes(minutes));
        }
    }

    private void start() throws Exception {
        JJAnalyticsSDK.init(app, 7, "test");
        // Lets the config request and the writing of the session header finish before a test
        // records its own events.
        drain(0);
    }

    private File dataDir() {
        return new File(app.getApplicationInfo().dataDir, "jj_analytics_data");
    }

    private File sessionFile(String suffix) {
        // Suffix "" names the current session file, and "-1" names the file that events roll over
        // into once the current one passes 8 MB.
        return new File(dataDir(), SessionConfig.getInstance(app).getSessionId() + suffix);
    }

    private static List<JSONObject> records(File file) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // An empty file splits into one empty part, and new JSONObject("") throws, so the file
        // must hold at least one record.
        for (String part : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split(SPLITTER)) {
            list.add(new JSONObject(part));
        }
        return list;
    }

    private static List<String> operations(File file) throws Exception {
        List<String> ops = new ArrayList<String>();
        for (JSONObject record : records(file)) {
            ops.add(record.getString("operation"));
        }
        return ops;
    }

    private List<String> receivedOperations() throws Exception {
        File log = new File(received, "7.log");
        List<String> ops = new ArrayList<String>();
        if (log.exists()) {
            // The collector writes one JSON object per line; a missing log means nothing was
            // uploaded and gives an empty list.
            for (String line : Files.readAllLines(log.toPath())) {
                ops.add(new JSONObject(line).getString("operation"));
            }
        }
        return ops;
    }

    private int logsContaining(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts log entries, not distinct messages, so a message logged twice counts 2.
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startTakesConfigWritesActivationAndUploadsEarlierSessions() throws Exception {
        dataDir().mkdirs();
        Files.write(new File(dataDir(), "earlier").toPath(),
                ("{\"operation\":\"global\"}" + SPLITTER + "{\"operation\":\"login\"}").getBytes());
        // The collector answers 400 to an upload body that does not start with "{", so this file's
        // upload is refused.
        Files.write(new File(dataDir(), "broken").toPath(), "not json".getBytes());
        // Hold the worker so that an event waits in its queue before the config arrives.
        Looper looper = worker();
        // While the looper is paused, init's work and the login-page event wait in the queue
        // together. The expected order global, enter_login_page, activation shows that the queued
        // event is written after the header but before the activation record.
        shadowOf(looper).pause();
        JJAnalyticsSDK.init(app, 7, "test");
        JJAnalyticsSDK.enterLoginPage();
        shadowOf(looper).unPause();
        drain(0);

        SessionConfig config = SessionConfig.getInstance(app);
        assertFalse(config.getSessionId().isEmpty());
        assertEquals("http://127.0.0.1:" + collector.getAddress().getPort() + "/v1/open/upload",
                config.getUploadUrl());
        List<JSONObject> session = records(sessionFile(""));
        // Record 0 is the device header, which carries the clientIP from the config answer; the
        // event records after it carry the session id.
        assertEquals("127.0.0.1", session.get(0).getString("ip"));
        assertEquals(config.getSessionId(), session.get(1).getString("session_id"));
        assertEquals(List.of("global", "enter_login_page", "activation"), operations(sessionFile("")));
        // The earlier session is uploaded and deleted, a refused upload keeps its file, and the
        // current session's file waits for the timer.
        assertFalse(new File(dataDir(), "earlier").exists());
        assertEquals(List.of("global", "login"), receivedOperations());
        assertTrue(new File(dataDir(), "broken").exists());
    }

    @Test
    public void workerStopsWhenCollectorIsSilent() throws Exception {
        // With the collector stopped, the config request gets no response at all, which drives the
        // retry-then-stop path.
        collector.stop(0);
        Looper looper = worker();
        shadowOf(looper).pause();
        JJAnalyticsSDK.init(app, 7, "test");
        JJAnalyticsSDK.event(app, "early");
        shadowOf(looper).unPause();
        // Waits up to 10 seconds for the worker thread to finish its retries and quit; if the
        // thread is still alive, join returns at the timeout and the assertions below fail.
        looper.getThread().join(10000);

        // The first request and three retries, then the worker stops; the event had no session.
        assertEquals(4, logsContaining("getConfig: failed resp is empty"));
        assertEquals(1, logsContaining("sessionID is empty"));
        assertNull(worker());
        // The event sent before any session existed is dropped, not written, so the data folder
        // stays empty.
        assertTrue(FileUtils.listFiles(dataDir().getPath()).isEmpty());
    }

    @Test
    public void workerStopsWhenUploadIsNotEnabled() throws Exception {
        collector.stop(0);
        // Replaces the collector, and the URL in the metadata, with one whose config answer sets
        // bUpload to "false".
        startCollector(false);
        JJAnalyticsSDK.init(app, 7, "test");
        // Quitting drops the worker's queue, so wait for its thread to end.
        worker().getThread().join(10000);
        assertNull(worker());
        // When uploads are disabled, the session id is never filled in and stays "".
        assertEquals("", SessionConfig.getInstance(app).getSessionId());
        assertTrue(FileUtils.listFiles(dataDir().getPath()).isEmpty());
    }

    @Test
    public void builtInEventsAreRecorded() throws Exception {
        start();
        JJAnalyticsSDK.userLogin("player1");
        JJAnalyticsSDK.enterGamePage(3);
        JJAnalyticsSDK.onUpgradeStart();
        JJAnalyticsSDK.onUpgradeEnd(2, 40);
        JJAnalyticsSDK.userLogout();
        JJAnalyticsSDK.enterLoginPage();
        drain(0);

        List<JSONObject> events = records(sessionFile(""));
        assertEquals(List.of("global", "activation", "login", "enter_game_page", "upgrade",
                "upgrade", "logout", "enter_login_page"), operations(sessionFile("")));
        // Indexes count from the header: 0 global, 1 activation, 2 login, and so on.
        assertEquals("player1", events.get(2).getString("uid"));
        assertEquals(3, events.get(3).getInt("load_time"));
        // The uid set at login stays on later events until logout, after which enter_login_page
        // carries "".
        assertEquals("player1", events.get(3).getString("uid"));
        // onUpgradeStart records status 0 and cost_time 0, and onUpgradeEnd records the values it
        // is given.
        assertEquals(0, events.get(4).getInt("status"));
        assertEquals(0, events.get(4).getInt("cost_time"));
        assertEquals(2, events.get(5).getInt("status"));
        assertEquals(40, events.get(5).getInt("cost_time"));
        assertEquals("", events.get(7).getString("uid"));
    }

    @Test
    public void customEventsCarryValueOrParams() throws Exception {
        start();
        Map<String, String> params = new HashMap<String, String>();
        params.put("level", "5");
        JJAnalyticsSDK.event(app, "plain");
        JJAnalyticsSDK.event(app, "valued", "gold");
        JJAnalyticsSDK.event(app, "empty_value", "");
        JJAnalyticsSDK.event(app, "with_params", params);
        JJAnalyticsSDK.event(app, "empty_params", Collections.<String, String>emptyMap());
        drain(0);

        List<JSONObject> events = records(sessionFile(""));
        assertEquals(List.of("global", "activation", "plain", "valued", "empty_value",
                "with_params", "empty_params"), operations(sessionFile("")));
        assertEquals("gold", events.get(3).getString("event_value"));
        // An empty value leaves out the event_value key entirely rather than storing "".
        assertFalse(events.get(4).has("event_value"));
        assertEquals("5", events.get(5).getString("level"));
        // An empty map adds no keys, leaving the record with the same 4 keys as a plain event,
        // operation among them.
        assertEquals(4, events.get(6).length());
    }

    @Test
    public void eventsAreBufferedBehindHeaderAndRollOverPast8MB() throws Exception {
        start();
        JJAnalyticsSDK.event(app, "first");
        drain(0);
        assertEquals(List.of("global", "activation", "first"), operations(sessionFile("")));

        try (RandomAccessFile full = new RandomAccessFile(sessionFile(""), "rw")) {
            // 8388609 is 8 MiB (8388608) plus one byte, which pushes the file just past the
            // rollover limit. The padding is zero bytes, so this file can no longer be parsed by
            // records() and only its length is checked.
            full.setLength(8388609L);
        }
        JJAnalyticsSDK.event(app, "second");
        JJAnalyticsSDK.event(app, "third");
        drain(0);

        assertEquals(8388609L, sessionFile("").length());
        // The rollover file starts with its own global header but no activation record, and the
        // full file is left unchanged.
        assertEquals(List.of("global", "second", "third"), operations(sessionFile("-1")));
    }

    @Test
    public void deviceHeaderCarriesDeviceInfo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber id's prefix 46003 is expected to appear in the header as carrier 中国电信.
        shadowOf(tm).setSubscriberId("460030912121001");
        meta.putInt("cn.jj.sdk.packageid", 12);
        meta.putInt("cn.jj.sdk.promoteid", 34);
        start();

        JSONObject header = records(sessionFile("")).get(0);
        assertEquals("global", header.getString("operation"));
        assertEquals("中国电信", header.getString("carrier"));
        // The package and promote ids are stored as ints in the metadata but appear in the header
        // as strings.
        assertEquals("12", header.getString("package_id"));
        assertEquals("34", header.getString("promote_id"));
        assertEquals("7", header.getString("app_id"));
        assertEquals("test", header.getString("app_channel"));
        // The header's device_id is the value kept under jjdata.device.id in the "jjdata"
        // preferences, the same store DeviceUtilsTest checks.
        assertEquals(app.getSharedPreferences("jjdata", Context.MODE_PRIVATE)
                .getString("jjdata.device.id", null), header.getString("device_id"));
        assertEquals("127.0.0.1", header.getString("ip"));
    }

    @Test
    public void filesAreUploadedOnTheInterval() throws Exception {
        start();
        JJAnalyticsSDK.setSendDataInterval(20);
        // Under 10 minutes is ignored.
        JJAnalyticsSDK.setSendDataInterval(5);
        JJAnalyticsSDK.event(app, "first");
        drain(9);
        // The interval of 20 is not yet in effect: the timer armed at start still fires at minute
        // 10. Timeline: 9 minutes, the file is still there; minute 10, it is uploaded; 19 minutes
        // more, it is still there; minute 30, the 20-minute interval uploads it again.
        assertTrue(sessionFile("").exists());
        // The first timer was armed at start with the default 10 minutes.
        drain(1);
        assertFalse(sessionFile("").exists());
        assertEquals(List.of("global", "activation", "first"), receivedOperations());

        JJAnalyticsSDK.event(app, "second");
        drain(19);
        assertTrue(sessionFile("").exists());
        drain(1);
        assertFalse(sessionFile("").exists());
        // Each upload starts a new file with a fresh global header, but activation appears only in
        // the first file.
        assertEquals(List.of("global", "activation", "first", "global", "second"),
                receivedOperations());

        // An error status without a body is a refusal too: the file stays and the status is reported.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of -1 sends the 404 with no body at all.
        bare.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        bare.start();
        // Points the upload at the 404 server directly through SessionConfig, leaving the
        // collector untouched.
        SessionConfig.getInstance(app).setUploadUrl("http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        JJAnalyticsSDK.event(app, "third");
        drain(20);
        bare.stop(0);
        assertTrue(sessionFile("").exists());
        assertEquals(1, logsContaining("sendPost failed ret = 404"));
    }

    @Test
    public void wifiOnlyUploadsWaitForWifi() throws Exception {
        // Recent Android refuses the mobile network type to an app without READ_PHONE_STATE.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setReadPhoneStatePermission(false);
        start();
        // Without phone-state permission, the network field in the header is the string "NULL".
        assertEquals("NULL", records(sessionFile("")).get(0).getString("network"));
        JJAnalyticsSDK.setSendDataOnlyWifi(true);
        // At minute 10 the timer fires, but the upload waits because Wi-Fi is off; it happens at
        // the next tick, 10 minutes later, once Wi-Fi is connected.
        drain(10);
        assertTrue(sessionFile("").exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        drain(10);
        assertFalse(sessionFile("").exists());
    }

    @Test
    public void logSwitchGovernsInfoLogs() throws Exception {
        start();
        JJAnalyticsSDK.setLogEnabled(true);
        JJAnalyticsSDK.setSendDataInterval(15);
        // The check at minute 10 runs while logging is on, so it is logged once. The next check,
        // at minute 25 (10 plus the new interval of 15), runs with logging off and is not logged;
        // the setting of 25 is not logged either.
        drain(10);
        JJAnalyticsSDK.setLogEnabled(false);
        JJAnalyticsSDK.setSendDataInterval(25);
        drain(15);

        assertEquals(1, logsContaining("setUploadInterval: interval: 15"));
        assertEquals(0, logsContaining("setUploadInterval: interval: 25"));
        assertEquals(1, logsContaining("checkSendDataInterval: enter"));
    }

    @Test
    public void umengGetsCallsOnlyOnceEnabledWithAKey() throws Exception {
        start();
        // An empty key does not enable the UMeng calls, so before_key never reaches UMeng's store.
        JJAnalyticsSDK.enableUMeng("");
        JJAnalyticsSDK.event(app, "before_key");
        JJAnalyticsSDK.enableUMeng("5f0c1a2b3c4d5e6f7a8b9c0d");
        JJAnalyticsSDK.event(app, "bought", "gold");
        JJAnalyticsSDK.userLogin("player1");

        // UMeng's own store, written on its threads: the signed-in user in its preferences,
        // then the events it held in ua.db.
        SharedPreferences user = app.getSharedPreferences(
                "mobclick_agent_user_" + app.getPackageName(), Context.MODE_PRIVATE);
        // The UMeng library writes on its own threads, so the test polls for up to 200 × 50 ms =
        // 10 seconds before checking.
        for (int i = 0; i < 200 && user.getString("au_u", null) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("player1", user.getString("au_u", null));
        List<String> names = new ArrayList<String>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ua.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT __e FROM __et", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        // Only the event sent after a real key appears in UMeng's ua.db event table.
        assertEquals(List.of("bought"), names);
    }
}
