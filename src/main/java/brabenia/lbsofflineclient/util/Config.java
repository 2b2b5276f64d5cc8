/*
 * Static, process-wide settings: the storage root plus one Area describing the current site. Every
 * file path is rebuilt from storage.dataPath and area.siteName on each call, so changing either
 * one redirects all later paths. Nested classes group the settings read by each part, for example
 * Svm by FloorClassification and Scan by WifiEngine.
 */
package brabenia.lbsofflineclient.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.poi.Shop;
import brabenia.lbsofflineclient.util.pathfinding.FloorSwitch;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.datastore.sqlite.PoiRepository;

/**
 * Settings of the SDK: where site data is stored, and the current site as InfoReader read it from
 * its info.json. Values info.json leaves out keep the defaults below.
 */
public class Config {
    /**
     * True once the current site's info.json was read and validated and its floor plans read.
     */
    public static boolean loaded = false;
    /**
     * Mutable static fields, so all readers see the same objects and any replacement takes effect
     * globally.
     */
    public static Storage storage = new Storage();
    public static Area area = new Area();

    public static class Storage {
        /**
         * Folder holding one sub-folder per site.
         */
        public String dataPath = "";
    }

    public static class Area {
        public String siteName = "";
        /**
         * Simple class name of the engine in velledor.lbs.sdk.core; empty for the default.
         */
        public String engine = "";
        public List<String> floors = new ArrayList<>();
        /**
         * Map units per metre, by floor.
         */
        public Map<String, Float> scales = new HashMap<>();
        public Map<String, Double> azimuths = new HashMap<>();
        public Ui ui = new Ui();
        public Svm svm = new Svm();
        public Scan scan = new Scan();
        public Models models = new Models();
        public Fusion fusion = new Fusion();
        public List<Shop> shops = new ArrayList<>();
        public Map<String, List<GeoPoint>> connectionPoints = new HashMap<>();
        public List<FloorSwitch> floorSwitches = new ArrayList<>();
        /**
         * Polygons, by floor, inside which a change of floor is accepted.
         */
        public Map<String, List<List<GeoPoint>>> floorSwitchCheck = new HashMap<>();
        public AreaFiles areaFiles = new AreaFiles();
        public ReadOnlyRepository<Poi> pois = new PoiRepository();

        /**
         * The current site's folder, {@code <dataPath>/<siteName>}.
         */
        public String folder() {
            // Example: dataPath "data" and siteName "siteA" give "data/siteA".
            return storage.dataPath + "/" + siteName;
        }

        public String infoFilePath() {
            return folder() + "/info.json";
        }
    }

    public static class Ui {
        public boolean displayLocalizationButton = true;
    }

    public static class Svm {
        /**
         * FloorClassification accepts a floor when its probability is at or above this value.
         */
        public double confidenceThreshold = 0.6;
        /**
         * When true, a floor below the threshold is returned as null instead of being marked "?".
         */
        public boolean bypassWhenUnclassified = true;
    }

    /**
     * WiFi fingerprint matching.
     */
    public static class Scan {
        public float meterDistance = 1.0f;
        public int topPotentialCount = 10;
        public float clusterPercentage = 0.3f;
        /**
         * WifiEngine drops a reading once it is more than this many milliseconds old.
         */
        public int signalLiveMs = 5000;
        /**
         * Lowest cosine similarity for a fingerprint to be a candidate.
         */
        public double cosineThreshold = 0.5;
        /**
         * Readings at or below this dBm are too weak to count as unmatched.
         */
        public double healthyRssiThreshold = -85.0;
        /**
         * While false, WifiEngine ignores APs above 4900 MHz.
         */
        public boolean enable5g = false;

        /**
         * Fingerprint file of a floor.
         */
        public String pathFor(String floor) {
            // Example: floor "F1" gives <folder>/wifi/F1.txt.
            return area.folder() + "/wifi/" + floor + ".txt";
        }
    }

    /**
     * Magnetic reference model.
     */
    public static class Models {
        public int meterDistance = 1;
        public int topPotentialCount = 20;

        public String pointsPath() {
            return area.folder() + "/magnetic/points.txt";
        }

        public String neighborsPath() {
            return area.folder() + "/magnetic/neighbors.txt";
        }
    }

    public static class Fusion {
        public float clusterPercentage = 0.3f;
        public float defaultErrorRange = 5.0f;
        public boolean enabled = false;
    }

    /**
     * Floor plan polygons, one file each, under {@code map/<floor>/walkable} and
     * {@code map/<floor>/obstacle}.
     */
    public static class AreaFiles {
        public List<String> walkableFiles(String floor) {
            return list(floor, "walkable");
        }

        public List<String> obstacleFiles(String floor) {
            return list(floor, "obstacle");
        }

        /**
         * The .txt files of the folder in name order; null when the folder is missing.
         */
        private List<String> list(String floor, String kind) {
            // listFiles returns null when the folder is missing or cannot be listed.
            File[] files = new File(area.folder() + "/map/" + floor + "/" + kind).listFiles();
            if (files == null)
                return null;
            // File order is by path string, so "10.txt" sorts before "2.txt".
            Arrays.sort(files);
            List<String> paths = new ArrayList<>();
            for (File file : files)
                if (file.getName().endsWith(".txt"))
                    paths.add(file.getPath());
            // A folder with no .txt files gives an empty list, not null.
            return paths;
        }
    }
}
