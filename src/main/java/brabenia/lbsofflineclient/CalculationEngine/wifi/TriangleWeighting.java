package brabenia.lbsofflineclient.CalculationEngine.wifi;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import delaunay.a_2;
import delaunay.d;
import delaunay.e;
import delaunay.g;
import brabenia.lbsofflineclient.util.GeoPoint;

public class TriangleWeighting {

    /**
     * Returns the summed weights divided by the total triangle area; 0 when that area is zero or d
     * is thrown.
     */
    public static double estimate(List<GeoPoint> fingerprints, Map<GeoPoint, Double> weights) {
        boolean[] frozen = new boolean[fingerprints.size()];
        Arrays.fill(frozen, false);
        List<g> points = new ArrayList<>();
        double sum3 = 0;
        for (GeoPoint p : fingerprints) {
            points.add(new g(p.getX(), p.getY()));
           // A point missing from weights throws on unboxing, is logged, and adds nothing to the
           // sum.
           try {
                sum3 += weights.get(p);
            } catch (NullPointerException e) {
                Log.e("AAA","Calc: ", e);
           }
        }
        double outSum = 0;
        a_2 delaunay = new a_2(points);
        try {
            delaunay.a();
            for(e t : delaunay.c())
            {
                // triangle area
                outSum += Math.abs(  t.a.a*(t.b.b-t.c.b) + t.b.a*(t.c.b-t.a.b) + t.c.a*(t.a.b-t.b.b) )*0.5;
            }
        }
        catch (d e)
        {
            return 0.0;
        }
        if(outSum != 0.0) {
            return sum3 / outSum;
        }
        return 0.0;
    }
}
