/*
 * Groups several polygons under one geometry; the list is kept as given, not copied.
 */
package velledor.lbs.sdk.data.geometry;

import java.util.List;

public class MultiPolygon extends Geometry {
	private List<Polygon> polygons;

	public MultiPolygon(List<Polygon> polygons) {
		this.polygons = polygons;
	}

	@Override
	public Type getType() {
		return Type.MULTI_POLYGON;
	}

	public List<Polygon> getPolygons() {
		return polygons;
	}
}
