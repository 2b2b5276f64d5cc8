/*
 * Static helpers for a point-in-polygon test on GeoPoints and for the mean and population variance
 * of a slice of a Double list.
 */
package brabenia.lbsofflineclient.util;

import java.util.List;

public class GeometryUtils {
    /**
     * Ray casting; the polygon is closed from its last vertex back to the first.
     */
    public static boolean isPointInPolygon(List<GeoPoint> polygon, GeoPoint point) {
        boolean inside = false;
        int n = polygon.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            GeoPoint a = polygon.get(i);
            GeoPoint b = polygon.get(j);
            // An edge counts only when it straddles the point's y, with one end above and one not.
            // Horizontal edges never pass this test, so the division below never divides by zero.
            // The crossing is counted when it lies right of the point. An empty polygon gives
            // false.
            if ((a.getY() > point.getY()) != (b.getY() > point.getY())
                    && point.getX() < (b.getX() - a.getX()) * (point.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX())
                inside = !inside;
        }
        return inside;
    }

    /**
     * Mean of values[begin, end).
     */
    public static double average(List<Double> values, int begin, int end) {
        double sum = 0;
        for (int i = begin; i < end; i++)
            sum += values.get(i);
        // An empty range gives 0/0, which is NaN.
        return sum / (end - begin);
    }

    /**
     * Population variance of values[begin, end).
     */
    public static double variance(List<Double> values, int begin, int end) {
        double mean = average(values, begin, end);
        double sum = 0;
        for (int i = begin; i < end; i++)
            sum += (values.get(i) - mean) * (values.get(i) - mean);
        return sum / (end - begin);
    }
}
