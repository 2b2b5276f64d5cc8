/*
 * Lays out the UST_June site folder under the app's files directory as the data server would
 * deliver it. It then configures the client against an unreachable URL and loads the POIs from
 * texaco.db. The asserts check the POI fields and how each outline's rings become polygons.
 */
package velledor.lbs.sdk.datastore.sqlite;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import brabenia.lbsofflineclient.util.Config;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.data.geometry.MultiPolygon;
import velledor.lbs.sdk.data.geometry.Polygon;
import velledor.lbs.sdk.data.geometry.Vertex;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PoiRepositoryTest {
    @Test
    public void readsTheSitesPoisFromTexacoDb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path site = app.getFilesDir().toPath().resolve("UST_June");
        // The beacon folder must exist before texaco.db can be copied into it.
        Files.createDirectories(site.resolve("beacon"));
        Files.copy(Paths.get("stubs/data-server/sites/UST_June/info.json"), site.resolve("info.json"));
        Files.copy(Paths.get("stubs/data-server/sites/UST_June/beacon/texaco.db"), site.resolve("beacon/texaco.db"));
        // Port 9 on the local host is meant to answer nothing; the test relies on the files
        // already in place.
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
        // initiate reads the database; getAll and getById read from what it loaded.
        Config.area.pois.initiate();

        assertEquals(6, Config.area.pois.getAll().size());
        // name, area, location, corridor and danger flags
        assertEquals("Room 601 6F 75.0 50.0 6F false false", describe("5"));
        // Corridor 5F has area_id 5F and location (0, 0).
        assertEquals("Corridor 5F 5F 0.0 0.0 5F true false", describe("3"));
        assertEquals("Plant room 5F 200.0 50.0 5F false true", describe("4"));
        // The outline's exterior ring and its hole each become a polygon.
        List<Polygon> parts = ((MultiPolygon) Config.area.pois.getById("5").getGeometry()).getPolygons();
        assertEquals("[0.0 0.0, 150.0 0.0, 150.0 100.0, 0.0 100.0, 0.0 0.0]", ring(parts.get(0)));
        assertEquals("[20.0 20.0, 30.0 20.0, 30.0 30.0, 20.0 30.0, 20.0 20.0]", ring(parts.get(1)));
        // The test expects exactly two parts: the exterior outline and one hole.
        assertEquals(2, parts.size());
        assertEquals("[0.0 130.0, 400.0 130.0, 400.0 170.0, 0.0 170.0, 0.0 130.0]",
                ring(((MultiPolygon) Config.area.pois.getById("3").getGeometry()).getPolygons().get(0)));
    }

    /**
     * The fields are joined with single spaces, so a multi-word name such as Plant room reads as
     * two words in the expected text.
     */
    private static String describe(String id) {
        Poi p = Config.area.pois.getById(id);
        return String.join(" ", Arrays.asList(p.getInformationAsString("name"), p.getInformationAsString("area_id"),
                "" + p.getLocation().x, "" + p.getLocation().y, p.getLocation().areaId,
                "" + p.getInformationAsBoolean("is_corridor"), "" + p.getInformationAsBoolean("is_dangerous_area")));
    }

    private static String ring(Polygon polygon) {
        StringBuilder s = new StringBuilder();
        for (Vertex v : polygon.getExteriorRing())
            s.append(s.length() == 0 ? "[" : ", ").append(v.x).append(' ').append(v.y);
        return s.append(']').toString();
    }
}
