/*
 * Checks the Delaunay triangulator on a small point set and on too few points, and checks the WiFi
 * triangle weighting, which divides the fingerprints' weights by the area they triangulate.
 */
package delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import brabenia.lbsofflineclient.CalculationEngine.wifi.TriangleWeighting;
import brabenia.lbsofflineclient.util.GeoPoint;

public class DelaunayTriangulatorTest {

    /**
     * Half the absolute cross product of two edge vectors. For (0,0), (2,0), (1,1) the vectors are
     * (2,0) and (1,1), giving |2·1 − 0·1| / 2 = 1.
     */
    private static double area(Triangle t) {
        return Math.abs(t.vertexB.subtract(t.vertexA).cross(t.vertexC.subtract(t.vertexA))) / 2;
    }

    @Test
    public void squareWithCentreGivesFourTrianglesAroundTheCentre() throws TriangulationException {
        Point2D centre = new Point2D(1, 1);
        List<Point2D> points = new ArrayList<>(Arrays.asList(
                new Point2D(0, 0), new Point2D(2, 0), new Point2D(2, 2), new Point2D(0, 2), centre));
        DelaunayTriangulator triangulator = new DelaunayTriangulator(points);
        triangulator.triangulate();

        List<Triangle> triangles = triangulator.getTriangles();
        // Every edge from the centre to a corner is shared, which gives four triangles of area 1
        // that together cover the 2 × 2 square exactly.
        assertEquals(4, triangles.size());
        double total = 0;
        for (Triangle t : triangles) {
            assertTrue(t.hasVertex(centre));
            assertEquals(1.0, area(t), 1e-9);
            total += area(t);
        }
        assertEquals(4.0, total, 1e-9);
    }

    @Test(expected = TriangulationException.class)
    public void fewerThanThreePointsCannotBeTriangulated() throws TriangulationException {
        // Two points can't form a triangle, so triangulate is expected to throw.
        new DelaunayTriangulator(new ArrayList<>(Arrays.asList(new Point2D(0, 0), new Point2D(1, 1)))).triangulate();
    }

    @Test
    public void triangleWeightingDividesTheWeightsByTheTriangulatedArea() {
        // Weights are stored under new points, as Localizer does: equal by x, y and floor.
        List<GeoPoint> fingerprints = Arrays.asList(new GeoPoint(0, 0, "5F"), new GeoPoint(4, 0, "5F"),
                new GeoPoint(4, 2, "5F"), new GeoPoint(0, 2, "5F"));
        Map<GeoPoint, Double> weights = new HashMap<>();
        for (GeoPoint p : fingerprints)
            weights.put(new GeoPoint(p.getX(), p.getY(), "5F"), 0.9);
        // The four 0.9 weights sum to 3.6, and the 4 × 2 rectangle they triangulate covers area 8,
        // so the estimate is 0.45.
        assertEquals(3.6 / 8.0, TriangleWeighting.estimate(fingerprints, weights), 1e-9);

        // Two fingerprints cannot be triangulated.
        assertEquals(0.0, TriangleWeighting.estimate(fingerprints.subList(0, 2), weights), 0.0);
    }
}
