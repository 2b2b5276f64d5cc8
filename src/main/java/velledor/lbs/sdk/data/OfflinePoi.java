/*
 * Wraps each shop from Config.area as a Poi whose string lookups read the shop's fields and whose
 * number and boolean lookups return null; loadPois builds the wrapper list once and hands back
 * that same list afterwards.
 */
package velledor.lbs.sdk.data;

import java.util.List;
import java.util.Vector;

import brabenia.lbsofflineclient.poi.Shop;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.GeoPoint;

class OfflinePoi extends Poi {
	private Shop source;
	private static List<Poi> cachedPois;

	public OfflinePoi(Shop shop) {
		source = shop;
	}

	@Override
	public String getInformationAsString(String key) {
		switch (key) {
		case "name":
			return source.name;
		case "area_id":
			return source.location.getLabel();
		case "description":
			return source.description;
		case "icon":
			return source.icon;
		default:
			return null;
		}
	}

	@Override
	public Integer getInformationAsInteger(String key) {
		return null;
	}

	@Override
	public Float getInformationAsFloat(String key) {
		return null;
	}

	@Override
	public Boolean getInformationAsBoolean(String key) {
		return null;
	}

	@Override
	public Location getLocation() {
		GeoPoint loc = source.location;
		// The area id comes from the point's label, and the radius is a fixed 10.0.
		return new Location(loc.getX(), loc.getY(), loc.getLabel(), 10.0);
	}

	@Override
	public String toString() {
		return source.name;
	}

	public static List<Poi> loadPois() {
		// Once the cache exists, later changes to Config.area.shops are not picked up.
		if (cachedPois == null) {
			cachedPois = new Vector<Poi>(Config.area.shops.size());
			for (Shop shop : Config.area.shops)
				cachedPois.add(new OfflinePoi(shop));
		}
		return cachedPois;
	}
}
