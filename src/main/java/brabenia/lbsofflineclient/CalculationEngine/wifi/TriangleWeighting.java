/*
 * Turns a floor's voted fingerprints and their similarity weights into one confidence number: the
 * weight total divided by the area of their Delaunay triangulation. Points that are close together
 * and strongly matched therefore score higher.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import delaunay.DelaunayTriangulator;
import delaunay.Point2D;
import delaunay.Triangle;
import delaunay.TriangulationException;
import brabenia.lbsofflineclient.util.GeoPoint;

public class TriangleWeighting {

    /**
     * Returns the summed weights divided by the total triangle area; 0 when that area is zero or
     * TriangulationException is thrown.
     */
    public static double estimate(List<GeoPoint> fingerprints, Map<GeoPoint, Double> weights) {
        List<Point2D> points = new ArrayList<>();
        double weightSum = 0;
        for (GeoPoint p : fingerprints) {
            points.add(new Point2D(p.getX(), p.getY()));
           try {
                // A point with no weight makes get return null, and unboxing that null throws
                // NullPointerException, which is logged, so the point adds nothing.
                weightSum += weights.get(p);
            } catch (NullPointerException e) {
                Log.e("TriangleWeighting","Calc: ", e);
           }
        }
        double areaSum = 0;
        DelaunayTriangulator delaunay = new DelaunayTriangulator(points);
        try {
            delaunay.triangulate();
            // Each triangle's area is half the absolute cross product. For example, (0,0), (2,0),
            // (0,2) gives |0 + 4 + 0| * 0.5 = 2, and weights summing to 1.2 then give 0.6.
            for(Triangle t : delaunay.getTriangles())
            {
                // triangle area
                areaSum += Math.abs(  t.vertexA.x*(t.vertexB.y-t.vertexC.y) + t.vertexB.x*(t.vertexC.y-t.vertexA.y) + t.vertexC.x*(t.vertexA.y-t.vertexB.y) )*0.5;
            }
        }
        catch (TriangulationException e)
        {
            return 0.0;
        }
        if(areaSum != 0.0) {
            return weightSum / areaSum;
        }
        return 0.0;
    }
}
