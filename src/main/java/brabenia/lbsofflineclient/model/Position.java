/*
 * Planar position with accuracy and a floor point; the field initializers set NaN and null, but
 * the only constructor overwrites all four.
 */
package brabenia.lbsofflineclient.model;

import brabenia.lbsofflineclient.util.GeoPoint;

public class Position {
    public float positionX = Float.NaN;
    public float positionY = Float.NaN;
    public float accuracy = Float.NaN;
    public GeoPoint floor = null;

    public Position(float positionX, float positionY, float accuracy, GeoPoint floor) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.accuracy = accuracy;
        this.floor = floor;
    }
}
