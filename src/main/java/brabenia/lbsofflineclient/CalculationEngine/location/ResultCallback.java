/*
 * Receives each location update: per-floor sensor results, scan observations, the location and its
 * area width.
 */
package brabenia.lbsofflineclient.CalculationEngine.location;

import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.util.GeoPoint;

public interface ResultCallback {
    void onGotResult(Map<String, List<GeoPoint>> sensorResults, Map<String, List<GeoPoint>> observations, GeoPoint location, double areaWidth);
}
