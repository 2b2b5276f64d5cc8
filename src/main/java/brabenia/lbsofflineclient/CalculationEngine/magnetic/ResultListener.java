/*
 * Callback receiving, per area label, the floor locations of the top-scoring points.
 */
package brabenia.lbsofflineclient.CalculationEngine.magnetic;

import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.util.GeoPoint;

/**
 * 给本包以外公开的接口。
 *
 */

public interface ResultListener {
    public void onResults(Map<String, List<GeoPoint>> result);

}
