/*
 * Point with an area id and an uncertainty radius, plus a same-area distance test.
 */
package velledor.lbs.sdk.data;

import velledor.lbs.sdk.data.geometry.Vertex;

public class Location extends Vertex{
	public final String areaId;
	public final double radius; // uncertain area radius

	public Location(double x, double y, String areaId, double radius) {
		super(x, y);
		this.areaId = areaId;
		this.radius = radius;
	}

	public Location(double x, double y, String areaId) {
		super(x, y);
		this.areaId = areaId;
		// Defaults to Float.MAX_VALUE when no radius is given.
		this.radius = Float.MAX_VALUE;
	}

	public Location(Vertex location, String areaId) {
		super(location.x, location.y);
		this.areaId = areaId;
		this.radius = Float.MAX_VALUE;
	}

	/**
	 * Different areas or any NaN coordinate give false; otherwise Euclidean distance is compared
	 * inclusively, e.g. (0,0) to (3,4) is 5, so it is near at threshold 5.
	 */
	public boolean isNear(Location another, double threshold) {
		if (!another.areaId.equals(this.areaId))
			return false;

		if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(another.x) || Double.isNaN(another.y))
			return false;

		double dx = another.x - this.x;
		double dy = another.y - this.y;
		return Math.sqrt(dx * dx + dy * dy) <= threshold;
	}
}
