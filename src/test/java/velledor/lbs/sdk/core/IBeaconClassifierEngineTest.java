/*
 * Tests IBeaconClassifierEngine by feeding synthetic scan results straight into the scan callback
 * it registers with Robolectric's Bluetooth LE scanner. The main looper's clock is advanced to
 * drive its timed classifications. startEngine builds the engine through MapEngineFactory with an
 * Inspector option, which captures each classification's results and beacon statistics. Both
 * engine callbacks append to `updates`, so location and POI changes are checked in order. round
 * packs readings into one classification, so a test can count how many rounds a place needs to
 * win.
 */
package velledor.lbs.sdk.core;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.model.Estimate;
import brabenia.lbsofflineclient.model.GridCell;
import velledor.lbs.sdk.SiteFixture;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * IBeaconClassifierEngine on the sample site's beacon/texaco.db (5F: Room 501 with beacons 1, 2, Room 502 with 3, 4,
 * Corridor 5F with 5, 6, 7 at (50|200|350, 150), Plant room (danger) with 8..11; 6F: Corridor 6F with 14, 15 at
 * (100|300, 150); all major 10001, and (10002, 1) in Room 502). Readings are pairs of minor and RSSI.
 */
@RunWith(RobolectricTestRunner.class)
public class IBeaconClassifierEngineTest {
    /**
     * Beacon 1, the strongest at -60, is in Room 501. Beacons 3 and 5 are weaker readings from
     * Room 502 and the corridor.
     */
    private static final int[] ROOM_501 = {1, -60, 2, -84, 3, -72, 5, -78};
    /**
     * Corridor beacons 6 and 5 lead and 7 comes third, with weak readings from room beacons 1 and
     * 3.
     */
    private static final int[] CORRIDOR = {5, -62, 6, -58, 7, -75, 1, -85, 3, -88};
    /**
     * Plant room beacons 8 to 11, with corridor beacon 6 at -80.
     */
    private static final int[] DANGER = {8, -62, 9, -70, 10, -76, 11, -83, 6, -80};

    private Application app;
    private ScanCallback scanCallback;
    private final List<Object> updates = new ArrayList<>();
    private Map<String, IBeaconClassifierEngine.Classification> results;
    private Map<GridCell, Estimate> beaconStat;

    @Before
    public void setUp() throws Exception {
        // Clears both singletons, so each test builds a new engine with its own options.
        SiteFixture.setStatic(IBeaconClassifierEngine.class, "instance", null);
        SiteFixture.setStatic(MapEngineFactory.class, "Instance", null);
        app = RuntimeEnvironment.getApplication();
        SiteFixture.install(app);
        // Set before startEngine creates the engine. Each callback overwrites its field, so the
        // test always sees the latest values.
        MapEngineFactory.SetEngineOption("Inspector", new IBeaconClassifierEngine.Inspector() {
            public void onClassifierResult(Map<String, IBeaconClassifierEngine.Classification> r) { results = r; }
            public void onBeaconStat(Map<GridCell, Estimate> s) { beaconStat = s; }
        });
    }

    @Test
    public void roomReadingsPlaceTheUserInTheRoom() throws Exception {
        startEngine();
        round(ROOM_501);
        round(ROOM_501);
        Location at = (Location) updates.get(0);
        // The location (75, 50) is reported first and the POI change second.
        assertEquals(Arrays.asList(75.0, 50.0, "5F"), Arrays.asList(at.x, at.y, at.areaId));
        assertEquals("Room 501", name((Poi) updates.get(1)));
        // Two rounds give exactly one location and one POI change.
        assertEquals(2, updates.size());
    }

    @Test
    public void eachPlaceMustWinTwiceWithinThreeRoundsBeforeTheUserMoves() throws Exception {
        MapEngine engine = startEngine();
        round(ROOM_501);
        round(ROOM_501);
        // Estimates are those of the round; the other major's beacon, strongest of all, counts nowhere.
        assertEquals(new HashSet<>(Arrays.asList(cell(1), cell(2), cell(3), cell(5))), beaconStat.keySet());
        // All three readings of beacon 1 are -60, so their mean is exactly -60.
        assertEquals(-60, beaconStat.get(cell(1)).meanValue, 1e-9);
        assertEquals(0.6, beaconStat.get(cell(1)).coverage, 1e-9);
        assertEquals("RoomClassifierV2", winner());
        updates.clear();

        // One corridor win is not enough: there is no update, and the user stays in Room 501.
        round(CORRIDOR);
        assertEquals("CorridorClassifierV2", winner());
        assertEquals(Collections.emptyList(), updates);
        assertEquals("Room 501", name(engine.getUserPoi()));
        round(CORRIDOR);
        // Weighted by RSSI + 100 over the three strongest beacons (6, 5, 7): x = (200*42 + 50*38 + 350*25) / 105;
        // y = 150 is snapped to the corridor's edge y = 130 and 9 beyond it.
        Location at = (Location) updates.get(0);
        // 19050 / 105 ≈ 181.4286, which round2 turns into 181.43 for the comparison.
        assertEquals(Arrays.asList(181.43, 121.0, "5F"), Arrays.asList(round2(at.x), round2(at.y), at.areaId));
        assertEquals("Corridor 5F", name((Poi) updates.get(1)));
        updates.clear();

        round(DANGER);
        // The danger classifier reaches confidence 5.0 after one round, yet the user moves only
        // after a second round.
        assertEquals(5.0, results.get("DangerClassifier").confidence, 0);
        assertEquals(Collections.emptyList(), updates);
        round(DANGER);
        at = (Location) updates.get(0);
        // The second danger round moves the user to (200, 50), followed by the Plant room POI
        // change.
        assertEquals(Arrays.asList(200.0, 50.0, "5F"), Arrays.asList(at.x, at.y, at.areaId));
        assertEquals("Plant room", name((Poi) updates.get(1)));
    }

    @Test
    public void theStrongestFloorAloneIsClassifiedAndTwoBeaconsGiveTheFirstOnesPosition() throws Exception {
        MapEngine engine = startEngine();
        // 6F beacons 14 and 15 are heard more strongly than 5F beacons 1 and 2, so only the 6F
        // beacons enter the statistics.
        round(14, -58, 15, -66, 1, -70, 2, -72);
        round(14, -58, 15, -66, 1, -70, 2, -72);
        assertEquals(new HashSet<>(Arrays.asList(cell(14), cell(15))), beaconStat.keySet());
        assertEquals("Corridor 6F", name(engine.getUserPoi()));
        Location at = engine.getUserLocation();
        // x is 100, the position of beacon 14, the stronger of the two. y is 121, the same value
        // the 5F corridor gave for beacons at y 150.
        assertEquals(Arrays.asList(100.0, 121.0, "6F"), Arrays.asList(at.x, at.y, at.areaId));
    }

    @Test
    public void theBeaconsOfOneRoomAddUpTheirCoverage() throws Exception {
        startEngine();
        round(1, -60, 2, -70);
        // Room 501 is the only poi: its confidence is the coverage of beacons 1 and 2, 0.6 each.
        assertEquals(1.2, results.get("RoomClassifierV2").confidence, 1e-9);
    }

    @Test
    public void aWeakClusterOfDangerBeaconsIsNoDangerArea() throws Exception {
        startEngine();
        // Without the strongest (-60): -70 passes -80.5, but -82 does not, nor -86 the third's -85.
        round(8, -60, 9, -70, 10, -82, 11, -86);
        // Zero confidence means the cluster counts for nothing, rather than as a weak danger area.
        assertEquals(0, results.get("DangerClassifier").confidence, 0);
    }

    @Test
    public void bluetoothSwitchedOnAfterCreationIsScannedAtStart() throws Exception {
        // When the engine is created, Bluetooth is off and background BLE scanning is unavailable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        IBeaconClassifierEngine.Create(app, Collections.<String, Object>emptyMap());
        // Bluetooth is switched on only after Create. startEngine then starts the engine and must
        // still find a scanner callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startEngine();
        round(ROOM_501);
        round(ROOM_501);
        assertEquals("Room 501", name((Poi) updates.get(1)));
    }

    @Test
    public void creationWithoutPermissionsThrows() {
        // setUp grants nothing, so Create runs without location or Bluetooth permission.
        assertThrows(SecurityException.class, () -> IBeaconClassifierEngine.Create(app, Collections.<String, Object>emptyMap()));
    }

    private MapEngine startEngine() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.IBeaconClassifierEngine");
        MapEngine engine = MapEngineFactory.Create(app);
        // Both callbacks share `updates`, which keeps the order of location and POI changes.
        engine.attachLocationUpdateCallback(updates::add);
        engine.attachPoiChangeCallback(updates::add);
        engine.initialize();
        engine.start();
        ShadowBluetoothLeScanner le = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Scanning may begin on another thread, so this polls up to 500 times, 10 ms apart (about
        // 5 s), for the callback to appear.
        for (int i = 0; i < 500 && le.getScanCallbacks().isEmpty(); i++)
            Thread.sleep(10);
        // Takes the first registered callback; every synthetic reading is delivered to it
        // directly.
        scanCallback = le.getScanCallbacks().iterator().next();
        // A first, empty classification, so that rounds start 1 s after one.
        idle(1001);
        scan(10002, 1, -40);
        idle(1000);
        return engine;
    }

    /**
     * One round: each reading three times (coverage 0.6), then, 2.1 s later, a beacon of another major, which adds
     * nothing but runs the classification over this round's readings only (the previous round's are 5.2 s old).
     */
    private void round(int... minorRssi) {
        for (int n = 0; n < 3; n++)
            for (int i = 0; i < minorRssi.length; i += 2)
                scan(10001, minorRssi[i], minorRssi[i + 1]);
        idle(2100);
        scan(10002, 1, -40);
        idle(1000);
    }

    private void scan(int major, int minor, int rssi) {
        // Builds a 30-byte advertisement with a fixed header. Major and minor are written as
        // big-endian shorts from offset 25, followed by one more byte.
        ByteBuffer ad = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        ad.position(25);
        ad.putShort((short) major).putShort((short) minor).put((byte) -59);
        // Every reading comes from the same device address with the given RSSI. The timestamp
        // follows Robolectric's clock, which idle advances.
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.array()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due. This is what
        // makes the engine's timers fire in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String winner() {
        // The highest confidence wins. On a tie the first key in iteration order stays, and the
        // result is null if nothing was classified.
        String best = null;
        for (Map.Entry<String, IBeaconClassifierEngine.Classification> e : results.entrySet())
            if (best == null || e.getValue().confidence > results.get(best).confidence)
                best = e.getKey();
        return best;
    }

    private static GridCell cell(int minor) {
        // Builds the beacon-statistics key for a beacon with major 10001.
        return new GridCell(10001, minor);
    }

    private static String name(Poi poi) {
        return poi.getInformationAsString("name");
    }

    private static double round2(double v) {
        // For example, 181.4286 × 100 = 18142.86, which rounds to 18143 and gives 181.43.
        return Math.round(v * 100) / 100.0;
    }
}
