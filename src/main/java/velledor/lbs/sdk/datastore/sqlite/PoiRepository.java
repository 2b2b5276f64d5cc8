/*
 * Loads every POI row from a per-site SQLite file into an in-memory id map during initiate, then
 * answers lookups from that map, so initiate must run before getById or getAll. Each row's JSON
 * location becomes the POI's point, a row whose location fails to parse is flagged as a corridor
 * at (0,0), and its GeoJSON polygon becomes a multipolygon.
 */
package velledor.lbs.sdk.datastore.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.util.Config;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.data.geometry.MultiPolygon;
import velledor.lbs.sdk.data.geometry.Polygon;
import velledor.lbs.sdk.data.geometry.Vertex;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;

public class PoiRepository implements ReadOnlyRepository<Poi> {
	private String dbPath;
	private Map<String, Poi> poisById;

	@Override
	public void initiate() {
		String siteName = Client.GetSiteName();
		// The path depends on the site name from Client, so each site reads its own file.
		dbPath = Config.storage.dataPath + "/" + siteName + "/beacon/texaco.db";
		poisById = new HashMap<String, Poi>();

		SQLiteDatabase database = null;
		Cursor cursor = null;
		try {
			// load poi database
			database = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
			cursor = database.rawQuery("select POIs.*, Type.name as poi_type from POIs" + " inner join Type on POIs.type == Type.id", null);
			boolean isCorridor = false;
			// Opens its own connection to dbPath, so dbPath must be set first; if that fails the
			// map is empty and every area_id is null.
			Map<Integer, String> levelCodes = loadAreaLevelCodes();

			if (cursor != null) {
				while (cursor.moveToNext()) {

					Map<String, Object> information = new HashMap<String, Object>();
					// The row _id becomes a string key, so row 12 is stored under "12".
					String poiId = Integer.toString(cursor.getInt(cursor.getColumnIndex("_id")));
					information.put("name", cursor.getString(cursor.getColumnIndex("name")));
					String areaId = levelCodes.get(cursor.getInt(cursor.getColumnIndex("areaId")));
					information.put("area_id", areaId);

					double x = 0, y = 0;
					MultiPolygon geo = null;

					// parse location
					String locationString = cursor.getString(cursor.getColumnIndex("location"));
					Location loc = null;

					String verticesString = cursor.getString(cursor.getColumnIndex("vertices"));

					try {
						JsonReader reader = new JsonReader(new StringReader(locationString));
						loc = parseLocation(reader, areaId);
						x = loc.x;
						y = loc.y;
						isCorridor = false;
					} catch (Exception e) { // corridor
						// Any parse failure, including a null location string, marks the row as a
						// corridor and places it at the origin.
						isCorridor = true;
						x = y = 0.0;
					}

					try {
						JsonReader reader = new JsonReader(new StringReader(verticesString));
						Polygon rawPolygon = Polygon.LoadGeoJson(reader);
						List<Polygon> polygons = new LinkedList<Polygon>();
						// Each ring becomes its own hole-free polygon, so an exterior ring plus
						// two interior rings yields a three-polygon multipolygon.
						polygons.add(new Polygon(rawPolygon.getExteriorRing(), Collections.<List<Vertex>> emptyList()));
						for (List<Vertex> interiorRing : rawPolygon.getInteriorRings())
							polygons.add(new Polygon(interiorRing, Collections.<List<Vertex>> emptyList()));
						geo = new MultiPolygon(polygons);
					} catch (Exception e) {
						geo = null;
					}

					information.put("is_dangerous_area", cursor.getString(cursor.getColumnIndex("poi_type")).equals("dangerousArea"));
					information.put("is_corridor", isCorridor);

					// Only x and y of the parsed location are kept; the stored Location takes the
					// default radius.
					Poi newPoi = new Poi(poiId, new Location(x, y, areaId), information);
					newPoi.setGeometry(geo);
					poisById.put(poiId, newPoi);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
			return;
		}
		try {
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Poi getById(String id) {
		return poisById.get(id);
	}

	@Override
	public List<Poi> getAll() {
		List<Poi> pois = new LinkedList<Poi>();
		// Builds a new list on each call, ordered by HashMap iteration, not by row id.
		for (String poiId : poisById.keySet())
			pois.add(getById(poiId));
		return pois;
	}

	private Map<Integer, String> loadAreaLevelCodes() {
		Map<Integer, String> result = new HashMap<Integer, String>();
		try {
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
			Cursor cursor = database.rawQuery("select * from Areas", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int areaId = cursor.getInt(cursor.getColumnIndex("_id"));
					String levelCode = cursor.getString(cursor.getColumnIndex("level_code"));
					cursor.getString(cursor.getColumnIndex("name"));

					result.put(areaId, levelCode);
				}
				cursor.close();
			}
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private Location parseLocation(JsonReader reader, String areaId) throws IOException {
		double x, y;
		// Expects a two-number JSON array such as [12.5, 3.0], read as x then y; any other shape
		// throws, which initiate treats as a corridor.
		reader.beginArray();
		x = reader.nextDouble();
		y = reader.nextDouble();
		reader.endArray();
		return new Location(x, y, areaId);
	}
}
