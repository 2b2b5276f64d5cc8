/*
 * Simulates a user walking on the current site's floors without any sensors, emitting a location
 * every few seconds from a main-thread Handler. start posts a self-rescheduling runnable. Each
 * tick either moves the current location along a fixed velocity or, once the configured time on a
 * floor has passed, jumps to a random point on a random floor; every position is snapped to
 * walkable space through FloorPlan. Site switches reported by Client pause emission and clear the
 * location, so the next tick starts fresh on the new site. running, siteSwitching and
 * currentLocation are the state shared between the control methods and the runnable.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.FloorPlan;
import brabenia.lbsofflineclient.util.GeoPoint;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

/**
 * PseudoEngine is an implementation to [MapEngine] that create simulated user location based on user
 * speed and core location.
 */
class PseudoMapEngine implements Client.SiteSwitchListener, MapEngine {

    private static MapEngine instance = null;
    /**
     * Multiplied by the area's scale entry and divided by 1000 to give map units per millisecond;
     * see pickRandomLocation.
     */
    private static double defaultWalkingSpeedMps = 0.5;
    /**
     * Time spent on one floor before jumping elsewhere; the "timeAtFloorSec" entry overrides it.
     */
    private static int defaultTimeAtFloorMs = 20000;
    /**
     * Delay between ticks; with the 20000 ms default, a jump happens on about every seventh tick
     * (7 × 3000 = 21000 > 20000).
     */
    private static int updateIntervalMs = 3000;

    private boolean siteSwitching = false;
    private Handler handler;
    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<EngineStatusCallback>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<LocationUpdateCallback>();
    private Location currentLocation = null;
    /**
     * elapsedRealtime of the last position change; each move is velocity times the milliseconds
     * elapsed since this value.
     */
    private long lastUpdateTime = -1;

    /**
     * Index into Config.area.floors of the floor picked last.
     */
    private int areaIndex = -1;
    /**
     * elapsedRealtime of the last jump, compared with timeAtFloorMs to decide when to jump again.
     */
    private long lastPickTime = -1;
    /**
     * Displacement per millisecond along x; both components are set together in
     * pickRandomLocation.
     */
    private double velocityX = 0;
    private double velocityY = 0;
    private Random random;
    private double timeAtFloorMs = defaultTimeAtFloorMs;
    private double walkingSpeedMps = defaultWalkingSpeedMps;
    private boolean showLog = false;
    private boolean running;

    private PseudoMapEngine(Context context, Map<String, Object> configuration) {
        // Uses the main looper, so ticks and location callbacks run on the main thread.
        handler = new Handler(context.getMainLooper());
        random = new Random();
        running = false;

        if (configuration != null) {
            if (configuration.containsKey("showLog")) {
                Object show = configuration.get("showLog");
                if (show instanceof Boolean) showLog = (Boolean) show;
            }

            if (configuration.containsKey("timeAtFloorSec")) {
                Object t = configuration.get("timeAtFloorSec");
                // Only a Double is accepted: 30.0 becomes 30000 ms, while an Integer such as 30 is
                // ignored and the default stays. walkingSpeedMps below follows the same rule.
                if (t instanceof Double) timeAtFloorMs = ((double) t) * 1000.0;
            }

            if (configuration.containsKey("walkingSpeedMps")) {
                Object s = configuration.get("walkingSpeedMps");
                if (s instanceof Double) walkingSpeedMps = (double) s;
            }
        }
        Log.d("PseudoMapEngine", String.format("Configuration: showLog=%s timeAtFloorMs=%.2f walkingSpeed=%.2f",
                String.valueOf(showLog), timeAtFloorMs, walkingSpeedMps));

        // Attach site switch listener, this engine needs to be notified when site switches.
        Client.AttachSiteSwitchListener(this);
    }

    /**
     * Creates an MapEngine interface to query user location and attach callbacks.
     * Only one instance is created; later calls return the same engine.
     *
     * @param context       the application context which is instantiating the engine
     * @param configuration configuration to the engine, may contain "showLog", "timeAtFloorSec"
     *                      and "walkingSpeedMps"
     * @return the shared engine
     */
    public static MapEngine Create(Context context, Map<String, Object> configuration) {
        // Only the first call constructs the engine; later calls ignore their context and
        // configuration.
        if (PseudoMapEngine.instance == null)
            PseudoMapEngine.instance = new PseudoMapEngine(context, configuration);
        return PseudoMapEngine.instance;
    }

    @Override
    public void initialize() throws SecurityException {
        /// PseudoMapEngine does not require any initialize
    }

    @Override
    public void start() {
        synchronized (this) {
            running = true;
            // Clearing pending posts first keeps a single tick chain alive, so calling start twice
            // does not double the update rate.
            handler.removeCallbacksAndMessages(null);
            handler.post(new EmitRandomLocationRunnable());
        }
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            // Pending posts are left in place; the next tick sees running false and stops
            // rescheduling itself.
            running = false;
        }
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStopped();
        }
    }

    @Override
    public void finalize() {
        // Detach this engine's site switch listener from Client.
        Client.DettachSiteSwitchListener(this);
    }

    /**
     * @return isActive if engine is running
     */
    @Override
    public boolean isActive() {
        synchronized (this) {
            return running;
        }
    }

    /**
     * Attach engine status callbacks. This can be attached at any phase of the engine.
     * The callbacks are cached internally in the engine.
     */
    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        engineStatusCallbacks.add(callback);
    }

    /**
     * Attach location updates. The engine will push current user locations inform of
     * [Location] object.
     */
    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationUpdateCallbacks.add(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {

    }

    /**
     * Returns user location. Returns null if user location is unknown.
     *
     * @return user location
     */
    @Override
    public Location getUserLocation() {
        // Null before the first tick, and after a site switch until the next tick.
        return currentLocation;
    }


    /**
     * Returns user location's POI. Returns null if user location is unknown.
     *
     * @return corresponding POI
     */
    @Nullable
    @Override
    public Poi getUserPoi() {
        return null;
    }

    @Override
    public void onPreSiteSwitch(String siteName) {
        synchronized (this) {
            // While this flag is set, ticks reschedule themselves without moving or emitting.
            siteSwitching = true;
        }
    }

    @Override
    public void onPostSiteSwitched(String siteName) {
        synchronized (this) {
            // Clearing the location makes the next tick pick a point on the new site's floors
            // instead of continuing from the old position.
            currentLocation = null;
            siteSwitching = false;
        }
    }

    private void pickRandomLocation() {
        // Requires Config.area.floors to be non-empty and FloorPlan.walkableAreas to have an entry
        // for the picked floor; otherwise this throws.
        areaIndex = random.nextInt(Config.area.floors.size());
        String areaId = Config.area.floors.get(areaIndex);
        List<List<GeoPoint>> walkableAreas = FloorPlan.walkableAreas.get(areaId);
        // Bounding box of all the floor's walkable polygons; the ±1,000,000 starting values assume
        // coordinates fall inside that range.
        double minX = 1000000;
        double minY = 1000000;
        double maxX = -1000000;
        double maxY = -1000000;

        for (List<GeoPoint> area : walkableAreas) {
            for (GeoPoint point : area) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
        }

        // Uniform point in the box: for an x range of 10 to 50 and a random value of 0.25, x = 20.
        // The point may lie outside every polygon, which is why it is snapped next.
        GeoPoint pickedPosition = new GeoPoint(minX + random.nextDouble()
                * (maxX - minX), random.nextDouble() * (maxY - minY) + minY, areaId);

        pickedPosition = FloorPlan.snapToWalkable(pickedPosition);
        currentLocation = new Location(pickedPosition.getX(), pickedPosition.getY(), areaId);

        lastUpdateTime = SystemClock.elapsedRealtime();

        // Scale the area's speed factor by the walking speed, split randomly into x and y.
        double areaSpeed = Config.area.scales.get(areaId);
        // Example: scale 2 and 0.5 give 0.001 units per ms, or 3 units per 3000 ms tick.
        double speed = areaSpeed * walkingSpeedMps / 1000.0;
        double sqrSpeed = speed * speed;
        // vx² + vy² equals speed², so the speed stays fixed while the direction varies; both
        // components are non-negative, so motion always heads toward larger x and y.
        velocityX = Math.sqrt(random.nextDouble() * sqrSpeed);
        velocityY = Math.sqrt(sqrSpeed - velocityX * velocityX);
        lastPickTime = lastUpdateTime;
    }

    private class EmitRandomLocationRunnable implements Runnable {
        @Override
        public void run() {
            // Checked on every tick, so the chain ends at the first tick after stop.
            if (!running) return;
            if (siteSwitching) {
                handler.postDelayed(this, updateIntervalMs);
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();
            if (currentLocation == null) {
                pickRandomLocation();
            } else {
                // Picking new location and velocity for this location.
                if (currentTime - lastPickTime > timeAtFloorMs) {
                    // A jump happens once more than timeAtFloorMs has passed since the last pick;
                    // otherwise the position advances.
                    pickRandomLocation();
                } else {
                    // Example: with velocityX 0.0006 and 3000 ms elapsed, x grows by 1.8.
                    double x = currentLocation.x + velocityX * (currentTime - lastUpdateTime);
                    double y = currentLocation.y + velocityY * (currentTime - lastUpdateTime);
                    GeoPoint pickedPosition = new GeoPoint(x, y, currentLocation.areaId);
                    // Snapping pulls a step that left walkable space back onto it; the velocity
                    // itself is not changed.
                    pickedPosition = FloorPlan.snapToWalkable(pickedPosition);
                    currentLocation = new Location(pickedPosition.getX(), pickedPosition.getY(), currentLocation.areaId);
                    lastUpdateTime = currentTime;
                }
            }

            if (showLog) {
                Log.d("PseudoMapEngine", String.format("Update: Position=%.2f,%.2f,%s", currentLocation.x, currentLocation.y, currentLocation.areaId));
            }

            // For each callback, emit the location.
            for (LocationUpdateCallback callback : locationUpdateCallbacks) {
                // Every callback receives the same Location object.
                callback.onLocationUpdated(currentLocation);
            }
            // The next tick is scheduled from now, so the interval between ticks is at least
            // updateIntervalMs.
            handler.postDelayed(this, updateIntervalMs);
        }
    }
}
