/*
 * Contract for positioning engines: initialize, then start and stop, with status, location and POI
 * callbacks and getters for the latest location and the POI it falls in, which may be null.
 */
package velledor.lbs.sdk.core;

import android.support.annotation.Nullable;

import java.io.StreamCorruptedException;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

public interface MapEngine {
    interface EngineStatusCallback {
        void onEngineStarted();
        void onEngineStopped();
    }

    interface LocationUpdateCallback {
        void onLocationUpdated(Location newLocation);
    }

    interface PoiChangeCallback {
        void onPoiUpdated(Poi newPoi);
    }

    /**
     * JaMapEngine needs this call before start.
     */
    void initialize() throws StreamCorruptedException, SecurityException;
    void start();
    void stop();
    boolean isActive();
    void attachEngineStatusCallback(EngineStatusCallback callback);
    void attachLocationUpdateCallback(LocationUpdateCallback callback);
    void attachPoiChangeCallback(PoiChangeCallback callback);

    Location getUserLocation();
    @Nullable
    Poi getUserPoi();
}
