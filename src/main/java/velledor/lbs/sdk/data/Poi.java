/*
 * Holds a point of interest as an optional id, location, geometry and a key-to-value information
 * map, with typed getters that convert stored values and static queries that scan the list from
 * OfflinePoi.loadPois. The queries call each entry's own getters, so subclasses that override them
 * decide how entries match.
 */
package velledor.lbs.sdk.data;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.data.geometry.Geometry;

public class Poi {
	private Map<String, Object> information;
	private Location location;
	private Geometry geometry;

	private String poiId;

	public Poi() {
		init(null, null, new HashMap<String, Object>());
	}

	public Poi(String poiId) {
		init(poiId, null, new HashMap<String, Object>());
	}

	public Poi(String poiId, Location loc) {
		init(poiId, loc, new HashMap<String, Object>());
	}

	public Poi(String poiId, Location loc, Map<String, Object> info) {
		init(poiId, loc, info);
	}

	private void init(String poiId, Location loc, Map<String, Object> info) {
		this.poiId = poiId;
		location = loc;
		information = info;
	}

	public String getInformationAsString(String key) {
		// Calls toString on the stored value, so a stored 42 comes back as "42".
		return information.get(key).toString();
	}

	public Integer getInformationAsInteger(String key) {
		// A non-Integer value is parsed from its text, so a stored "7" gives 7, while text like
		// "7.5" throws NumberFormatException.
		Object obj = information.get(key);
		if (obj instanceof Integer)
			return ((Integer) obj).intValue();
		else
			return Integer.parseInt(obj.toString());
	}

	public Float getInformationAsFloat(String key) {
		Object obj = information.get(key);
		if (obj instanceof Float)
			return ((Float) obj).floatValue();
		else
			return Float.parseFloat(obj.toString());
	}

	public Boolean getInformationAsBoolean(String key) {
		Object obj = information.get(key);
		// Any text other than "true", in any letter case, parses as false.
		if (obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		else
			return Boolean.parseBoolean(obj.toString());
	}

	public void setInformation(String key, Object value) {
		information.put(key, value);
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location loc) {
		location = loc;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geo) {
		geometry = geo;
	}

	public String getId() {
		return poiId;
	}

	@Override
	public boolean equals(Object another) {
		// With an id, two entries are equal when their ids match, even across subclasses; without
		// an id, only the same object is equal.
		if (another instanceof Poi) {
			if (poiId != null)
				return poiId.equals(((Poi) another).poiId);
			else
				return this == another;
		}
		return false;
	}

	public static class Fields {
	}

	public static List<Poi> ListPoi() {
		return OfflinePoi.loadPois();
	}

	public static List<Poi> ListPoiBy(String key, String value) {
		List<Poi> result = new LinkedList<Poi>();
		for (Poi poi : OfflinePoi.loadPois())
			if (poi.getInformationAsString(key) != null && poi.getInformationAsString(key).startsWith(value))
				result.add(poi);
		return result;
	}

	public static List<Poi> ListPoiBy(String key, Integer value) {
		List<Poi> result = new LinkedList<Poi>();
		for (Poi poi : OfflinePoi.loadPois())
			if (value.equals(poi.getInformationAsInteger(key)))
				result.add(poi);
		return result;
	}

	public static List<Poi> ListPoiBy(String key, Float value) {
		List<Poi> result = new LinkedList<Poi>();
		for (Poi poi : OfflinePoi.loadPois())
			if (value.equals(poi.getInformationAsFloat(key)))
				result.add(poi);
		return result;
	}

	public static List<Poi> ListPoiBy(String key, Boolean value) {
		List<Poi> result = new LinkedList<Poi>();
		for (Poi poi : OfflinePoi.loadPois())
			if (value.equals(poi.getInformationAsBoolean(key)))
				result.add(poi);
		return result;
	}
}
