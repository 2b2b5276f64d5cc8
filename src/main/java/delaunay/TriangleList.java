package delaunay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain list. Every lookup scans all triangles in insertion order.
 */
class TriangleList {
    // The underlying list of triangles
    private List<Triangle> triangles;

    /**
     * Constructor
     */
    public TriangleList() {
        triangles = new ArrayList<>();
    }

    /**
     * Adds a triangle to the list.
     *
     * @param triangle the triangle to be added
     */
    public void addTriangle(Triangle triangle) {
        triangles.add(triangle);
    }

    /**
     * Removes a triangle from the list.
     *
     * @param triangle The triangle to be removed
     */
    public void removeTriangle(Triangle triangle) {
        // Triangle does not override equals, so this removes the first entry that is the same
        // object.
        triangles.remove(triangle);
    }

    /**
     * Gets a list of all the triangles.
     *
     * @return list of all the triangles
     */
    public List<Triangle> getTriangles() {
        // Returns the live list. Callers that change it change the triangulation.
        return triangles;
    }

    /**
     * Finds the triangle that contains the given point.
     *
     * @param P Point to search for
     * @return Triangle containing the point
     */
    public Triangle findContaining(Point2D P) {
        // Returns the first match, or null when the point lies on an edge or outside every
        // triangle.
        for (Triangle triangle : triangles) {
            if (triangle.containsPoint(P)) {
                return triangle;
            }
        }

        return null;
    }

    /**
     * Gets the triangle that shares a given triangle's edge.
     *
     * @param T Triangle to test
     * @param edge Edge shared by the two triangles
     * @return Neighboring triangle or null if there isn't one
     */
    public Triangle findNeighbor(Triangle T, Edge edge) {
        // Returns the first triangle other than T that has both edge endpoints as vertices, or
        // null when the edge is on the boundary.
        for (Triangle neighbor : triangles) {
            if (neighbor.hasEdge(edge)) {
                if (neighbor != T) {
                    return neighbor;
                }
            }
        }

        return null;
    }

    /**
     * Finds the first triangle that has the given edge.
     *
     * @param edge Edge to search for
     * @return Triangle with the edge
     */
    public Triangle findWithEdge(Edge edge) {
        for (Triangle triangle : triangles) {
            if (triangle.hasEdge(edge)) {
                return triangle;
            }
        }

        return null;
    }

    /**
     * Gets the edge that is closest to the given point.
     *
     * @param P Point to search for
     * @return Edge closest to the point
     */
    public Edge findNearestEdge(Point2D P) {
        // Each triangle gives its closest edge, and the overall closest wins. With no triangles,
        // toSort[0] throws ArrayIndexOutOfBoundsException.
        List<EdgeDistance> nearest = new ArrayList<>();
        for (Triangle triangle : triangles) {
            nearest.add(triangle.nearestEdgeTo(P));
        }

        EdgeDistance[] toSort = new EdgeDistance[nearest.size()];
        nearest.toArray(toSort);

        Arrays.sort(toSort);
        return toSort[0].edge;
    }

    /**
     * Removes all the triangles sharing the given vertex.
     *
     * @param V Vertex to search for
     */
    public void removeTrianglesWith(Point2D V) {
        // Triangles are collected first and removed afterwards, so the list is never changed while
        // it is being iterated.
        List<Triangle> removeList = new ArrayList<>();

        // Search for triangle to remove
        for (Triangle triangle : triangles) {
            if (triangle.hasVertex(V)) {
                removeList.add(triangle);
            }
        }

        // Remove from list
        triangles.removeAll(removeList);
    }
}
