package velledor.lbs.sdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velledor.lbs.sdk.core.MapEngine;
import velledor.lbs.sdk.core.MapEngineFactory;
import velledor.lbs.sdk.data.Location;

/**
 * Cordova plugin that connects the JS layer to the map engine. It also listens for location
 * updates itself and forwards them to the JS listener.
 */
public class VelledorCordovaSDK extends CordovaPlugin implements MapEngine.LocationUpdateCallback {
    /**
     * Static, so an engine created through one plugin instance is reused by later "start" calls.
     * It stays null until a start() whose initialize succeeds.
     */
    private static MapEngine engine = null;

    private CallbackContext locationUpdateCallback = null;
    private CallbackContext initializationCallback = null;

    private CordovaWebView webView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext){
        // Returning false tells Cordova the action is not handled. Returning true means the
        // callback has been or will be answered.
        if(action.equals("initialize")){
            this.initalize(callbackContext);
        }else if(action.equals("start")){
            this.start(callbackContext);
        }else if(action.equals("stop")){
            this.stop(callbackContext);
        }else if(action.equals("addLocationUpdateListener")){
            this.addLocationUpdateListener(callbackContext);
        }else{
            return false;
        }
        return true;
    }

    /**
     * The callback is stored because onRequestPermissionResult gets no callback of its own. SDK
     * setup runs now only if every requested permission is already granted; otherwise it waits for
     * the permission result.
     */
    private void initalize(CallbackContext callbackContext){
        this.initializationCallback = callbackContext;

        // Collect the permissions requested by the app
        String[] permissions = null;
        try {
            // If the package lookup fails, permissions stays null, nothing is requested and the
            // SDK initializes straight away.
            PackageInfo info = this.webView.getContext().getPackageManager().getPackageInfo(this.webView.getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Prompt for runtime permission
        List<String> missingPermissions = new ArrayList<>();
        if(permissions != null){
            // Check if any requested permission is not granted
            for(String p: permissions){
                if(!cordova.hasPermission(p)){
                    missingPermissions.add(p);
                }
            }
            // Prompt for permission if any one is missing
            if(!missingPermissions.isEmpty()){
                // Request code 0; the result handler does not check it.
                cordova.requestPermissions(this, 0, missingPermissions.toArray(new String[0]));
            }
        }

        // Initialize SDK immediately if no permission is missing
        if(missingPermissions.isEmpty()){
            this.initializeSDK();
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int [] grantResults) throws JSONException {
        // Initialize SDK directly if no permission is denied
        for(int grantResult : grantResults){
            // NOTE: Initialization is aborted as soon as one permission is denied
            if(grantResult == PackageManager.PERMISSION_DENIED){
                // The first denial ends initialization and later results are not examined. An
                // empty grantResults array falls through to initializeSDK.
                this.initializationCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission Denied"));
                return;
            }
        }

        this.initializeSDK();
    }

    /**
     * Answers the stored initialization callback: error on a query or download failure, success
     * when data is current or the update completes. A Configure error ends it there.
     */
    private void initializeSDK(){
        final CallbackContext callbackContext = this.initializationCallback;

        try {
            Client.Configure(this.preferences.getString("VelledorDataServerUrl", "https://lbs-data.example"), "UST_June", this.webView.getContext());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return;
        }

        Client.CheckDataUpdate(new Client.DataUpdateQueryCallback() {
            @Override
            public void onQueryFailed(Exception e) {
                callbackContext.error(e.getMessage());
            }

            @Override
            public void onLatestVersion() {
                callbackContext.success("");
            }

            @Override
            public void onUpdateAvailable(String newVersion) {
                // Progress is ignored; only completion or failure answers the JS call.
                Client.UpdateData(new Client.DataUpdateCallback() {
                    @Override
                    public void onProgressUpdated(int progress) {

                    }

                    @Override
                    public void onFailed(Exception e) {
                        callbackContext.error(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        callbackContext.success("");
                    }
                }, VelledorCordovaSDK.this.webView.getContext());
            }
        }, this.webView.getContext());
    }

    private void start(CallbackContext callbackContext){
        // The engine is created and initialized on the first start that succeeds; later starts reuse it.
        if(engine == null){
            engine = MapEngineFactory.Create(this.webView.getContext());
            try {
                engine.initialize();
            } catch (StreamCorruptedException e) {
                callbackContext.error(e.getMessage());
                engine = null;
                return;
            }
        }

        engine.attachLocationUpdateCallback(this);
        engine.start();
        callbackContext.success("");
    }

    private void stop(CallbackContext callbackContext){
        // Before any start there is no engine, and nothing to stop.
        if(engine != null){
            engine.stop();
        }
        callbackContext.success("");
    }

    private void addLocationUpdateListener(CallbackContext callbackContext){
        // Only the latest listener is kept; a new call replaces the previous one.
        this.locationUpdateCallback = callbackContext;
    }

    @Override
    public void onLocationUpdated(Location newLocation) {
        PluginResult result;

        // A null location means the fix was lost. It is sent as OK with no payload.
        if(newLocation != null){
            JSONObject data = new JSONObject();
            try {
                data.put("x", newLocation.x);
                data.put("y", newLocation.y);
                // "floor" carries the area id.
                data.put("floor", newLocation.areaId);
            } catch (JSONException e) {
            }
            result = new PluginResult(PluginResult.Status.OK, data);
        } else {
            result = new PluginResult(PluginResult.Status.OK);
        }

        // Keeps the JS callback open so it can receive further updates.
        result.setKeepCallback(true);
        // Updates that arrive before addLocationUpdateListener has been called are dropped.
        if(this.locationUpdateCallback != null){
            this.locationUpdateCallback.sendPluginResult(result);
        }
    }
}
