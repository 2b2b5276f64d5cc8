package velledor.lbs.sdk.core;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import brabenia.lbsofflineclient.util.Config;

public class MapEngineFactory {
    public static final int MODE_NORMAL = 0;
    /**
     * Bit flag, tested with & so it can combine with other flags.
     */
    public static final int MODE_FOREGROUND_SERVICE = 1 << 0;

    /**
     * Fully qualified class name that overrides the area configuration; an empty string means
     * unset.
     */
    private static String EngineType = "";
    private static MapEngine Instance = null;
    private static Map<String, Object> EngineOptions = new HashMap<String, Object>();

    /**
     * Names the engine to create, as a fully qualified class name; null or empty leaves the choice
     * to the area configuration.
     */
    public static void SetEngineType(String engineType){
        MapEngineFactory.EngineType = engineType;
    }

    /**
     * Sets an option handed to the engine's Create, e.g. "ApiHost" or "Probes".
     */
    public static void SetEngineOption(String name, Object value){
        MapEngineFactory.EngineOptions.put(name, value);
    }

    public static MapEngine Create(Context context, int mode){
        String backendName = "velledor.lbs.sdk.core.JaMapEngine";

        // Use the script specified engine if possible, otherwise
        // read the engine setting from the area configuration
        if(MapEngineFactory.EngineType != null && !MapEngineFactory.EngineType.isEmpty()){
            backendName = MapEngineFactory.EngineType;
        }else if(Config.area.engine != null && !Config.area.engine.isEmpty()){
            // engineName is a simple class name in this package, e.g. "NativeMapEngine" becomes
            // "velledor.lbs.sdk.core.NativeMapEngine".
            backendName = "velledor.lbs.sdk.core." + Config.area.engine;
        }

        try {
            Class backend = Class.forName(backendName);
            // An existing instance of the same class is returned as-is, whatever mode is passed.
            if(MapEngineFactory.Instance == null || MapEngineFactory.Instance.getClass() != backend) {
                // Every backend must expose a public static Create(Context, Map); it is invoked
                // with no target object.
                Method createFunc = backend.getMethod("Create", Context.class, Map.class);
                MapEngine engine = (MapEngine) createFunc.invoke(null, context, MapEngineFactory.EngineOptions);
                if(mode == MODE_NORMAL){
                    MapEngineFactory.Instance = engine;
                }else if((mode & MODE_FOREGROUND_SERVICE) > 0){
                    // The backend reaches the wrapper through the shared options map.
                    MapEngineFactory.EngineOptions.put("EngineServiceWrapper.backendEngine", engine);
                    MapEngineFactory.Instance = EngineServiceWrapper.Create(context, MapEngineFactory.EngineOptions);
                }
            }
        } catch (ClassNotFoundException e) {
            // On any reflection failure the previous instance, possibly null, is returned.
            Log.e("MapEngineFactory", "Engine not found: " + backendName);
        } catch (NoSuchMethodException e) {
            Log.e("MapEngineFactory", "Not a valid engine: " + backendName);
        } catch (IllegalAccessException e) {
            Log.e("MapEngineFactory", "Illegal access to: " + backendName);
        } catch (InvocationTargetException e) {
            Log.e("MapEngineFactory", "Engine invocation failed: " + backendName, e.getTargetException());
        }

        return MapEngineFactory.Instance;
    }

    public static MapEngine Create(Context context){
        return MapEngineFactory.Create(context, MapEngineFactory.MODE_NORMAL);
    }
}
