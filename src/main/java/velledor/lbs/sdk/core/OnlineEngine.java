/*
 * Turns each WiFi scan delivered by a WifiApScanner into a POST to the positioning server and
 * hands the server's answer to the location callbacks. The constructor reads the configuration and
 * sets up the scanner, a Volley request queue and the location service. initialize must run before
 * start so that this engine is subscribed to the scanner. start and stop drive the scanner and
 * notify the status callbacks. onNewData builds a JSON body from the scan plus the last GPS fix
 * and sends it asynchronously; a complete reply becomes a Location that every attached
 * LocationUpdateCallback receives.
 */
package velledor.lbs.sdk.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.WifiApData;
import tnl.sensorprocessing.WifiApDataArray;
import tnl.sensorprocessing.WifiApScanner;

import velledor.lbs.sdk.data.Poi;

/**
 * Engine that sends WiFi scans and the last GPS fix to a positioning server and
 * forwards the returned location to the attached callbacks.
 */
class OnlineEngine implements DataSubscriber, MapEngine {

    /**
     * Shared engine returned by Create; once set it is never replaced, so configuration passed to
     * later Create calls has no effect.
     */
    private static OnlineEngine instance = null;
    private static String TAG = "OnlineEngine";
    /**
     * Base of the request URL; the "ApiHost" configuration entry replaces it, and
     * "/api/v1/position" is appended for every scan.
     */
    private String apiHost = "http://203.0.113.1";//fallback ip
    /**
     * Five-character prefix of a random UUID, fixed for the life of the instance and sent with
     * every request as user_uuid.
     */
    private String userUuid;
    private WifiApScanner wifiApScanner;
    private RequestQueue requestQueue;
    /**
     * Stays null unless the configuration supplies "RequestLogger", and every use checks for null
     * first.
     */
    private RequestLogger requestLogger = null;
    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiChangeCallbacks = new LinkedList<>();
    private LocationManager locationManager;

    private OnlineEngine(Context context, Map<String, Object> configuration) {
        wifiApScanner = new WifiApScanner(context);
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());

        if (configuration.containsKey("ApiHost")) {
            // The cast throws ClassCastException if the entry is not a String; the RequestLogger
            // entry below is cast the same way.
            apiHost = (String) configuration.get("ApiHost");
        }
        if (configuration.containsKey("RequestLogger")) {
            requestLogger = (RequestLogger) configuration.get("RequestLogger");
        }

        userUuid = UUID.randomUUID().toString().substring(0, 5);

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
    }

    /**
     * Creates an MapEngine interface to query user location and attach callbacks.
     * Only one instance is created; later calls return the same engine.
     *
     * @param context       the application context which is instantiating the engine
     * @param configuration configuration to the engine, may contain "ApiHost" and "RequestLogger"
     * @return the shared engine
     */
    public static MapEngine Create(Context context, Map<String, Object> configuration) {
        // Only the first call constructs the engine, so its context and configuration are used for
        // the engine's whole life.
        if (OnlineEngine.instance == null)
            OnlineEngine.instance = new OnlineEngine(context, configuration);
        return OnlineEngine.instance;
    }

    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        // Subscribing here is what routes scans to onNewData; if initialize is skipped, the
        // scanner runs but nothing is posted.
        wifiApScanner.addSubscriber(this);
    }

    @Override
    public void start() {
        wifiApScanner.start();
        // Status callbacks fire right after the scanner is asked to start, before any scan has
        // necessarily arrived.
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStarted();
        }
    }

    @Override
    public void stop() {
        wifiApScanner.stop();
        for (EngineStatusCallback callback : engineStatusCallbacks) {
            callback.onEngineStopped();
        }
    }

    /**
     * @return isActive if engine is running
     */
    @Override
    public boolean isActive() {
        // Reflects only the scanner state, not whether any server request has succeeded.
        return wifiApScanner.isRunning();
    }

    /**
     * Attach engine status callbacks. This can be attached at any phase of the engine.
     * The callbacks are cached internally in the engine.
     */
    @Override
    public void attachEngineStatusCallback(EngineStatusCallback callback) {
        engineStatusCallbacks.add(callback);
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback callback) {
        locationUpdateCallbacks.add(callback);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback callback) {
        poiChangeCallbacks.add(callback);
    }

    /**
     * Returns user location. Returns null if user location is unknown.
     *
     * @return user location
     */
    @Override
    public velledor.lbs.sdk.data.Location getUserLocation() {
        return null;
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

    @SuppressLint("MissingPermission")
    @Override
    public void onNewData(long timestamp, long sequence, Object data) {
        // data must be a WifiApDataArray; any other type throws ClassCastException.
        WifiApDataArray wifiApDataArray = (WifiApDataArray) data;

        JSONObject jsonObject = new JSONObject();
        Map<String, Object> wifiMap = new HashMap<>();
        Map<String, Object> gpsResult = new HashMap<>();
        for (WifiApData item : wifiApDataArray.data) {
            // Readings are keyed by MAC address, so a MAC that appears twice in one scan keeps
            // only its last signal strength.
            wifiMap.put(item.macAddress, item.signalStrengthDbm);
        }

        // Only the GPS provider's cached fix is read and no new fix is requested, so the
        // coordinates sent can be older than the scan.
        Location location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Without a GPS fix, gps_result is posted empty.
        if (location != null) {
            gpsResult.put("longitude", location.getLongitude());
            gpsResult.put("latitude", location.getLatitude());
            gpsResult.put("accuracy", (double) location.getAccuracy());
        }


        try {
            // Resulting body:
            // {"wifi_readings":{<mac>:<dBm>,...},"user_uuid":<id>,"gps_result":{"longitude":..,"latitude":..,"accuracy":..}},
            // with gps_result empty when there is no fix.
            jsonObject.put("wifi_readings", new JSONObject(wifiMap));
            jsonObject.put("user_uuid", userUuid);
            jsonObject.put("gps_result", new JSONObject(gpsResult));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String url = apiHost + "/api/v1/position";

        // Each scan produces its own independent request; the listeners below run later, once for
        // that request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (requestLogger != null) {
                            requestLogger.response(response.toString());
                        }

                        double x, y;
                        String areaId;
                        try {
                            // All three fields are required; if any is missing or has the wrong
                            // type, the reply is logged and no callback is called.
                            x = response.getDouble("x");
                            y = response.getDouble("y");
                            areaId = response.getString("area_id");
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: Incomplete Json: " + response.toString(), e);
                            e.printStackTrace();
                            return;
                        }
                        // x, y and area_id are passed through unchanged into the SDK's Location.
                        velledor.lbs.sdk.data.Location location = new velledor.lbs.sdk.data.Location(x, y, areaId);

                        for (LocationUpdateCallback callback : locationUpdateCallbacks) {
                            callback.onLocationUpdated(location);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (requestLogger != null) {
                            // The logger receives only the error's message text, which can be
                            // null.
                            requestLogger.error(error.getMessage());
                        }
                        Log.e(TAG, "onErrorResponse: ", error);
                    }
                });

        // The body is logged before the request is queued, so a logger always sees a request
        // before its matching response or error.
        if (requestLogger != null) {
            requestLogger.request(jsonObject.toString());
        }
        requestQueue.add(request);
    }

    /**
     * Supplied through the "RequestLogger" configuration entry; for each scan it receives the
     * outgoing JSON, then either the raw reply JSON or the error message.
     */
    public interface RequestLogger {
        void request(String json);

        void response(String json);

        void error(String error);
    }
}
