/*
 * Mutable two-dimensional vector whose arithmetic returns new points and leaves both operands
 * unchanged.
 */
package delaunay;

/**
 * A point, or a vector, in the plane.
 */
public class Point2D {
    public double x;
    public double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2D add(Point2D other) {
        return new Point2D(x + other.x, y + other.y);
    }

    public Point2D subtract(Point2D other) {
        return new Point2D(x - other.x, y - other.y);
    }

    public Point2D multiply(double scalar) {
        return new Point2D(x * scalar, y * scalar);
    }

    public double dot(Point2D other) {
        return x * other.x + y * other.y;
    }

    /**
     * z component of the 3D cross product of the two vectors.
     */
    public double cross(Point2D other) {
        // Example: (1,0) cross (0,1) is 1. The sign is positive when the other vector lies
        // counter-clockwise in a y-up frame.
        return x * other.y - y * other.x;
    }

    public double magnitude() {
        return Math.sqrt(x * x + y * y);
    }
}
