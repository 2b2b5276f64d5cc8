package brabenia.lbsofflineclient.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import velledor.lbs.sdk.data.geometry.Geometry;
import velledor.lbs.sdk.data.geometry.MultiPolygon;
import velledor.lbs.sdk.data.geometry.Polygon;
import velledor.lbs.sdk.data.geometry.Vertex;

/**
 * Load & parse floor plan data
 */
public class FloorPlan {

    /**
     * Both maps are keyed by floor name and hold one vertex list per polygon.
     */
    public static Map<String, List<List<GeoPoint>>> walkableAreas = new HashMap<>();// key represents different floor
    public static Map<String, List<List<GeoPoint>>> obstacleAreas = new HashMap<>();

    /**
     * Uses put per floor, so listed floors are replaced. Floors no longer listed keep their
     * earlier entries.
     * @return TRUE if every area file was read; FALSE if loading stopped at an error
     */
    public static boolean load() {
        try {
            // Load walkable areas
            for (String floor: Config.area.floors) {
                List<List<GeoPoint>> areas = new ArrayList<>();
                // A null list leaves the floor with an empty area list rather than no entry.
                List<String> walkableFilenames = Config.area.areaFiles.walkableFiles(floor);
                if (walkableFilenames != null) {
                    for (String walkableFilename : walkableFilenames) {
                        LineFile file;
                        List<GeoPoint> polygon = new ArrayList<>();
                        file = new LineFile(walkableFilename, LineFile.AccessMode.read);
                        for (String pos : file.readLines()) {
                            // Each line must be x and y separated by one space; a bad line throws
                            // and stops the remaining floors.
                            String[] xy = pos.split(" ");
                            polygon.add(new GeoPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
                        }
                        areas.add(polygon);
                    }
                }

                walkableAreas.put(floor, areas);
            }

            // Load non-walkable areas
            for (String floor: Config.area.floors) {
                // Same file format as the walkable areas, read from the obstacle file list.
                List<List<GeoPoint>> areas = new ArrayList<>();
                List<String> obstacleFilenames = Config.area.areaFiles.obstacleFiles(floor);
                if (obstacleFilenames != null) {
                    for (String obstacleFilename : obstacleFilenames) {
                        LineFile file;
                        List<GeoPoint> polygon = new ArrayList<>();
                        file = new LineFile(obstacleFilename, LineFile.AccessMode.read);
                        for (String pos : file.readLines()) {
                            String[] xy = pos.split(" ");
                            polygon.add(new GeoPoint(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
                        }
                        areas.add(polygon);
                    }
                }
                obstacleAreas.put(floor, areas);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Snap the GeoPoint to walkable area. If the point is in the walkable area return the point itself,
     * otherwise return the nearest point to it that's located in the walkable area.
     */
    public static GeoPoint snapToWalkable(GeoPoint position) {
        // The floor must have been loaded by load(), or the lookups below return null.
        String floor = position.getLabel();
        List<List<GeoPoint>> walkableAreas = FloorPlan.walkableAreas.get(floor);
        List<List<GeoPoint>> obstacleAreas = FloorPlan.obstacleAreas.get(floor);

        boolean isInPolygon;
        LinkedList<List<GeoPoint>> pathPolygon = new LinkedList<List<GeoPoint>>();// pathPolygon store the "polygon area" that the point is walking in.

        // check if the point is in one of the non walkable areas, if it is, we don't need to check the walkable areas anymore.
        for (List<GeoPoint> polygon: obstacleAreas) {
            // Obstacles are checked first: a point inside one is snapped to that obstacle's edge
            // only.
            isInPolygon = GeometryUtils.isPointInPolygon(polygon, position);
            if (isInPolygon) {
                pathPolygon.add(polygon);
                break;
            }
        }

        if (pathPolygon.size() == 0) {// if the point is not in the obstacle area. we go to check if the point is in the walkable area
            isInPolygon = false;
            for (List<GeoPoint> polygon: walkableAreas) {
                isInPolygon = GeometryUtils.isPointInPolygon(polygon, position);
                if (isInPolygon) break;
            }
            if (isInPolygon) {// the point is in the walkable area
                return position;
            }
            else {// the point is out of both obstacles area & walkable area
                // A point outside every polygon is snapped toward the nearest walkable edge.
                pathPolygon.addAll(walkableAreas);// set the walkable areas to the path polygons (the nearest point of the point should be in one of the walkable areas).
            }
        }

        // snap
        return nearestPointOnPolygons(position, pathPolygon);


    }

    /**
     * Snap the GeoPoint to the nearest point of the geometry, including the outer polygon.
     */
    public static GeoPoint nearestPointOnGeometry(GeoPoint position, Geometry geometry) {
        // Only exterior rings are collected; holes are not considered.
        List<List<GeoPoint>> polygons = new LinkedList<>();

        switch (geometry.getType()){
            case POLYGON:
                List<GeoPoint> exterPolygon = new LinkedList<>();// the exterior polygon of current (target) point

                for (Vertex vertex: ((Polygon)geometry).getExteriorRing()){
                    exterPolygon.add(new GeoPoint(vertex.x,vertex.y));
                }
                polygons.add(exterPolygon);
                break;

            case MULTI_POLYGON:
                for (Polygon floorPolygon: ((MultiPolygon) geometry).getPolygons()){// every polygon represents a region
                    List<GeoPoint> exteriorRing = new LinkedList<>();
                    for (Vertex vertex: floorPolygon.getExteriorRing()){
                        exteriorRing.add(new GeoPoint(vertex.x,vertex.y));
                    }
                    polygons.add(exteriorRing);
                }
                break;
            // Geometry of any other type is returned unchanged.
            default:
                /* only POLYGON and MULTI_POLYGON is supported */
                return position;
        }

        return nearestPointOnPolygons(position, polygons);
    }

    /**
     * Each polygon is treated as closed, and the last vertex joins the first. The foot of the
     * perpendicular is kept within each edge, so a point beyond a corner snaps past that vertex.
     */
    public static GeoPoint nearestPointOnPolygons(GeoPoint position, List<List<GeoPoint>> polygons) {

        GeoPoint nearestP = new GeoPoint();// nearest point
        // Start (0,0), end (10,0) and position (4,3) give foot (4,0) at distance 3. The result is
        // (4,-9), moved 9 past the foot away from the position.
        final double DISTANCE_MARGIN = 9;// extra distance moved past the foot point
        double minDistance = Double.MAX_VALUE;

        for (List<GeoPoint> polygon : polygons){
            int pSize = polygon.size();
            for (int i = 0; i < pSize; i++) {
                GeoPoint start = polygon.get(i);
                // The modulo wraps the last vertex back to the first.
                GeoPoint end = polygon.get((i + 1) % pSize);

                // Get foot of perpendicular from target point (position) to the current line.
                double vec1_x = position.getX() - start.getX();
                double vec1_y = position.getY() - start.getY();
                double vec2_x = end.getX() - start.getX();
                double vec2_y = end.getY() - start.getY();

                double vec2Length = Math.sqrt(vec2_x * vec2_x + vec2_y * vec2_y);
                double dotProduct = vec1_x * vec2_x + vec1_y * vec2_y;
                // Length of the projection of the point onto the edge, measured from start and
                // kept within the edge.
                double vec2Scale = Math.max(0, Math.min(vec2Length, dotProduct / vec2Length));
                if (!(vec2Scale < 0) && !(vec2Scale > vec2Length)) {// The foot point of perpendicular inside current line
                    double proj_x = start.getX() + vec2Scale * vec2_x / vec2Length;
                    double proj_y = start.getY() + vec2Scale * vec2_y / vec2Length;
                    GeoPoint footPoint = new GeoPoint(proj_x,proj_y);
                    double distance = position.distanceTo(footPoint);
                    if (distance < minDistance){
                        // in order to make nearest point is inside the polygon.
                        double p_x = position.getX() + (footPoint.getX() - position.getX()) / distance * (distance + DISTANCE_MARGIN);
                        double p_y = position.getY() + (footPoint.getY() - position.getY()) / distance * (distance + DISTANCE_MARGIN);
                        nearestP.setX(p_x);
                        nearestP.setY(p_y);
                        minDistance = distance;
                    }
                }
            }
        }
        // The result always carries the input's floor, whichever polygon it came from.
        nearestP.setLabel(position.getLabel());
        return nearestP;
    }

    /**
     * Return whether the given position is within the walkable area for the given floor.
     */
    public static boolean isWalkable(GeoPoint position, String floor) {
        // The floor must have been loaded; an unknown floor gives null lists.
        List<List<GeoPoint>> walkableAreas = FloorPlan.walkableAreas.get(floor);
        List<List<GeoPoint>> obstacleAreas = FloorPlan.obstacleAreas.get(floor);

        boolean isInPolygon = false;
        for (List<GeoPoint> polygon: walkableAreas) {
            isInPolygon = GeometryUtils.isPointInPolygon(polygon, position);
            if (isInPolygon) break;
        }
        if (!isInPolygon) return false;

        // Walkable only if inside some walkable polygon and inside no obstacle.
        for (List<GeoPoint> polygon: obstacleAreas) {
            isInPolygon = GeometryUtils.isPointInPolygon(polygon, position);
            if (isInPolygon) return false;
        }

        return true;
    }

    /**
     * Walkable polygons come first, then obstacles. The floor must have been loaded.
     */
    public static List<List<GeoPoint>> getAreas(String floor) {
        List<List<GeoPoint>> areas= new ArrayList<>();
        areas.addAll(walkableAreas.get(floor));
        areas.addAll(obstacleAreas.get(floor));
        return areas;
    }
}
