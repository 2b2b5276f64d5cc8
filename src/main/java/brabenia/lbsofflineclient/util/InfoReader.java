/*
 * Reads the site info JSON file and copies its values into the static Config.area settings: site
 * name, floors in file order, a scale and azimuth per floor, optional UI, SVM, WiFi and fusion
 * values, required magnetic values, shops sorted by name, connection points, floor switches and
 * floor-switch check polygons. Required keys are read with getters that throw when the key is
 * absent. Optional keys sit behind has checks, so absent ones keep their earlier values. validate
 * then checks only the site name, the floor list and a scale for each floor, so it reports on
 * whatever load last wrote, including a partial load.
 */
package brabenia.lbsofflineclient.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import brabenia.lbsofflineclient.poi.Shop;
import brabenia.lbsofflineclient.util.pathfinding.FloorSwitch;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; both methods work through the shared Config.area object.
 */
public class InfoReader {
    /**
     * @return TRUE if the whole file was read; FALSE if reading stopped at an error
     */
    public static boolean load() {
        try {
            // Cleared first and never set back to true by this method, even when loading succeeds.
            Config.loaded = false;
            File file = new File(Config.area.infoFilePath());
            // Lines are joined with no separator; outside string literals, JSON newlines are only
            // whitespace, so the parsed result is the same.
            BufferedReader in = new BufferedReader(new FileReader(file));
            StringBuffer json = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null) {
                json.append(line);
            }
            in.close();

            // A missing required key, such as site_name, floors, settings, magnetic, fusion or
            // shops, makes the org.json getter throw, which ends the load through the catch.
            JSONObject info = new JSONObject(json.toString());
            Config.area.siteName = info.getString("site_name");
            // engine is optional, so an absent key keeps whatever value Config held before.
            if (info.has("engine"))
                Config.area.engine = info.getString("engine");

            // get floors in order
            JSONArray floors = info.getJSONArray("floors");
            // Cleared and refilled in array order, so the first floor in the JSON stays first
            // here.
            Config.area.floors.clear();
            for (int i = 0; i < floors.length(); ++i) {
                Config.area.floors.add(floors.getString(i));
            }
            Logger.debug("InfoReader", "Settings.Site.allFloors: "
                    + Config.area.floors.toString());

            // get settings
            JSONObject settings = info.getJSONObject("settings");

            // Both maps are emptied before the per-floor loop; if that loop fails partway, only
            // the earlier floors get entries, which validate then rejects.
            Config.area.scales.clear();
            Config.area.azimuths.clear();

            // ui
            if (info.has("ui")) {
                JSONObject ui = info.getJSONObject("ui");
                // Only a present flag overrides the earlier value; an absent ui block leaves it
                // alone.
                if (ui.has("display_localization_button"))
                    Config.area.ui.displayLocalizationButton = ui.getBoolean("display_localization_button");
            }

            for (String f : Config.area.floors) {
                // Every listed floor must have a settings object with a scale, or getJSONObject or
                // getDouble throws; azimuth falls back to 0.0 when absent.
                JSONObject setting = settings.getJSONObject(f);
                float scale = (float) setting.getDouble("scale");
                double azimuth = 0.0;
                if (setting.has("azimuth"))
                    azimuth = setting.getDouble("azimuth");
                Config.area.scales.put(f, scale);
                Config.area.azimuths.put(f, azimuth);
            }

            // SVM
            if (info.has("svm")) {
                JSONObject svm = info.getJSONObject("svm");
                // Each SVM and WiFi value is overridden only when its key is present.
                if (svm.has("confidence_threshold"))
                    Config.area.svm.confidenceThreshold =
                            svm.getDouble("confidence_threshold");
                if (svm.has("bypass_when_unclassified"))
                    Config.area.svm.bypassWhenUnclassified =
                            svm.getBoolean("bypass_when_unclassified");
            }

            // WiFi
            if (info.has("WiFi")) {
                JSONObject WiFi = info.getJSONObject("WiFi");
                if (WiFi.has("meter_distance_between_WiFi_reference_points"))
                    Config.area.scan.meterDistance =
                            (float) WiFi.getDouble("meter_distance_between_WiFi_reference_points");
                if (WiFi.has("number_of_selected_position_with_top_potential"))
                    Config.area.scan.topPotentialCount =
                            WiFi.getInt("number_of_selected_position_with_top_potential");
                if (WiFi.has("percentage_to_define_a_big_enough_cluster"))
                    Config.area.scan.clusterPercentage =
                            (float) WiFi.getDouble("percentage_to_define_a_big_enough_cluster");
                // Seconds become whole milliseconds: 2.5 gives 2500, and the int cast truncates,
                // so 0.0004 gives 0.
                if (WiFi.has("signal_live_period_sec"))
                    Config.area.scan.signalLiveMs =
                            (int) (WiFi.getDouble("signal_live_period_sec") * 1000);
                if (WiFi.has("cosine_threshold"))
                    Config.area.scan.cosineThreshold =
                            WiFi.getDouble("cosine_threshold");
                if (WiFi.has("healthy_rssi_threshold"))
                    Config.area.scan.healthyRssiThreshold =
                            WiFi.getDouble("healthy_rssi_threshold");
                if (WiFi.has("enable_5g"))
                    Config.area.scan.enable5g =
                            WiFi.getBoolean("enable_5g");
            }

            // magnetic
            JSONObject magneticField = info.getJSONObject("magnetic");
            // Both magnetic values are required and read as ints, unlike the float WiFi distance
            // above.
            Config.area.models.meterDistance = magneticField.getInt("meter_distance_between_Magnetic_reference_points");
            Config.area.models.topPotentialCount = magneticField.getInt("number_of_selected_position_with_top_potential");

            // fusion
            JSONObject fusion = info.getJSONObject("fusion");
            // The fusion cluster percentage is required; the error range and enabled flag are
            // optional.
            Config.area.fusion.clusterPercentage = (float) fusion.getDouble("percentage_to_define_a_big_enough_cluster");
            if (fusion.has("default_error_range_meter"))
                Config.area.fusion.defaultErrorRange = (float) fusion.getDouble("default_error_range_meter");
            if (fusion.has("enabled"))
                Config.area.fusion.enabled = fusion.getBoolean("enabled");

            // shops (公共资源点坐标)
            JSONArray shops = info.getJSONArray("shops");
            // Shops are rebuilt on each load; each entry needs icon, name, description and
            // location, or loading stops.
            Config.area.shops.clear();
            for (int i = 0; i < shops.length(); ++i) {
                // The cast expects an object; any other element type throws ClassCastException,
                // which the catch below also handles.
                JSONObject shopObject = (JSONObject) shops.get(i);
                String icon = shopObject.getString("icon");
                String name = shopObject.getString("name");
                String description = shopObject.getString("description");
                JSONArray locationArray = shopObject.getJSONArray("location");
                // location is [x, y, floor]: x and y are read with getInt, and index 2 must be a
                // string.
                GeoPoint location = new GeoPoint(
                        locationArray.getInt(0),
                        locationArray.getInt(1),
                        locationArray.getString(2)
                );
                Shop shop = new Shop(icon, name, description, location);
                if (shopObject.has("gravity_radius"))
                    shop.gravityRadius = (float) shopObject.getDouble("gravity_radius");
                Config.area.shops.add(shop);
            }
            // Sorts by String.compareTo on names, which is case-sensitive: 'Zoo' sorts before
            // 'apple' because uppercase letters have lower char values.
            Collections.sort(Config.area.shops, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareShops((Shop) o1, (Shop) o2);
                }
                public int compareShops(Shop o1, Shop o2) {
                    return o1.name.compareTo(o2.name);
                }
            });

            // path_finding
            Config.area.connectionPoints.clear();
            // Connection points are cleared above on every load, but floorSwitches is cleared only
            // inside this block, so a file without connection_points keeps the previous switches.
            if (info.has("path_finding") && info.getJSONObject("path_finding").has("connection_points")) {
                JSONObject path_finding = info.getJSONObject("path_finding");
                JSONObject connectionPoints = path_finding.getJSONObject("connection_points");
                // Every key but floor_switch_points (read below) is a floor, and each waypoint is
                // an [x, y] array tagged with that floor.
                Iterator<String> keys = connectionPoints.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("floor_switch_points"))
                        continue;
                    List<GeoPoint> points = new ArrayList<>();
                    JSONArray waypoints = connectionPoints.getJSONArray(key);
                    for (int i = 0; i < waypoints.length(); ++i) {
                        JSONArray point = waypoints.getJSONArray(i);
                        double x = point.getDouble(0);
                        double y = point.getDouble(1);
                        GeoPoint pos = new GeoPoint(x, y);
                        pos.setLabel(key);
                        points.add(pos);
                    }
                    // Because the map was cleared above, only floors named in this file remain.
                    Config.area.connectionPoints.put(key, points);
                }

                // floor_switch_points
                Config.area.floorSwitches.clear();
                if (connectionPoints.has("floor_switch_points")) {
                    JSONArray switchArray = connectionPoints.getJSONArray("floor_switch_points");
                    for (int i = 0; i < switchArray.length(); ++i) {
                        JSONObject switchObject = switchArray.getJSONObject(i);
                        String type = switchObject.getString("type");
                        // Names come from array position, so the third entry is Switch_2 whatever
                        // its type.
                        String name = "Switch_" + String.valueOf(i);
                        JSONArray loc1 = switchObject.getJSONArray("location1");
                        // Each location is [x, y, floor]; the switch type is also passed to both
                        // GeoPoints.
                        GeoPoint location1 = new GeoPoint(loc1.getDouble(0), loc1.getDouble(1), loc1.getString(2), type);
                        JSONArray loc2 = switchObject.getJSONArray("location2");
                        GeoPoint location2 = new GeoPoint(loc2.getDouble(0), loc2.getDouble(1), loc2.getString(2), type);
                        // switch_weight_in_meters is required for every switch.
                        double switchWeight = switchObject.getDouble("switch_weight_in_meters");
                        Config.area.floorSwitches.add(new FloorSwitch(location1, location2, switchWeight, type, name));
                    }
                }
            }

            // floor switch check
            Config.area.floorSwitchCheck.clear();
            // With floor_switch_check present, every configured floor first gets an empty list, so
            // floors without rules map to an empty list; without it the map stays empty.
            if (info.has("floor_switch_check")) {
                JSONArray floorSwitchCheck = info.getJSONArray("floor_switch_check");
                for (String floor : Config.area.floors)
                    Config.area.floorSwitchCheck.put(floor, new ArrayList<>());
                // Each array element maps floor keys to one polygon each, so two elements naming
                // the same floor give that floor two polygons; keys not in floors get a list
                // created on first use.
                for (int i = 0; i < floorSwitchCheck.length(); ++i) {
                    JSONObject floorSwitchRule = floorSwitchCheck.getJSONObject(i);
                    Iterator<String> keys = floorSwitchRule.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        List<List<GeoPoint>> polygonList;
                        if (!Config.area.floorSwitchCheck.containsKey(key)) {
                            polygonList = new ArrayList<>();
                            Config.area.floorSwitchCheck.put(key, polygonList);
                        }
                        else
                            polygonList = Config.area.floorSwitchCheck.get(key);

                        JSONArray polygonArray = floorSwitchRule.getJSONArray(key);
                        List<GeoPoint> polygon = new ArrayList<>();
                        for (int j = 0; j < polygonArray.length(); ++j) {
                            JSONArray vec = polygonArray.getJSONArray(j);
                            double x = vec.getDouble(0);
                            double y = vec.getDouble(1);
                            // Each vertex is tagged with the floor key it was listed under.
                            polygon.add(new GeoPoint(x, y, key));
                        }
                        polygonList.add(polygon);
                    }
                }
            }
            // Reached only when every required key parsed and every step completed.
            return true;
        }
        catch (Exception e) {
            // Any error ends loading here. Fields already written keep their new values, and later
            // fields keep their old ones; the caller is told by the result.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Validate site info
     * @return TRUE if info is all valid; FALSE otherwise
     */
    public static boolean validate() {
        /* check site name */
        if (Config.area.siteName == null || Config.area.siteName.equals("")) {
            Logger.debug("InfoReader", "no site_name or site_name is empty");
            return false;
        }
        /* check floors */
        if (Config.area.floors.isEmpty()) {
            Logger.debug("InfoReader", "no floors, pls input in info.json");
            return false;
        }
        /* check scales */
        if (Config.area.scales.isEmpty()) {
            Logger.debug("InfoReader", "no scales, pls input in info.json");
            return false;
        }
        // Each listed floor needs a scale, while scales for unlisted floors are ignored; this
        // rejects a load that stopped partway through the per-floor settings loop.
        for (String f : Config.area.floors) {
            if (!Config.area.scales.containsKey(f)) {
                Logger.debug("InfoReader",
                        "You include floor " + f + ", but no scale for this floor in info.json");
                return false;
            }
        }
        // True means only these three checks passed; other settings are not inspected.
        return true;
    }

}
