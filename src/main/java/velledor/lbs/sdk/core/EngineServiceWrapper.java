/*
 * MapEngine decorator that forwards every call to a backend engine but runs it only while
 * EngineService is bound. start starts and binds the service, and the backend's own start runs
 * later in onServiceConnected; stop stops the backend, unbinds and stops the service. isActive
 * reads the connected flag that the connection callbacks set and stop clears.
 */
package velledor.lbs.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.StreamCorruptedException;
import java.util.Map;

import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;

/**
 * This engine decorator would run the backend engine in a foreground service under the hood.
 * It makes the backend engine run in the background on a continuous basis without starting an
 * activity in the foreground.
 * Note that this decorator would be called only when MODE_FOREGROUND_SERVICE is set explicitly
 * while calling the MapEngineFactory::Create(...)
 */
class EngineServiceWrapper implements MapEngine {
    /**
     * One wrapper per process; a backend passed to a later Create is ignored.
     */
    private static EngineServiceWrapper instance = null;

    private Context context;
    private Intent serviceIntent;
    private MapEngine backend;
    private boolean connected = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Start the backend engine once the service is bound
            EngineServiceWrapper.this.backend.start();
            // connected becomes true only after the backend has started, so isActive stays false
            // until the binding completes.
            EngineServiceWrapper.this.connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EngineServiceWrapper.this.connected = false;
        }
    };

    private EngineServiceWrapper(Context context, MapEngine backend){
        // The application context is kept so the binding and service do not depend on the caller's
        // lifetime.
        this.context = context.getApplicationContext();
        this.backend = backend;
    }

    public static MapEngine Create(Context context, Map<String, Object> options){
        // Without the "EngineServiceWrapper.backendEngine" option and with no existing instance,
        // Create returns null.
        if(EngineServiceWrapper.instance == null && options.containsKey("EngineServiceWrapper.backendEngine")){
            EngineServiceWrapper.instance = new EngineServiceWrapper(context, (MapEngine) options.get("EngineServiceWrapper.backendEngine"));
        }
        return EngineServiceWrapper.instance;
    }

    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        this.backend.initialize();
    }

    @Override
    public void start() {
        this.serviceIntent = new Intent(this.context, EngineService.class);
        this.context.startService(this.serviceIntent);
        // BIND_AUTO_CREATE creates the service if it is not running; the backend starts
        // asynchronously when the system delivers onServiceConnected.
        this.context.bindService(this.serviceIntent, this.connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }

    @Override
    public void stop() {
        // The flag is cleared first, so isActive reports false even while unbinding and stopping.
        this.connected = false;
        this.backend.stop();
        this.context.unbindService(this.connection);
        this.context.stopService(this.serviceIntent);
    }

    @Override
    public boolean isActive() {
        return this.connected && this.backend.isActive();
    }

    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        this.backend.attachEngineStatusCallback(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        this.backend.attachLocationUpdateCallback(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
        this.backend.attachPoiChangeCallback(callback);
    }

    @Override
    public Location getUserLocation() {
        return this.backend.getUserLocation();
    }

    @Nullable
    @Override
    public Poi getUserPoi() {
        return this.backend.getUserPoi();
    }
}
