/*
 * Checked exception that carries only a message.
 */
package delaunay;

/**
 * Thrown when a point set cannot be triangulated.
 */
public class TriangulationException extends Exception {
    public TriangulationException(String message) {
        super(message);
    }
}
