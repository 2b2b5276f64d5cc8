/*
 * Immutable coordinate pair; both fields are final and set only in the constructor.
 */
package velledor.lbs.sdk.data.geometry;

/**
 * A point in map coordinates.
 */
public class Vertex {
	public final double x;
	public final double y;

	public Vertex(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
