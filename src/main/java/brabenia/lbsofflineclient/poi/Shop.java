/*
 * Point of interest with an icon, display text and a location; gravityRadius stays -1 unless a
 * caller sets it, as InfoReader does from gravity_radius.
 */
package brabenia.lbsofflineclient.poi;

import brabenia.lbsofflineclient.util.GeoPoint;

public class Shop {
    public String icon;
    public String name;
    public String description;
    public GeoPoint location;
    public float gravityRadius = -1;

    public Shop(String icon, String name, String description, GeoPoint location) {
        this.icon = icon;
        this.name = name;
        this.description = description;
        this.location = location;
    }
}
