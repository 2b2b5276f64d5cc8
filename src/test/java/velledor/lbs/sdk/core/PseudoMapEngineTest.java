/*
 * Drives the PseudoMapEngine walker on the fixture site with Robolectric's paused clock.
 * startWalker sets the walk options, creates and starts the engine, and records each location with
 * its elapsedRealtime. idleSeconds then advances the clock one second at a time, and the tests
 * count and inspect the locations. Stop and start, and a site switch, are checked to pause and
 * resume the walk as expected.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.FloorPlan;
import brabenia.lbsofflineclient.util.GeoPoint;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.SiteFixture;
import velledor.lbs.sdk.data.Location;

@RunWith(RobolectricTestRunner.class)
public class PseudoMapEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Location> locations = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final List<String> status = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SiteFixture.install(app);
        SiteFixture.setStatic(PseudoMapEngine.class, "instance", null);
        SiteFixture.setStatic(MapEngineFactory.class, "Instance", null);
        SiteFixture.setStatic(MapEngineFactory.class, "EngineOptions", new HashMap<String, Object>());
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.PseudoMapEngine");
    }

    private MapEngine startWalker(double timeAtFloorSec, double walkingSpeedMps) throws Exception {
        // Options are set before Create so the new engine gets them.
        MapEngineFactory.SetEngineOption("showLog", true);
        MapEngineFactory.SetEngineOption("timeAtFloorSec", timeAtFloorSec);
        MapEngineFactory.SetEngineOption("walkingSpeedMps", walkingSpeedMps);
        MapEngine engine = MapEngineFactory.Create(app);
        // elapsedRealtime follows the looper clock that idleFor advances, so the gaps between
        // locations are exact milliseconds.
        engine.attachLocationUpdateCallback(l -> { locations.add(l); times.add(SystemClock.elapsedRealtime()); });
        engine.attachEngineStatusCallback(new MapEngine.EngineStatusCallback() {
            public void onEngineStarted() { status.add("started"); }
            public void onEngineStopped() { status.add("stopped"); }
        });
        engine.initialize();
        engine.start();
        return engine;
    }

    private void idleSeconds(int seconds) {
        // Advancing in 1 s steps runs each scheduled tick at its due time, one step after another.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void walksOnTheSiteFloorsWithALocationEveryThreeSeconds() throws Exception {
        // 0.8 m/s at 10 units per metre: 24 units per 3 s unless snapped onto the walkable area;
        // a new pick at 0, 12, 24 ... s
        startWalker(9.0, 0.8);
        idleSeconds(300);
        // Locations come at 0, 3, ..., 300 s, so 300 / 3 + 1 = 101.
        assertEquals(101, locations.size());
        Set<String> pickedFloors = new HashSet<>();
        int exactLaterSteps = 0;
        for (int i = 0; i < locations.size(); i++) {
            Location l = locations.get(i);
            assertTrue(i + ": " + l.x + "," + l.y, FloorPlan.isWalkable(new GeoPoint(l.x, l.y), l.areaId));
            // With 9 s per pick and 3 s steps, every fourth location (0, 12, 24 s, ...) is a new
            // pick, which may change floor; the other three stay on that floor.
            if (i % 4 == 0) {
                pickedFloors.add(l.areaId);
                continue;
            }
            Location prev = locations.get(i - 1);
            assertEquals(3000L, times.get(i) - times.get(i - 1));
            assertEquals(prev.areaId, l.areaId);
            // later steps of a pick move by speed x time too (about two thirds are not snapped)
            if (i % 4 > 1 && Math.abs(Math.hypot(l.x - prev.x, l.y - prev.y) - 24) < 1e-6) exactLaterSteps++;
        }
        assertTrue(exactLaterSteps + " of 50", exactLaterSteps >= 10);
        // Across the 26 picks, every floor listed in the site config must have been chosen at
        // least once.
        assertEquals(new HashSet<>(Config.area.floors), pickedFloors);
    }

    @Test
    public void aStepBeyondACornerSnapsOntoTheFloor() {
        // the walker heads for +x/+y and so reaches the corner (400, 200) of the floor
        GeoPoint snapped = FloorPlan.snapToWalkable(new GeoPoint(410, 205, "5F"));
        assertTrue(snapped.getX() + "," + snapped.getY(), FloorPlan.isWalkable(snapped, "5F"));
    }

    @Test
    public void stopEndsTheUpdatesAndStartResumesThem() throws Exception {
        MapEngine engine = startWalker(20.0, 0.5);
        idleSeconds(6);
        assertTrue(engine.isActive());
        // Locations at 0, 3 and 6 s give three.
        assertEquals(3, locations.size());
        engine.stop();
        assertFalse(engine.isActive());
        idleSeconds(9);
        assertEquals(3, locations.size());
        engine.start();
        idleSeconds(3);
        assertTrue(engine.isActive());
        // Restarting gives one location at once and one after 3 s: 3 + 2 = 5.
        assertEquals(5, locations.size());
        assertEquals(java.util.Arrays.asList("started", "stopped", "started"), status);
    }

    @Test
    public void siteSwitchesWhileRunningOrStoppedDoNotEndTheWalk() throws Exception {
        MapEngine engine = startWalker(20.0, 0.5);
        idleSeconds(3);
        // a switch that lasts over the walker's next turn (at 6 s)
        ((Client.SiteSwitchListener) engine).onPreSiteSwitch("UST_June");
        idleSeconds(3);
        ((Client.SiteSwitchListener) engine).onPostSiteSwitched("UST_June");
        idleSeconds(3);
        // The walk has gone on through the switch, with three locations by 9 s.
        assertEquals(3, locations.size());
        engine.stop();
        Config.loaded = false;
        // Reconfiguring while stopped must not stop the next start from walking: two more
        // locations follow in 3 s.
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
        engine.start();
        idleSeconds(3);
        assertEquals(5, locations.size());
    }
}
