/*
 * Robolectric tests of the floor and position rules, run against a site fixture that setUp copies
 * into the app's files directory and loads through Client.Configure. They check Localizer's
 * smoothed floor vote, ClusterFinder's clusters, and that LocationEngine fusion accepts a floor
 * change only inside a floor-switch polygon. The fusion test reaches the engine's private sources
 * by reflection, feeds their first listeners directly, and drives one tick at a time.
 */
package brabenia.lbsofflineclient.CalculationEngine.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.CalculationEngine.magnetic.ResultListener;
import brabenia.lbsofflineclient.CalculationEngine.wifi.EstimateCallback;
import brabenia.lbsofflineclient.CalculationEngine.wifi.Localizer;
import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.GeoPoint;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.SiteFixture;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<GeoPoint> reports = new ArrayList<>();
    private LocationEngine engine;
    private Localizer localizer;
    private EstimateCallback wifi;
    private ResultListener magnetic;

    @Before
    public void setUp() throws Exception {
        SiteFixture.copy(app, "UST_June");
        // Cleared so Configure reloads the fixture even when an earlier test in the same JVM left
        // the site loaded.
        Config.loaded = false;
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
    }

    @Test
    public void localizerSwitchesFloorOnlyOnAClearSmoothedMajority() throws Exception {
        // Adjacent floors keep 0.8 of their smoothed score: the second 6F scan outweighs 70 % of the total
        assertEquals(Arrays.asList("5F", "5F", "6F"), floors(new Localizer(), "5F", "6F", "6F"));
        // With a floor between them 6F keeps 0.5, and only the third 6F scan wins
        new File(app.getFilesDir(), "UST_June/wifi/7F.txt").createNewFile();
        Config.area.floors.add(1, "7F");
        // A fresh Localizer is used, so no smoothed score carries over from the first check.
        assertEquals(Arrays.asList("5F", "5F", "5F", "6F"), floors(new Localizer(), "5F", "6F", "6F", "6F"));
    }

    @Test
    public void clusterFinderGrowsClustersFromCorePoints() {
        List<GeoPoint> points = new ArrayList<>();
        for (double[] xy : new double[][] {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2.5, 1}, {4, 1}, {10, 10},
                {20, 0}, {21, 0}, {20, 1}, {21, 1}})
            points.add(new GeoPoint(xy[0], xy[1]));
        // 0-3 are core (4 neighbours counting themselves within 1.5); 4 is a border point at exactly 1.5 from 3;
        // 5, 1.5 from 4 alone, is not reached, as only core points' neighbours are queued; 6 is an outlier;
        // 7-10 a second cluster
        assertEquals(Arrays.asList(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(Arrays.asList(7, 8, 9, 10))),
                ClusterFinder.findClusters(points, 1.5, 4));
        // At radius 0.5 no two points are neighbours, since the closest pairs are 1 apart. Each
        // point then counts only itself, below 2, so nothing clusters.
        assertTrue(ClusterFinder.findClusters(points, 0.5, 2).isEmpty());
        assertTrue(ClusterFinder.findClusters(new ArrayList<GeoPoint>(), 1, 1).isEmpty());
    }

    @Test
    public void fusionTakesAFloorChangeOnlyFromInsideAFloorSwitchCheckPolygon() throws Exception {
        Config.area.fusion.enabled = true;
        engine = new LocationEngine(app);
        // Every report the engine makes is recorded; tick returns the newest one.
        engine.addListener((results, observations, location, width) -> reports.add(location));
        localizer = new Localizer();
        // The WiFi and magnetic inputs are the first listener registered on each private source.
        // The test therefore depends on those field names and on the engine registering first.
        wifi = (EstimateCallback) ((List<?>) field(field(engine, "scanSource"), "listeners")).get(0);
        magnetic = (ResultListener) ((List<?>) field(field(engine, "secondarySource"), "listeners")).get(0);

        // (375,175) lies in the 5F and 6F squares 350..400 x 150..200. A first fix and a floor change in place
        // give no heading: the next tick in place must still report the fix, not NaN
        assertReport("5F", 375, 175, tick("5F", 375, 175));
        assertReport("5F", 375, 175, tick("5F", 375, 175));
        assertReport("6F", 375, 175, tick("6F", 375, 175));
        assertReport("6F", 375, 175, tick("6F", 375, 175));
        assertReport("6F", 75, 75, tick("6F", 75, 75));
        // From (75,75) the change back to 5F is refused: nothing is reported
        int count = reports.size();
        // Only the unchanged count matters here; tick would just return the previous report.
        tick("5F", 75, 75);
        assertEquals(count, reports.size());
        engine.terminate();
    }

    /** WiFi matches (x,y) and its west and south neighbours; four track points lie 5 units around (x,y). */
    private GeoPoint tick(String floor, double x, double y) {
        List<GeoPoint> fingerprints = Arrays.asList(new GeoPoint(x, y, floor), new GeoPoint(x - 50, y, floor),
                new GeoPoint(x, y - 50, floor));
        wifi.onEstimate(localizer.new Estimate(floor, fingerprints, Collections.<GeoPoint, Double>emptyMap(), 0));
        Map<String, List<GeoPoint>> track = new HashMap<>();
        // Every floor gets a track list so the magnetic result names all floors; only the ticked
        // floor has points.
        for (String f : Config.area.floors) track.put(f, new ArrayList<GeoPoint>());
        // dx and dy take only -5 and 5, giving the four corners of a 10 by 10 square centred on
        // (x,y).
        for (int dx = -5; dx <= 5; dx += 10)
            for (int dy = -5; dy <= 5; dy += 10) track.get(floor).add(new GeoPoint(x + dx, y + dy, floor));
        magnetic.onResults(track);
        // The caller reads reports right after, so the listener is expected to be called within
        // onTick.
        engine.onTick();
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    private static void assertReport(String floor, double x, double y, GeoPoint report) {
        assertEquals(floor, report.getLabel());
        assertEquals(x, report.getX(), 1e-9);
        assertEquals(y, report.getY(), 1e-9);
    }

    private List<String> floors(Localizer localizer, String... scans) throws Exception {
        List<String> floors = new ArrayList<>();
        for (String floor : scans) {
            Path path = new Path();
            // Each scan is the fixture's fingerprint for the given floor at (375,175), so only the
            // floor changes between scans.
            for (Map.Entry<String, Integer> ap : SiteFixture.fingerprint(floor, 375, 175).entrySet())
                path.addReading(new LabeledReading(ap.getKey(), ap.getValue()));
            // The same localizer is reused across scans, which lets the smoothed scores build up.
            floors.add(localizer.locate(path).floor);
        }
        return floors;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
