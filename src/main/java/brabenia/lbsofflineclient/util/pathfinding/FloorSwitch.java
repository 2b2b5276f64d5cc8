/*
 * Plain mutable record of one connection between floors. Config.area.floorSwitches lists them.
 * Each end is a GeoPoint whose label names its floor or area, and weight is its cost.
 */
package brabenia.lbsofflineclient.util.pathfinding;

import brabenia.lbsofflineclient.util.GeoPoint;

/**
 * A way between two floors (stairs, lift, escalator), its two ends and its cost in metres.
 */
public class FloorSwitch {
    public GeoPoint location1;
    public GeoPoint location2;
    public double weight;
    public String type;
    public String name;

    public FloorSwitch(GeoPoint location1, GeoPoint location2, double weight, String type, String name) {
        this.location1 = location1;
        this.location2 = location2;
        this.weight = weight;
        this.type = type;
        this.name = name;
    }
}
