package delaunay;

/**
 * Raw Comparable so that Arrays.sort can order by length. compareTo casts its argument, so
 * comparing with any other type throws ClassCastException.
 */
public class EdgeDistance implements Comparable {
    // The edge
    public Edge edge;

    // The distance to the edge
    public double length;

    /**
     * Compares this Distance to another Distance.
     *
     * @param obj the Distance to compare to
     * @return 1, 0 (both are the same), or -1.
     * @see #compareLength
     * @see Comparable
     */
    @Override
    public int compareTo(Object obj) {
        return compareLength((EdgeDistance) obj);
    }

    /**
     * Initializes a new instance of the Distance class
     *
     * @param edge The edge this distance is from
     * @param length The distance from a node to the edge
     */
    public EdgeDistance(Edge edge, double length) {
        this.edge = edge;
        this.length = length;
    }

    /**
     * Compares this Distance to another Distance.
     *
     * @param d The distance to compare to
     * @return 1, 0, or -1.
     */
    public int compareLength(EdgeDistance d) {
        // Ascending by distance. Double.compare also gives a total order when NaN is present.
        return Double.compare(this.length, d.length);
    }
}
