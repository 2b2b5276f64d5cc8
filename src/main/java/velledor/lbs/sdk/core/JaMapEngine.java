/*
 * Singleton MapEngine built on the offline LocationEngine: it turns each positioning result into a
 * Location and the POI containing it, and notifies callbacks only on change. Calls go in order:
 * Create, initialize to build the backend and register this engine plus an optional "Inspector" as
 * listeners, then start and stop to resume and pause it. The engine registers with Client for site
 * switches, which tear down and rebuild the backend, resuming it if the engine was started. The
 * started flag and backend swaps are guarded by the instance lock.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.StreamCorruptedException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import brabenia.lbsofflineclient.CalculationEngine.location.ResultCallback;
import brabenia.lbsofflineclient.CalculationEngine.location.LocationEngine;
import brabenia.lbsofflineclient.util.GeoPoint;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

/**
 * Engine wrapper around the offline calculation engine
 */
class JaMapEngine implements ResultCallback, Client.SiteSwitchListener, MapEngine {
    private static String TAG = "JaMapEngine";

    /**
     * Options are read only by the first Create; later calls return this instance unchanged.
     */
    private static MapEngine instance = null;

    private Context context;
    private LocationEngine backend;
    private boolean started;
    private boolean initialized;
    private List<EngineStatusCallback> engineCallbacks = new LinkedList<EngineStatusCallback>();
    private List<LocationUpdateCallback> locationCallbacks = new LinkedList<LocationUpdateCallback>();
    private List<PoiChangeCallback> poiCallbacks = new LinkedList<PoiChangeCallback>();
    private Location userLocation = null;
    private Poi userPoi = null;

    private ResultCallback inspector = null;

    private JaMapEngine(Context context, Map<String, Object> options){
        this.context = context.getApplicationContext();
        this.started = false;
        this.initialized = false;
        // Registered at construction and removed only in finalize.
        Client.AttachSiteSwitchListener(this);
        // Parse options
        if(options.containsKey("Inspector")){
            this.inspector = (ResultCallback) options.get("Inspector");
        }
    }

    public static MapEngine Create(Context context, Map<String, Object> options){
        // Returns the existing instance if possible
        if(JaMapEngine.instance == null){
            JaMapEngine.instance = new JaMapEngine(context, options);
        }
        return JaMapEngine.instance;
    }

    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        // A second call returns here, so no second backend is built and results are not delivered
        // twice.
        if(this.initialized){
            return;
        }
        this.backend = new LocationEngine(this.context);
        this.backend.addListener(this);
        // Attach listener if inspector was available
        if(this.inspector != null){
            this.backend.addListener(this.inspector);
        }
        this.initialized = true;
    }

    @Override
    public void start() {
        synchronized (this){
            // initialize must run first; until then backend is null.
            this.backend.resume();
            this.started = true;
        }

        // Status callbacks run outside the lock and fire on every call, even when the engine was
        // already started.
        for(EngineStatusCallback callback : this.engineCallbacks){
            callback.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            this.backend.pause();
            this.started = false;
        }

        for(EngineStatusCallback callback : this.engineCallbacks){
            callback.onEngineStopped();
        }
    }

    @Override
    public void finalize(){
        Client.DettachSiteSwitchListener(this);
    }

    @Override
    public boolean isActive() {
        synchronized (this){
            return started;
        }
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        this.engineCallbacks.add(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        this.locationCallbacks.add(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
        this.poiCallbacks.add(callback);
    }

    @Override
    public Location getUserLocation() {
        return this.userLocation;
    }

    @Nullable
    @Override
    public Poi getUserPoi() {
        return this.userPoi;
    }

    @Override
    public void onGotResult(Map<String, List<GeoPoint>> primaryResults, Map<String, List<GeoPoint>> secondaryResults, GeoPoint geoPoint, double threshold) {
        // Calc User Location
        if(geoPoint.isInvalid()){
            // Clear the location once if the geo-point is invalid
            if(this.userLocation != null){
                // An invalid point clears location and POI once, and callbacks receive null;
                // further invalid points change nothing while the location is already null.
                this.userLocation = null;
                this.userPoi = null;
                for(LocationUpdateCallback callback : this.locationCallbacks){
                    callback.onLocationUpdated(this.userLocation);
                }
                for(PoiChangeCallback callback : this.poiCallbacks){
                    callback.onPoiUpdated(this.userPoi);
                }
            }
            return;
        }

        // The point's label serves as the area id and is compared with each POI's "area_id".
        String areaId = geoPoint.getLabel();
        Location newLocation = new Location(geoPoint.getX(), geoPoint.getY(), areaId, threshold);

        // A move counts only above 1e-6: from (1.0, 2.0) to (1.0, 2.0000005) the distance is 5e-7,
        // so nothing is sent, while a new area always counts.
        boolean locationChanged = this.userLocation == null || !this.userLocation.areaId.equals(newLocation.areaId) || Math.hypot(newLocation.x - this.userLocation.x, newLocation.y - this.userLocation.y) > 1e-6;
        // Abort notification if the location did not change
        if(!locationChanged){
            return;
        }

        this.userLocation = newLocation;

        // Notify all location callbacks
        for(LocationUpdateCallback callback : this.locationCallbacks){
            // Location callbacks are notified before the POI is recomputed.
            callback.onLocationUpdated(this.userLocation);
        }

        // Calc Current POI
        List<Poi> currentAreaPois = Poi.ListPoiBy("area_id", newLocation.areaId);
        Poi poi = null;
        // The first POI in list order whose circle contains the point wins; the boundary is
        // inside, so a POI at (0,0) with radius 3 matches a user at (3,0).
        for(Poi areaPoi : currentAreaPois){
            if(Math.hypot(areaPoi.getLocation().x - newLocation.x, areaPoi.getLocation().y - newLocation.y) <= areaPoi.getLocation().radius){
                poi = areaPoi;
                break;
            }
        }
        // Only notify all callbacks if there is a change to POI
        if(!Objects.equals(this.userPoi, poi)){
            // Compares by Poi.equals (the POI's id), so a new object for the same POI, or no POI
            // again, notifies nothing.
            this.userPoi = poi;
            // Notify all poi change callbacks
            for(MapEngine.PoiChangeCallback callback : this.poiCallbacks){
                callback.onPoiUpdated(this.userPoi);
            }
        }
    }

    @Override
    public void onPreSiteSwitch(String siteName) {
        synchronized (this){
            // The null check covers a switch that arrives before initialize or twice in a row.
            if(this.backend != null){
                this.backend.pause();
                this.backend.terminate();
                this.backend = null;
            }
        }
    }

    @Override
    public void onPostSiteSwitched(String siteName) {
        synchronized (this){
            // Rebuilds the listeners exactly as initialize does.
            this.backend = new LocationEngine(this.context);
            this.backend.addListener(this);
            // Attach listener if inspector was available
            if(this.inspector != null){
                this.backend.addListener(this.inspector);
            }
            // initialize() keeps this backend instead of building a second one.
            this.initialized = true;
            // The backend resumes only if the engine was started before the switch.
            if(this.started){
                this.backend.resume();
            }
        }
    }
}
