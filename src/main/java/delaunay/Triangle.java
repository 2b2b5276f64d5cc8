package delaunay;

import java.util.Arrays;

/**
 * Vertices are compared by reference in hasEdge, hasVertex and oppositeVertex, so two Point2D
 * objects with equal coordinates count as different vertices.
 */
public class Triangle {
    // Vertices
    public Point2D vertexA;
    public Point2D vertexB;
    public Point2D vertexC;

    /**
     * Constructor
     *
     * @param a Vertex a
     * @param b Vertex b
     * @param c Vertex c
     */
    public Triangle(Point2D a, Point2D b, Point2D c) {
        vertexA = a;
        vertexB = b;
        vertexC = c;
    }

    /**
     * Determines if the triangle contains the given point.
     *
     * @param P point
     * @return true if the point is in the triangle
     */
    public boolean containsPoint(Point2D P)
    {
        // The point is inside when its cross products against all three edges share a sign, which
        // works for either winding. A zero, meaning on an edge line, fails the test unless all
        // three are zero.
        double cross1 = P.subtract(vertexA).cross(vertexB.subtract(vertexA));
        if (!haveSameSign(cross1, P.subtract(vertexB).cross(vertexC.subtract(vertexB))))
        {
            return false;
        }
        if (!haveSameSign(cross1, P.subtract(vertexC).cross(vertexA.subtract(vertexC))))
        {
            return false;
        }

        return true;
    }

    /**
     * Determines if the triangle circumscribes the point
     *
     * @param D The point to test
     * @return Whether D is in the triangle's circumcircle
     */
    public boolean isInCircumcircle(Point2D D) {
        double adx =     vertexA.x - D.x;
        double bdx =     vertexB.x - D.x;
        double cdx =     vertexC.x - D.x;

        double ady =     vertexA.y - D.y;
        double bdy =     vertexB.y - D.y;
        double cdy =     vertexC.y - D.y;

        double ad = (vertexA.x - D.x) * (vertexA.x - D.x) + (vertexA.y - D.y) * (vertexA.y - D.y);
        double bd = (vertexB.x - D.x) * (vertexB.x - D.x) + (vertexB.y - D.y) * (vertexB.y - D.y);
        double cd = (vertexC.x - D.x) * (vertexC.x - D.x) + (vertexC.y - D.y) * (vertexC.y - D.y);

        // In-circle determinant of the vertices taken relative to D. Its sign flips with the
        // triangle's winding, hence the orientation check below. A point exactly on the circle
        // gives zero and counts as outside.
        double det = adx * bdy * cd + ady * bd * cdx + ad * bdx * cdy
                - ad * bdy * cdx - ady * bdx * cd - adx * bd * cdy;

        if (isCounterClockwise()) {
            if (det > 0.0) {
                return true;
            }
        }
        else {
            if (det < 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the triangle is oriented counter clockwise.
     *
     * @return Whether the triangle is oriented counter clockwise
     */
    public boolean isCounterClockwise() {
        // This is twice the signed area. Collinear vertices give zero and are treated as
        // clockwise.
        double result = (vertexA.x - vertexC.x) * (vertexB.y - vertexC.y) - (vertexA.y - vertexC.y) * (vertexB.x - vertexC.x);

        if (result > 0.0) {
            return true;
        }
        return false;
    }

    /**
     * Detemines if the triangle has the given edge.
     *
     * @param edge Edge to check
     * @return true if the triangle has the given edge
     */
    public boolean hasEdge(Edge edge) {
        // Matches either edge direction, start to end or end to start.
        return (vertexA == edge.start || vertexB == edge.start || vertexC == edge.start) &&
                (vertexA == edge.end || vertexB == edge.end || vertexC == edge.end);
    }

    /**
     * Gets the vertex that is not part of the given edge.
     *
     * @param edge Edge not adjacent to the vertex to return
     * @return vertex not part of the edge
     */
    public Point2D oppositeVertex(Edge edge) {
        // Return the vertex that is not part of the edge
        if (vertexA != edge.start && vertexA != edge.end) {
            return vertexA;
        }
        else if (vertexB != edge.start && vertexB != edge.end) {
            return vertexB;
        }
        else if (vertexC != edge.start && vertexC != edge.end) {
            return vertexC;
        }
        else {
            // Reached only when every vertex is one of the edge's endpoints.
            return null;
        }
    }

    /**
     * Gets whether this triangle contains the given vertex.
     *
     * @param V The vertex to look for
     * @return true if the vertex matches one of the triangle's vertices
     */
    public boolean hasVertex(Point2D V) {
        return vertexA == V || vertexB == V || vertexC == V;
    }

    /**
     * Gets the closest edge to the given point.
     *
     * @param P Point to check
     * @return Closest edge to the point
     *
     * @see EdgeDistance
     */
    public EdgeDistance nearestEdgeTo(Point2D P) {
        // Array containing the distance to each edge's projected point
        EdgeDistance[] distances = new EdgeDistance[] {
                new EdgeDistance(new Edge(vertexA, vertexB), projectOntoEdge(new Edge(vertexA, vertexB), P).subtract(P).magnitude()),
                new EdgeDistance(new Edge(vertexB, vertexC), projectOntoEdge(new Edge(vertexB, vertexC), P).subtract(P).magnitude()),
                new EdgeDistance(new Edge(vertexC, vertexA), projectOntoEdge(new Edge(vertexC, vertexA), P).subtract(P).magnitude())
        };

        // Find the minimum distance
        Arrays.sort(distances);
        // Arrays.sort is stable for objects, so on a tie the edge listed first (AB, then BC, then
        // CA) is returned.
        EdgeDistance nearest = distances[0];

        // Return minimum distance
        return nearest;
    }

    /**
     * Projects the specified point to an edge.
     *
     * @param edge Edge to project onto
     * @param P Point to project onto the given edge
     */
    private Point2D projectOntoEdge(Edge edge, Point2D P) {
        // Project the point onto the edge
        Point2D edgeVector = edge.end.subtract(edge.start);
        // t is the position along the edge, clamped to [0,1] so the result stays on the segment.
        // For edge (0,0)-(4,0) and P (6,2), t = 24/16 = 1.5, which is clamped to 1 and gives
        // (4,0).
        double t = P.subtract(edge.start).dot(edgeVector) / edgeVector.dot(edgeVector);

        if (t < 0) {
            t = 0;
        }
        else if (t > 1) {
            t = 1;
        }

        // Return the projected point
        return edge.start.add(edgeVector.multiply(t));
    }

    /**
     * Determines if the two values have the same sign.
     *
     * @param v1 First value
     * @param v2 Second value
     * @return true if both values have the same sign
     */
    private boolean haveSameSign(double v1, double v2) {
        // signum returns -1, 0 or 1, so zero matches only zero.
        return Math.signum(v1) == Math.signum(v2);
    }

    /**
     * Gets a string representation of this triangle.
     *
     * @return string representation of the triangle
     */
    @Override
    public String toString() {
        return "Triangle2D[" + vertexA + ", " + vertexB + ", " + vertexC + "]";
    }
}
