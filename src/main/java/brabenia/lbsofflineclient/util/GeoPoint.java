/*
 * Holds a planar point with a label and type, where NaN coordinates mark a point that is not known
 * yet. The arithmetic methods return new points and keep this point's label and type. equals and
 * hashCode compare coordinates and label only, so the type never affects equality.
 */
package brabenia.lbsofflineclient.util;

/**
 * A point on a floor plan with one label (the floor or area it belongs to). A point built without
 * coordinates is invalid; its label may still be set.
 */
public class GeoPoint {
    private double x;
    private double y;
    private String label;
    /**
     * Kind of point, e.g. the type of a floor switch end; empty when not given.
     */
    private String type;

    public GeoPoint() {
        // NaN coordinates make the point invalid until both setters are used.
        this(Double.NaN, Double.NaN, "", "");
    }

    public GeoPoint(String label) {
        this(Double.NaN, Double.NaN, label, "");
    }

    public GeoPoint(double x, double y) {
        this(x, y, "", "");
    }

    public GeoPoint(double x, double y, String label) {
        this(x, y, label, "");
    }

    public GeoPoint(double x, double y, String label, String type) {
        this.x = x;
        this.y = y;
        this.label = label;
        this.type = type;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isLabelEmpty() {
        return label == null || label.isEmpty();
    }

    /**
     * True while either coordinate is unknown.
     */
    public boolean isInvalid() {
        return Double.isNaN(x) || Double.isNaN(y);
    }

    public double distanceTo(GeoPoint other) {
        // Purely planar: the labels are ignored, so points on different floors still get a
        // distance, and a NaN coordinate gives NaN.
        return Math.hypot(x - other.x, y - other.y);
    }

    /**
     * Coordinates added; the label is this point's.
     */
    public GeoPoint add(GeoPoint other) {
        return new GeoPoint(x + other.x, y + other.y, label, type);
    }

    public GeoPoint multiply(double factor) {
        return new GeoPoint(x * factor, y * factor, label, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeoPoint))
            return false;
        GeoPoint other = (GeoPoint) obj;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches the Double
        // hash codes used in hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
                && (label == null ? other.label == null : label.equals(other.label));
    }

    @Override
    public int hashCode() {
        int hash = Double.valueOf(x).hashCode();
        hash = 31 * hash + Double.valueOf(y).hashCode();
        return 31 * hash + (label == null ? 0 : label.hashCode());
    }
}
