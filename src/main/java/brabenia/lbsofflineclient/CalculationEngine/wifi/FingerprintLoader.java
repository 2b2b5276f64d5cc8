/*
 * Loads the Wi-Fi fingerprint survey of each floor in Config.area.floors into a map from floor
 * code to PathSet. Each line of a floor's file becomes one Path with that floor's code as its
 * name, holding its location and its readings. Any read or parse error is passed on to the caller.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import java.util.HashMap;
import java.util.Map;

import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import brabenia.lbsofflineclient.model.PathSet;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.util.LineFile;

public class FingerprintLoader {

    public static Map<String, PathSet> load() throws Exception {

        Map<String, PathSet> pathSets = new HashMap<>();
        for (String code : Config.area.floors) {

            PathSet pathSet = new PathSet();
            LineFile file = new LineFile(Config.area.scan.pathFor(code), LineFile.AccessMode.read);
            for (String line : file.readLines()) {
                // Each line is split on single spaces: first "x,y", then one "mac,value" token per
                // AP. A token without a comma raises an index exception.
                String[] parts = line.split(" ");
                String[] locparts = parts[0].split(",");//返回一个数组  locparts[0]，locparts[1]

                double x = Double.parseDouble(locparts[0]);
                double y = Double.parseDouble(locparts[1]);
                GeoPoint location = new GeoPoint(x, y);
                location.setLabel(code);

                Path path = new Path();
                path.location = location;
                path.name = code;

                for (int i = 1; i < parts.length; ++i) {
                    String apparts[] = parts[i].split(",");
                    String mac = MacUtils.normalizeMac(apparts[0]);
                    // Readings are skipped if MacUtils reports their MAC as locally administered
                    // or if their value is within 1e-6 of 0. A point left with no readings is not
                    // added.
                    if (MacUtils.isLocallyAdministered(mac)) continue;
                    double value = Double.parseDouble(apparts[1]);
                    if (Math.abs(value - 0) < 1E-6)
                        continue;
                    path.addReading(new LabeledReading(mac,value));
                }
                if (!path.isEmpty())
                    pathSet.addPath(path);
            }
            pathSets.put(code, pathSet);
        }
        return pathSets;
    }
}
