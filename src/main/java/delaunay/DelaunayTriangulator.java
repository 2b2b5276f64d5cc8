package delaunay;

import java.util.List;

/**
 * Incremental Delaunay triangulation. Each point is inserted into the triangle or edge that holds
 * it, then edges are flipped until no neighbour's circumcircle contains the new point.
 */
public class DelaunayTriangulator {
    private List<Point2D> points; // points to be triangulated
    private TriangleList   triangulation; // resultant triangulation

    /**
     * Constructs and initializes a triangulator.
     *
     * @param inputPoints list of points to be triangulated
     */
    public DelaunayTriangulator(List<Point2D> inputPoints) {
        points = inputPoints;
        triangulation = new TriangleList();
    }

    /**
     * Triangulates the set of points by repeatedly adding points to an
     * initial triangle and re-triangulating.
     *
     * @throws TriangulationException if there are less than three points
     */
    public void triangulate() throws TriangulationException {
        // Starts from an empty list, so calling triangulate again rebuilds from scratch instead of
        // adding to the last result.
        triangulation = new TriangleList();

        // Ensure there's enough points
        if (points == null || points.size() < 3) {
            throw new TriangulationException("Less than three points in point set.");
        }

        // Determine the super triangle
        double maxCoordinate = 0.0;
        for (Point2D p : getPoints()) {
            maxCoordinate = Math.max(Math.max(Math.abs(p.x), Math.abs(p.y)), maxCoordinate);
        }
        // The super triangle must enclose every input point. With largest absolute coordinate 10,
        // M = 160 and the vertices are (0,480), (480,0) and (-480,-480).
        double M = maxCoordinate * 16.0;
        Point2D p1 = new Point2D(0.0, 3.0 * M);
        Point2D p2 = new Point2D(3.0 * M, 0.0);
        Point2D p3 = new Point2D(-3.0 * M, -3.0 * M);
        Triangle superTriangle = new Triangle(p1, p2, p3);

        // Add super triangle to triangulation
        triangulation.addTriangle(superTriangle);

        // Add all the points one at a time to the triangulation
        for (int i = 0; i < points.size(); i++) {
            // containsPoint treats a point lying exactly on an edge as outside, so a null here
            // means the point is on an edge of the current triangulation.
            Triangle containingTriangle = triangulation.findContaining(points.get(i));
            if (containingTriangle == null) {
                // The point must be on an edge...
                Edge containingEdge = triangulation.findNearestEdge(points.get(i));
                Triangle first = triangulation.findWithEdge(containingEdge);
                // findNeighbor skips first itself, so second is the triangle on the other side of
                // the shared edge.
                Triangle second = triangulation.findNeighbor(first, containingEdge);
                Point2D firstNoneEdgeVertex = first.oppositeVertex(containingEdge);
                Point2D secondNoneEdgeVertex = second.oppositeVertex(containingEdge);

                // Remove the two triangles sharing the edge
                triangulation.removeTriangle(first);
                triangulation.removeTriangle(second);

                // Add four new triangles
                Triangle firstNewTriangle = new Triangle(containingEdge.start, firstNoneEdgeVertex, points.get(i));
                Triangle secondNewTriangle = new Triangle(containingEdge.end, firstNoneEdgeVertex, points.get(i));
                Triangle thirdNewTriangle = new Triangle(containingEdge.start, secondNoneEdgeVertex, points.get(i));
                Triangle fourthNewTriangle = new Triangle(containingEdge.end, secondNoneEdgeVertex, points.get(i));
                triangulation.addTriangle(firstNewTriangle);
                triangulation.addTriangle(secondNewTriangle);
                triangulation.addTriangle(thirdNewTriangle);
                triangulation.addTriangle(fourthNewTriangle);

                // Legalize the triangles
                legalizeEdge(firstNewTriangle, new Edge(containingEdge.start, firstNoneEdgeVertex), points.get(i));
                legalizeEdge(secondNewTriangle, new Edge(containingEdge.end, firstNoneEdgeVertex), points.get(i));
                legalizeEdge(thirdNewTriangle, new Edge(containingEdge.start, secondNoneEdgeVertex), points.get(i));
                legalizeEdge(fourthNewTriangle, new Edge(containingEdge.end, secondNoneEdgeVertex), points.get(i));
            } else {
                // We have to add the point to an existing triangle
                Point2D a = containingTriangle.vertexA;
                Point2D b = containingTriangle.vertexB;
                Point2D c = containingTriangle.vertexC;

                // Remove the old triangle
                triangulation.removeTriangle(containingTriangle);

                // Create three new triangles
                Triangle firstNewTriangle = new Triangle(a, b, points.get(i));
                Triangle secondNewTriangle = new Triangle(b, c, points.get(i));
                Triangle thirdNewTriangle = new Triangle(c, a, points.get(i));
                triangulation.addTriangle(firstNewTriangle);
                triangulation.addTriangle(secondNewTriangle);
                triangulation.addTriangle(thirdNewTriangle);

                // Legalize the triangles
                legalizeEdge(firstNewTriangle, new Edge(a, b), points.get(i));
                legalizeEdge(secondNewTriangle, new Edge(b, c), points.get(i));
                legalizeEdge(thirdNewTriangle, new Edge(c, a), points.get(i));
            }
        }

        // Remove original super triangle
        triangulation.removeTrianglesWith(superTriangle.vertexA);
        triangulation.removeTrianglesWith(superTriangle.vertexB);
        triangulation.removeTrianglesWith(superTriangle.vertexC);
    }

    /**
     * Corrects triangulation after adding new point.
     */
    private void legalizeEdge(Triangle triangle, Edge edge, Point2D pointToAdd) {
        // No neighbour means the edge lies on the outer boundary, and there is nothing to flip.
        Triangle neighbour = triangulation.findNeighbor(triangle, edge);
        if (neighbour != null) {
            // The new point lies inside the neighbour's circumcircle, so the shared edge is
            // swapped for one that joins the new point to the far vertex.
            if (neighbour.isInCircumcircle(pointToAdd)) {
                // Remove the two triangles forming the square
                triangulation.removeTriangle(triangle);
                triangulation.removeTriangle(neighbour);

                // Create two new triangles and add to triangle list
                Point2D noneEdgeVertex = neighbour.oppositeVertex(edge);
                Triangle firstTriangle = new Triangle(noneEdgeVertex, edge.start, pointToAdd);
                Triangle secondTriangle = new Triangle(noneEdgeVertex, edge.end, pointToAdd);
                triangulation.addTriangle(firstTriangle);
                triangulation.addTriangle(secondTriangle);

                // Legalize the two new triangles
                legalizeEdge(firstTriangle, new Edge(noneEdgeVertex, edge.start), pointToAdd);
                legalizeEdge(secondTriangle, new Edge(noneEdgeVertex, edge.end), pointToAdd);
            }
        }
    }

    /**
     * Gets the list of points.
     *
     * @return list of points
     */
    public List<Point2D> getPoints() {
        return points;
    }

    /**
     * Gets the list of triangles.
     *
     * @return list of triangles
     */
    public List<Triangle> getTriangles() {
        return triangulation.getTriangles();
    }
}
