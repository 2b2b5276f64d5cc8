/*
 * Holds a polygon as an exterior ring plus hole rings, and builds one from a streamed GeoJSON
 * object. LoadGeoJson accepts members in any order, skips unknown ones, and checks the type only
 * after the whole object is consumed.
 */
package velledor.lbs.sdk.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An exterior ring with its holes. Rings are lists of vertices; the closing vertex of GeoJSON is
 * kept as it is read.
 */
public class Polygon extends Geometry {
	private List<Vertex> exterior;
	private List<List<Vertex>> interiors;

	public Polygon(List<Vertex> exterior, List<List<Vertex>> interiors) {
		this.exterior = exterior;
		this.interiors = interiors;
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}

	public List<Vertex> getExteriorRing() {
		return exterior;
	}

	public List<List<Vertex>> getInteriorRings() {
		return interiors;
	}

	/**
	 * Reads a GeoJSON Polygon object: {"type": "Polygon", "coordinates": [[[x, y], ...], ...]}, the
	 * first ring being the exterior. Throws IOException for any other type or a polygon without
	 * rings.
	 */
	public static Polygon LoadGeoJson(JsonReader reader) throws IOException {
		String type = null;
		// Rings are collected before the type is known, because GeoJSON does not fix the order of
		// members.
		List<List<Vertex>> rings = new ArrayList<List<Vertex>>();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("type")) {
				type = reader.nextString();
			} else if (name.equals("coordinates")) {
				reader.beginArray();
				while (reader.hasNext()) {
					List<Vertex> ring = new ArrayList<Vertex>();
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginArray();
						// Coordinates are taken as x then y, as stored; no projection or swapping
						// is applied.
						double x = reader.nextDouble();
						double y = reader.nextDouble();
						// A third coordinate (altitude) is skipped.
						while (reader.hasNext())
							reader.skipValue();
						reader.endArray();
						ring.add(new Vertex(x, y));
					}
					reader.endArray();
					rings.add(ring);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// The reader is already past the object when this throws, so the caller's stream stays
		// aligned.
		if (!"Polygon".equals(type) || rings.isEmpty())
			throw new IOException("Not a GeoJSON Polygon");
		// subList is a view of the local list, so the holes share its storage. An object with one
		// ring gets an empty hole list.
		return new Polygon(rings.get(0), rings.subList(1, rings.size()));
	}
}
