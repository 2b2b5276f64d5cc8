/*
 * Checks that configuring the client on the sample site loads its info and floor plans, that the
 * info reader fills defaults for left-out optional keys but rejects a missing floor's settings,
 * and that a broken info or floor-plan file leaves Config.loaded false. setUp clears the shared
 * static state, copies the sample site into the app's files folder and configures the client on
 * it, so each test starts from a loaded site whose files it may rewrite in place.
 */
package brabenia.lbsofflineclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.JsonReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.SiteFixture;
import velledor.lbs.sdk.data.geometry.Polygon;

@RunWith(RobolectricTestRunner.class)
public class SiteDataTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears Config and the client's statics first, so a site loaded by an earlier test can't
        // make the assertions below pass.
        SiteFixture.reset();
        app = RuntimeEnvironment.getApplication();
        SiteFixture.install(app);
    }

    @Test
    public void configureLoadsTheSiteAndItsFloorPlans() throws Exception {
        assertTrue(Config.loaded);
        assertEquals("[5F, 6F]", Config.area.floors.toString());
        assertEquals(10f, Config.area.scales.get("6F"), 0);
        assertEquals(0.9, Config.area.scan.cosineThreshold, 0);
        assertEquals(1, Config.area.floorSwitches.size());
        assertEquals(1, Config.area.floorSwitchCheck.get("6F").size());

        assertTrue(FloorPlan.isWalkable(new GeoPoint(50, 50), "5F"));
        assertFalse(FloorPlan.isWalkable(new GeoPoint(200, 100), "5F"));
        assertFalse(FloorPlan.isWalkable(new GeoPoint(450, 100), "5F"));

        GeoPoint inside = new GeoPoint(50, 50, "5F");
        // A point that is already walkable comes back unmoved. Both snaps below land 9 units past
        // the edge they cross: y = 85 becomes 71 against the obstacle edge at 80, and x = -20
        // becomes 9 inside the floor edge at 0.
        assertEquals(inside, FloorPlan.snapToWalkable(inside));
        // out of the obstacle past its nearest edge (y = 80), and into the floor past its edge (x = 0)
        assertEquals(new GeoPoint(200, 71, "5F"), FloorPlan.snapToWalkable(new GeoPoint(200, 85, "5F")));
        assertEquals(new GeoPoint(9, 100, "6F"), FloorPlan.snapToWalkable(new GeoPoint(-20, 100, "6F")));

        Polygon cafe = Polygon.LoadGeoJson(new JsonReader(new StringReader(
                "{\"type\": \"Polygon\", \"coordinates\": [[[50, 50], [100, 50], [100, 100], [50, 100], [50, 50]]]}")));
        // The same 9-unit margin holds for a polygon: (75, 40) lies below the square's edge at y =
        // 50 and is placed inside at y = 59, with x kept.
        assertEquals(new GeoPoint(75, 59, "5F"), FloorPlan.nearestPointOnGeometry(new GeoPoint(75, 40, "5F"), cafe));
    }

    @Test
    public void brokenInfoFailsValidationAndOptionalKeysMayBeLeftOut() throws Exception {
        File file = new File(Config.area.infoFilePath());
        JSONObject info = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (String key : new String[] {"engine", "ui", "svm", "WiFi", "path_finding", "floor_switch_check"})
            info.remove(key);
        info.getJSONObject("settings").getJSONObject("5F").remove("azimuth");
        info.getJSONObject("fusion").put("enabled", true);
        // A fresh Area keeps only the site name, so the values asserted next can only come from
        // the edited file or from defaults, not from setUp's load.
        Config.area = new Config.Area();
        Config.area.siteName = "UST_June";
        write(file, info);
        InfoReader.load();
        assertTrue(InfoReader.validate());
        assertTrue(Config.area.fusion.enabled);
        // Left-out keys fall back to defaults: azimuth 0.0, a 5000 ms signal life and no
        // floor-switch checks.
        assertEquals(0.0, Config.area.azimuths.get("5F"), 0);
        assertEquals(5000, Config.area.scan.signalLiveMs);
        assertTrue(Config.area.floorSwitchCheck.isEmpty());

        // Dropping the settings of one listed floor is enough to fail validation.
        info.getJSONObject("settings").remove("6F");
        write(file, info);
        InfoReader.load();
        assertFalse(InfoReader.validate());
    }

    @Test
    public void aSiteFileThatFailsToLoadLeavesTheSiteUnloaded() throws Exception {
        File file = new File(Config.area.infoFilePath());
        byte[] good = Files.readAllBytes(file.toPath());
        JSONObject info = new JSONObject(new String(good, StandardCharsets.UTF_8));
        info.remove("shops");
        write(file, info);
        // Cleared by hand so that the true left by setUp can't satisfy the assertion.
        Config.loaded = false;
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
        assertFalse(Config.loaded);

        Files.write(file.toPath(), good);
        // Puts back a valid info file but writes a walkable-area file whose second line isn't
        // numeric, so loading now fails on the floor plan instead.
        Files.write(new File(file.getParentFile(), "map/5F/walkable/0.txt").toPath(), "0 0\nx y\n".getBytes(StandardCharsets.UTF_8));
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
        assertFalse(Config.loaded);
    }

    /**
     * Overwrites the file with the JSON's compact text in UTF-8.
     */
    private static void write(File file, JSONObject json) throws Exception {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
