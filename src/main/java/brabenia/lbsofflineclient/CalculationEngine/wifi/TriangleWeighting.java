package brabenia.lbsofflineclient.CalculationEngine.wifi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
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
        boolean[] frozen = new boolean[fingerprints.size()];
        Arrays.fill(frozen, false);
        List<Point2D> points = new ArrayList<>();
        double sum3 = 0;
        for (GeoPoint p : fingerprints) {
            points.add(new Point2D(p.getX(), p.getY()));
           // A point missing from weights throws on unboxing, is logged, and adds nothing to the
           // sum.
           try {
                sum3 += weights.get(p);
            } catch (NullPointerException e) {
                Log.e("AAA","Calc: ", e);
           }
        }
        double outSum = 0;
        DelaunayTriangulator delaunay = new DelaunayTriangulator(points);
        try {
            delaunay.triangulate();
            for(Triangle t : delaunay.getTriangles())
            {
                // triangle area
                outSum += Math.abs(  t.vertexA.x*(t.vertexB.y-t.vertexC.y) + t.vertexB.x*(t.vertexC.y-t.vertexA.y) + t.vertexC.x*(t.vertexA.y-t.vertexB.y) )*0.5;
            }
        }
        catch (TriangulationException e)
        {
            return 0.0;
        }
        if(outSum != 0.0) {
            return sum3 / outSum;
        }
        return 0.0;
    }
}
