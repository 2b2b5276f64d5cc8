/*
 * Base of the shape types; getType lets callers branch without instanceof.
 */
package velledor.lbs.sdk.data.geometry;

/**
 * A shape in map coordinates.
 */
public abstract class Geometry {
	public enum Type {
		POLYGON, MULTI_POLYGON
	}

	public abstract Type getType();
}
