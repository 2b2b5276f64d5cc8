/*
 * Runs OnlineEngine against the in-process PositioningServer and checks what is posted and what
 * comes back. setUp clears the cached engine and options, grants the permissions, and sets a last
 * GPS fix. It then starts the server on a free port and points the engine at it through ApiHost. A
 * RequestLogger records every posted body, response and error. Each test fakes a Wi-Fi scan
 * broadcast and polls until the engine's HTTP round trip, done off the main thread, shows up in
 * those lists.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PositioningServer;
import velledor.lbs.sdk.data.Location;

@RunWith(RobolectricTestRunner.class)
public class OnlineEngineTest {
    private final List<Location> locations = new ArrayList<>();
    private final List<String> requests = new ArrayList<>(), responses = new ArrayList<>(), errors = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PositioningServer server;
    private MapEngine engine;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"instance", "Instance", "EngineOptions"}) {
            Field field = (name.equals("instance") ? OnlineEngine.class : MapEngineFactory.class).getDeclaredField(name);
            field.setAccessible(true);
            // EngineOptions is a map and is emptied in place; the two instance fields are set to
            // null instead.
            if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear(); else field.set(null, null);
        }
        // The engine needs these to read the scan results and the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.3375);
        fix.setLongitude(114.2630);
        fix.setAccuracy(12f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The path is relative, so the tests must run from the project folder.
        List<String> table = new ArrayList<>(Files.readAllLines(Paths.get("stubs/positioning-server/aps.txt")));
        // Only three fields are given, so the server answers for this AP without area_id.
        table.add("00:1a:2b:3c:07:01 120 60"); // an AP the server places in no area
        // Port 0 takes any free port; url() reports the one chosen.
        server = new PositioningServer(table, 0);

        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.OnlineEngine");
        MapEngineFactory.SetEngineOption("ApiHost", server.url());
        MapEngineFactory.SetEngineOption("RequestLogger", new OnlineEngine.RequestLogger() {
            public void request(String p) { requests.add(p); }
            public void response(String p) { responses.add(p); }
            // String.valueOf records a null error as the text "null", so it still counts toward
            // errors.size().
            public void error(String error) { errors.add(String.valueOf(error)); }
        });
        engine = MapEngineFactory.Create(app);
        engine.initialize();
        // The callback is attached before start, so no location can be missed.
        engine.attachLocationUpdateCallback(locations::add);
        engine.start();
    }

    @After
    public void tearDown() {
        // The engine is stopped before the server, so no request is in flight when the server goes
        // away.
        engine.stop();
        server.stop();
    }

    @Test
    public void eachScanWithTheGpsFixIsPostedAndTheAnswerBecomesTheLocation() throws Exception {
        // 0a:0b:0c:0d:0e:0f is the strongest at -30 but is unknown to the table, so the server
        // answers for 05:01 at -42, the strongest known AP; all three readings are still posted.
        scan("00:1a:2b:3c:05:01", -42, "00:1a:2b:3c:05:03", -61, "0a:0b:0c:0d:0e:0f", -30);
        until(() -> locations.size() == 1);
        assertLocation(locations.get(0), 50, 50, "5F");
        JSONObject posted = new JSONObject(requests.get(0));
        assertEquals(-42, posted.getJSONObject("wifi_readings").getInt("00:1a:2b:3c:05:01"));
        assertEquals(3, posted.getJSONObject("wifi_readings").length());
        JSONObject gps = posted.getJSONObject("gps_result");
        assertEquals(22.3375, gps.getDouble("latitude"), 1e-9);
        assertEquals(114.2630, gps.getDouble("longitude"), 1e-9);
        assertEquals(12.0, gps.getDouble("accuracy"), 1e-9);
        assertEquals("{\"x\":50,\"y\":50,\"area_id\":\"5F\"}", responses.get(0));

        // 06:05 at -45 beats 05:02 at -70, so the 6F position is expected.
        scan("00:1a:2b:3c:05:02", -70, "00:1a:2b:3c:06:05", -45);
        until(() -> locations.size() == 2);
        assertLocation(locations.get(1), 200, 170, "6F");
        // Both requests must carry the same user_uuid.
        assertEquals(posted.getString("user_uuid"), new JSONObject(requests.get(1)).getString("user_uuid"));
        assertEquals(0, errors.size());
    }

    @Test
    public void answersWithoutAPositionChangeNothing() throws Exception {
        // the server knows none of the APs: its error status reaches the logger, no location the callback
        scan("0a:0b:0c:0d:0e:0f", -30);
        // The 404 goes to error(), not response(), so responses stays empty here.
        until(() -> errors.size() == 1);
        // an answer lacking area_id is logged but gives no location
        scan("00:1a:2b:3c:07:01", -35, "00:1a:2b:3c:05:04", -80);
        until(() -> responses.size() == 1);
        assertEquals("{\"x\":120,\"y\":60}", responses.get(0));
        // Two requests but only one response: the first one failed with 404.
        assertEquals(2, requests.size());
        assertEquals(0, locations.size());
        assertTrue(engine.isActive());
    }

    @Test
    public void aScanBeforeAnyGpsFixIsPostedWithAnEmptyGpsResult() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        scan("00:1a:2b:3c:05:01", -42);
        until(() -> locations.size() == 1);
        assertLocation(locations.get(0), 50, 50, "5F");
        assertEquals(0, new JSONObject(requests.get(0)).getJSONObject("gps_result").length());
    }

    /**
     * Takes MAC and dBm pairs in turn; an odd count or a wrong type fails with an exception. Every
     * result uses 2437 MHz. The broadcast is what makes the engine read the results set on the
     * shadow WifiManager.
     */
    private void scan(Object... macAndDbm) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < macAndDbm.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = (String) macAndDbm[i];
            result.level = (Integer) macAndDbm[i + 1];
            result.frequency = 2437;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Tries up to 500 times, idling the main looper so posted callbacks run and sleeping 10 ms for
     * the HTTP thread, so it waits about 5 s at most before the final assert fails.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertLocation(Location location, double x, double y, String areaId) {
        assertEquals(x, location.x, 1e-9);
        assertEquals(y, location.y, 1e-9);
        assertEquals(areaId, location.areaId);
    }
}
