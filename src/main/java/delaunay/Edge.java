package delaunay;

/**
 * Triangle matches endpoints by reference, so an Edge must hold the same Point2D objects as the
 * triangles it is tested against.
 */
public class Edge {
    // Endpoints
    public Point2D start, end;

    /**
     * Initializes a new Edge
     *
     * @param p1 First endpoint
     * @param p2 Second endpoint
     */
    public Edge(Point2D p1, Point2D p2) {
        start = p1;
        end = p2;
    }
}
