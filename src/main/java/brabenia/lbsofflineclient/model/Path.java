/*
 * Named, located sequence of labeled readings kept in insertion order; toString renders each
 * reading as (label&value&time) followed by a space, so an empty path prints an empty string.
 */
package brabenia.lbsofflineclient.model;

import java.util.ArrayList;
import java.util.List;

import brabenia.lbsofflineclient.util.GeoPoint;

public class Path {
    public String name;
    public GeoPoint location;

    public List<LabeledReading> readings = new ArrayList<>();

    public void addReading(LabeledReading reading) { readings.add(reading); }

    public boolean isEmpty() {
        return readings.isEmpty();
    }

    public String toString() {
        String str = "";
        for (LabeledReading r : readings) {
            str += "(" + r.getLabel() + "&" + r.getValue() + "&" + r.getTime() + ") ";
        }
        return str;
    }
}
