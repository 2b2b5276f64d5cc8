/*
 * Tests JaMapEngine, the factory's default engine, on the sample site, using WiFi scans from
 * SiteFixture and sensor events pushed through Robolectric's SensorManager shadow. It also tests
 * ThrottledLoop, SensorLocator and MotionDetector directly. addSensors registers the three sensors
 * these classes read and configures Client on a copied site. send stamps each event 10 ms after
 * the previous one on the shared `clock`. Locations arrive through the engine's callback into
 * `fixes` and are polled with lastFix.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velledor.lbs.sdk.SiteFixture.await;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import brabenia.lbsofflineclient.CalculationEngine.FloorClassification;
import brabenia.lbsofflineclient.CalculationEngine.ThrottledLoop;
import brabenia.lbsofflineclient.CalculationEngine.magnetic.SensorLocator;
import brabenia.lbsofflineclient.CalculationEngine.motion.MotionDetector;
import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.SiteFixture;
import velledor.lbs.sdk.data.Location;

@RunWith(RobolectricTestRunner.class)
public class JaMapEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Filled from engine threads while the test polls it.
     */
    private final List<Location> fixes = new CopyOnWriteArrayList<>();
    /**
     * The sensor timestamp in nanoseconds, advanced only by send.
     */
    private long clock = 0;

    @Test
    public void locatesByWifiMotionAndFusionAndRebuildsOnSiteSwitch() throws Exception {
        addSensors();
        FloorClassification svm = new FloorClassification();
        // The coordinates are the same on both floors, so the floor is told apart only by the
        // access points heard.
        assertEquals("5F", svm.classify(path("5F", 375, 175))[0]);
        assertEquals("6F", svm.classify(path("6F", 375, 175))[0]);

        MapEngine engine = MapEngineFactory.Create(app);
        // With no engine type set, the factory returns a JaMapEngine.
        assertTrue(engine instanceof JaMapEngine);
        engine.attachLocationUpdateCallback(fixes::add);
        // The Canteen's fingerprint with AP 06:01 unheard matches that fingerprint alone (cosine 0.99)
        SiteFixture.scan(app, "6F", 125, 175, "00:1a:2b:3c:06:01");
        engine.initialize();
        engine.start();
        Location fix = await(() -> lastFix("6F"));
        // The result is the matched fingerprint's own position, (125, 175), with radius 5.
        assertEquals(125, fix.x, 1e-9);
        assertEquals(175, fix.y, 1e-9);
        assertEquals(5, fix.radius, 0);
        assertEquals("Canteen", await(engine::getUserPoi).toString());

        // Walking lets a weak match (three fingerprints) replace Localizer's last result; standing still keeps it
        motion(2);
        // Alternating ±2 accelerations make MotionDetector's static flag report walking.
        await(() -> MotionDetector.moving.get());
        SiteFixture.scan(app, "6F", 375, 175);
        // Requiring x > 300 skips the Canteen location that is still last in `fixes`.
        fix = await(() -> { Location last = lastFix("6F"); return last != null && last.x > 300 ? last : null; });
        // x = 1075/3 ≈ 358.33 and y = 475/3 ≈ 158.33.
        assertEquals((375 + 325 + 375) / 3.0, fix.x, 1e-9);
        assertEquals((175 + 175 + 125) / 3.0, fix.y, 1e-9);
        // Away from the Canteen, the POI clears to null.
        await(() -> engine.getUserPoi() == null);
        motion(0);
        await(() -> !MotionDetector.moving.get());

        // A second site with fusion on: the stairs hall as floor_switch_check, since fusion fixes are centroids
        // of four or more magnetic reference points and never fall in the sample's 50-unit squares
        File site = SiteFixture.copy(app, "UST_June_fusion");
        // The copy's info.json is edited: a new site name, fusion enabled, and the same hall
        // square on 5F and 6F for floor_switch_check.
        File info = new File(site, "info.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        json.put("site_name", "UST_June_fusion");
        json.getJSONObject("fusion").put("enabled", true);
        String hall = "[[300,100],[400,100],[400,200],[300,200]]";
        json.put("floor_switch_check", new JSONArray("[{\"5F\":" + hall + "},{\"6F\":" + hall + "}]"));
        Files.write(info.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Configuring Client for a new site must replace the engine's backend with a new
        // ThrottledLoop that is already running.
        Object backend = field(engine, "backend");
        Client.Configure("http://127.0.0.1:9", "UST_June_fusion", app);
        assertNotSame(backend, field(engine, "backend"));
        assertTrue(((ThrottledLoop) field(engine, "backend")).isRunning());

        // Standing still, device flat: field 32.5 north and 24 down ranks the same five reference points first on
        // both floors; the cluster of the five near the WiFi match is the fix
        for (int i = 0; i < 50; i++) {
            // Fifty gravity and magnetic pairs, each event 10 ms apart, then one final gravity
            // sample, give steady flat-device samples before the WiFi scan.
            send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
            send(Sensor.TYPE_MAGNETIC_FIELD, 0, 32.5f, -24);
        }
        send(Sensor.TYPE_GRAVITY, 0, 0, 9.81f);
        SiteFixture.scan(app, "5F", 375, 175);
        fix = await(() -> lastFix("5F"));
        // (315, 145) lies inside the hall square, 300..400 by 100..200, which is what allows the
        // next scan to switch floors.
        assertEquals(315, fix.x, 1e-3);
        assertEquals(145, fix.y, 1e-3);
        // The WiFi match moves to 6F while the last fix lies in the hall: the floor change is taken
        SiteFixture.scan(app, "6F", 375, 175);
        fix = await(() -> lastFix("6F"));
        // A tolerance of 5 is used, since the 6F result only needs to land near the same spot.
        assertEquals(315, fix.x, 5);
        assertEquals(140, fix.y, 5);
        // After 1.5 s, the engine's own user location must also report 6F, not only the callback.
        Thread.sleep(1500);
        assertEquals("6F", engine.getUserLocation().areaId);
        engine.stop();
    }

    @Test
    public void loopWakesForAResumeMadeBeforeItWaits() throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        ThrottledLoop loop = new ThrottledLoop(10) {
            @Override
            protected void onTick() { ticks.incrementAndGet(); }
        };
        // Reads two private fields by reflection: the monitor the worker synchronizes on, and the
        // worker thread itself.
        Field lock = ThrottledLoop.class.getDeclaredField("lock"), worker = ThrottledLoop.class.getDeclaredField("worker");
        lock.setAccessible(true);
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(loop);
        loop.resume();
        // One tick shows the worker is running before the race is set up.
        await(() -> ticks.get() > 0);
        // Paused, the worker blocks on the lock before its wait; the resume's notify comes before that wait
        synchronized (lock.get(loop)) {
            loop.pause();
            await(() -> thread.getState() == Thread.State.BLOCKED);
            // This call is still inside the test's synchronized block, so the worker can reach its
            // wait only after resume has already happened.
            loop.resume();
        }
        int count = ticks.get();
        // Ticks must rise past count. This shows the worker noticed the resumed state instead of
        // waiting for a notify that had already passed.
        await(() -> ticks.get() > count);
        loop.terminate();
    }

    @Test
    public void sensorLoopsWaitForSamplesAndReleaseTheSensorWhilePaused() throws Exception {
        addSensors();
        // The flag is static, so a walking state left by another test would carry over; it is set
        // to false first.
        MotionDetector.moving.set(false);
        List<Object> results = new CopyOnWriteArrayList<>();
        SensorLocator locator = new SensorLocator(app);
        locator.addListener(results::add);
        locator.resume();
        // No magnetic sample yet: no average (0/0) reaches the filter
        Thread.sleep(1200);
        assertTrue(results.isEmpty());
        locator.terminate();

        MotionDetector detector = new MotionDetector(app);
        detector.resume();
        detector.pause();
        // While paused, the detector holds no sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // After a second resume it registers again and detects walking.
        detector.resume();
        motion(2);
        await(() -> MotionDetector.moving.get());
        detector.terminate();
    }

    private void addSensors() throws Exception {
        SiteFixture.reset();
        // Each sensor type must be in the shadow so that getDefaultSensor in send finds it.
        for (int type : new int[] {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        SiteFixture.copy(app, "UST_June");
        Client.Configure("http://127.0.0.1:9", "UST_June", app);
    }

    private Location lastFix(String floor) {
        // Only the newest location counts, and only when it is on the given floor; otherwise the
        // result is null.
        Location last = fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
        return last != null && last.areaId.equals(floor) ? last : null;
    }

    private void motion(float amplitude) {
        // Sends 60 samples alternating +amplitude and -amplitude on the second axis, which is 0.6
        // s of sensor time. An amplitude of 0 sends all zeros.
        for (int i = 0; i < 60; i++) send(Sensor.TYPE_LINEAR_ACCELERATION, 0, i % 2 == 0 ? amplitude : -amplitude, 0);
    }

    private void send(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // 10,000,000 ns is 10 ms per event, and all sensor types share one clock.
        clock += 10_000_000L;
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(clock).build(), sensor);
    }

    private static Path path(String floor, int x, int y) throws Exception {
        Path path = new Path();
        // Adds one labeled reading for each access point in SiteFixture's fingerprint of that
        // floor and point.
        for (Map.Entry<String, Integer> ap : SiteFixture.fingerprint(floor, x, y).entrySet())
            path.addReading(new LabeledReading(ap.getKey(), ap.getValue()));
        return path;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
