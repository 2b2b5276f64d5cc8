/*
 * MapEngine whose positioning runs in the native library "LbsClient"; the Java side keeps the
 * callback lists and an active flag. Create builds one instance that loads the library and passes
 * each "Probes" option entry to native code, initialize hands this object to native code as its
 * callback target, and start and stop toggle native scanning.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

class NativeMapEngine implements MapEngine {
    private static NativeMapEngine instance = null;

    private List<EngineStatusCallback> engineCallbacks = new LinkedList<EngineStatusCallback>();
    private List<LocationUpdateCallback> locationCallbacks = new LinkedList<LocationUpdateCallback>();
    private List<PoiChangeCallback> poiCallbacks = new LinkedList<PoiChangeCallback>();
    private Location userLocation;
    private boolean active;

    private NativeMapEngine(Map<String, Object> options){
        // The library loads at first construction, before any native method is called.
        System.loadLibrary("LbsClient");
        this.active = false;
        // "Probes" must map to a List; a missing key gives null, and iterating it throws
        // NullPointerException.
        for(Object probe : (List<Object>) options.get("Probes")){
            this.attachProbe(probe);
        }
    }

    public static MapEngine Create(Context context, Map<String, Object> options){
        if(NativeMapEngine.instance == null){
            NativeMapEngine.instance = new NativeMapEngine(options);
        }
        return NativeMapEngine.instance;
    }

    @Override
    public void initialize(){
        // Each call registers this object with native code again.
        this.attachCallback(this);
    }

    @Override
    public void start() {
        // The active flag keeps repeated start calls from calling nativeStart twice, but status
        // callbacks fire on every call.
        if(!this.active){
            this.active = true;
            this.nativeStart();
        }

        for(EngineStatusCallback callback : this.engineCallbacks){
            callback.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        if(this.active){
            this.active = false;
            this.nativeStop();
        }

        for(EngineStatusCallback callback : this.engineCallbacks){
            callback.onEngineStopped();
        }
    }

    @Override
    public boolean isActive() {
        return this.active;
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

    @Override
    public @Nullable
    Poi getUserPoi() {
        // This engine reports no POI.
        return null;
    }

    private native void nativeStart();
    private native void nativeStop();
    private native void attachCallback(Object instance);
    private native void attachProbe(Object probe);
}
