/*
 * Estimates a user's indoor room or corridor position from iBeacon scans and tells listeners when
 * it changes. A single engine instance subscribes to an IBeaconScanner, and each scan batch goes
 * into a sliding-window RSSI averager. At most once per 1000 timestamp units, the averaged
 * estimates are narrowed to one area and passed to three classifiers that share a BeaconRepo of
 * beacon positions, decay factors and linked pois loaded from SQLite. The highest-confidence
 * result is accepted only when its poi recurs among the last three winners, and location and poi
 * callbacks then fire for real changes. Call initialize before start, since it creates the
 * averager and loads the repo; start creates the winner history that onNewData uses.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.ExponentialSmoother;
import brabenia.lbsofflineclient.util.FloorPlan;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.model.Estimate;
import brabenia.lbsofflineclient.model.GridCell;
import brabenia.lbsofflineclient.model.SlidingWindowAverager;

import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.IBeaconData;
import tnl.sensorprocessing.IBeaconScanner;
import tnl.sensorprocessing.IbeaconDataArray;

import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.data.Location;
import velledor.lbs.sdk.data.Poi;
import velledor.lbs.sdk.datastore.ReadOnlyRepository;
import velledor.lbs.sdk.ui.LocaleText;

/**
 * Indoor Localization engine using TNL IBeaconScanner.
 */
public class IBeaconClassifierEngine implements DataSubscriber, MapEngine {
    private static String logTag = "IBeaconClassifierEngine";
    /**
     * Holds the single engine that Create returns; it is never cleared here, so every later Create
     * call returns this same object.
     */
    private static IBeaconClassifierEngine instance = null;

    private Inspector inspector;
    /**
     * Listener lists are appended to and never pruned; a callback attached twice is notified
     * twice.
     */
    private List<EngineStatusCallback> engineStatusCallbacks = new LinkedList<>();
    private List<LocationUpdateCallback> locationUpdateCallbacks = new LinkedList<>();
    private List<PoiChangeCallback> poiChangeCallbacks = new LinkedList<>();

    private IBeaconScanner scanner;
    /**
     * Set true by start and false by initialize and stop; attachEngineStatusCallback reads it to
     * replay the started event.
     */
    private boolean active;
    private boolean initialized;
    /**
     * Created in initialize, so onNewData needs initialize to have run; it collects per-beacon
     * RSSI samples that average turns into each round's estimates.
     */
    private SlidingWindowAverager rssiCache;
    /**
     * Timestamp of the last round that ran the classifiers; starting at 0 lets the first batch
     * with a timestamp above 1000 run them.
     */
    private long lastUpdateTime;

    /**
     * Order matters: onNewData replaces the winner only on strictly higher confidence, so on a tie
     * the earlier classifier here wins.
     */
    private List<Classifier> classifiers;
    private Location userLocation;
    private Poi userPoi;
    /**
     * Holds up to the three latest winning classifications, oldest first; it is created fresh by
     * start, so onNewData relies on start having been called.
     */
    private List<Classification> recentClassifications;
    private BeaconRepo beaconRepo;

    /**
     * Builds the repo and classifiers but loads nothing; the database and poi data are read in
     * initialize. The optional value under key "Inspector" is cast directly, so a value of another
     * type fails here with ClassCastException.
     */
    private IBeaconClassifierEngine(Context context, Map<String, Object> params) {
        this.scanner = new IBeaconScanner(context);
        this.beaconRepo = new BeaconRepo();
        this.lastUpdateTime = 0;

        this.inspector = null;
        this.classifiers = new LinkedList<>();
        classifiers.add(new CorridorClassifierV2(beaconRepo));
        classifiers.add(new RoomClassifierV2(beaconRepo));
        classifiers.add(new DangerClassifier(beaconRepo));

        if (params.containsKey("Inspector")) {
            this.inspector = (Inspector) params.get("Inspector");
        }

        this.userLocation = null;
        this.userPoi = null;
        this.initialized = false;
    }

    /**
     * Lazily creates the singleton; context and params are used only on the first call, and later
     * calls ignore them.
     */
    public static MapEngine Create(Context context, Map<String, Object> params) {
        if (instance == null) {
            instance = new IBeaconClassifierEngine(context, params);
        }

        return instance;
    }

    /**
     * Returns at once after the first successful run. The repo must load before the classifiers
     * initialize: CorridorClassifierV2 reads corridor pois from it, and DangerClassifier keeps a
     * reference to the map that load installs. If a step throws, initialized stays false, so a
     * retry runs every step again, addSubscriber included.
     */
    @Override
    public void initialize() throws StreamCorruptedException, SecurityException {
        if (initialized)
            return;

        scanner.addSubscriber(this);
        this.active = false;

        this.rssiCache = new SlidingWindowAverager(3000, 600);
        beaconRepo.load();

        for (Classifier c : classifiers)
            c.initialize();

        initialized = true;
    }

    /**
     * Resets the user's location, poi and winner history, so a restart begins with no accepted
     * position and no pending repeat; status callbacks then fire in attach order.
     */
    @Override
    public void start() {
        scanner.start();
        this.active = true;
        this.userLocation = null;
        this.userPoi = null;
        this.recentClassifications = new LinkedList<>();

        for (EngineStatusCallback cb : engineStatusCallbacks)
            cb.onEngineStarted();
    }

    /**
     * Leaves the last location and poi readable through the getters; only start clears them.
     */
    @Override
    public void stop() {
        scanner.stop();
        this.active = false;

        for (EngineStatusCallback cb : engineStatusCallbacks)
            cb.onEngineStopped();
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * A listener attached while the engine runs gets onEngineStarted at once, so it need not track
     * whether start was called earlier.
     */
    @Override
    public void attachEngineStatusCallback(EngineStatusCallback cb) {
        engineStatusCallbacks.add(cb);
        if (isActive())
            cb.onEngineStarted();
    }

    @Override
    public void attachLocationUpdateCallback(LocationUpdateCallback cb) {
        locationUpdateCallbacks.add(cb);
    }

    @Override
    public void attachPoiChangeCallback(PoiChangeCallback cb) {
        poiChangeCallbacks.add(cb);
    }

    @Override
    public Location getUserLocation() {
        return this.userLocation;
    }

    @Override
    @Nullable
    public Poi getUserPoi() {
        return this.userPoi;
    }

    /**
     * Every batch is added to the averager, but classifiers run only when more than 1000 timestamp
     * units have passed since the last round; other batches return after buffering. A round
     * averages the window at this timestamp, keeps one area, runs each classifier, records the
     * winner, reports to the inspector, then updates the user's state. The cast assumes the
     * scanner delivers IbeaconDataArray objects.
     */
    @Override
    public void onNewData(long timestamp, long sequential, Object data) {
        IbeaconDataArray dataArray = (IbeaconDataArray) data;
        for (IBeaconData bdata: dataArray.data) {
            // Beacons with any other major value are dropped before averaging, so they never reach
            // the classifiers.
            if (bdata.major != 10001)
                continue;

            Log.i(logTag, "Found: " + bdata.major + "-" + bdata.minor + ", rssi=" + bdata.rssi + " @ " + timestamp + ", " + sequential);
            GridCell gc = new GridCell(bdata.major, bdata.minor);
            rssiCache.add(gc, bdata.rssi, timestamp);
        }

        // Example: with the last round at 5000, a batch at 5900 only buffers and one at 6001 runs
        // a round.
        if (!(lastUpdateTime + 1000 < timestamp))
            return;

        Map<GridCell, Estimate> estimates = rssiCache.average(timestamp);
        // maxC is always set after the loop because the constructor adds three classifiers; cList
        // exists only with an inspector, to hand it every result.
        Classification maxC = null;
        Map<String, Classification> cList = null;

        if (inspector != null)
            cList = new HashMap<>();

        estimates = filterByFloor(estimates);

        for (Classifier c: classifiers) {
            Classification res = c.run(estimates);

            if (maxC == null || maxC.confidence < res.confidence)
                maxC = res;

            if (inspector != null)
                cList.put(c.getName(), res);
        }

        // Adding a fourth entry drops the oldest, so the window covers at most the last three
        // rounds.
        recentClassifications.add(maxC);
        if (recentClassifications.size() > 3)
            recentClassifications.remove(0);

        // Finds the first poi seen twice in the window, scanning oldest first. Example: winners A,
        // B, A give A; A, B, C give none. HashMap accepts a null key, so two null-poi winners
        // count as a repeat of null.
        HashMap<Poi, Integer> poiHistory = new HashMap<>();
        Poi repeatedPoi = null;
        for (Classification c: recentClassifications) {
            if (poiHistory.put(c.poi, 1) != null) {
                repeatedPoi = c.poi;
                break;
            }
        }

        // The inspector sees the floor-filtered estimates and all results before the user state
        // changes.
        if (inspector != null) {
            inspector.onBeaconStat(estimates);
            inspector.onClassifierResult(cList);
        }

        lastUpdateTime = timestamp;

        boolean isLocationChanged = false;
        boolean isPoiChanged = false;
        // A result is accepted only when its poi is the one repeated within the last three
        // winners. This keeps a single-round jump from moving the user. When nothing repeats,
        // repeatedPoi stays null, and only a null-poi result passes. The shown classifiers pair a null
        // poi with a null location, so such a result changes nothing.
        if (maxC.poi == repeatedPoi) {
            // The poi changes only to a non-null value that differs from the current one; the
            // comparison is by reference.
            if (maxC.poi != userPoi && maxC.poi != null) {
                userPoi = maxC.poi;
                isPoiChanged = true;
            }

            // A new location is taken when none is set yet or when isNear with 0.05 says it is not
            // near the current one; smaller moves keep the old location and fire no update.
            if ((maxC.location != null) && (userLocation == null || !maxC.location.isNear(userLocation, 0.05))) {
                userLocation = maxC.location;
                isLocationChanged = true;
            }
        }

        // Listeners are told after both fields are settled, location first and then poi; each list
        // is notified in attach order.
        if (isLocationChanged) {
            for (LocationUpdateCallback cb: locationUpdateCallbacks)
                cb.onLocationUpdated(userLocation);
        }

        if (isPoiChanged) {
            for (PoiChangeCallback cb: poiChangeCallbacks)
                cb.onPoiUpdated(userPoi);
        }
    }

    // Remove floors not-likely.
    private Map<GridCell, Estimate> filterByFloor(Map<GridCell, Estimate> estimates) {
        // Picks one area and keeps only the beacons whose poi lies in it. The three strongest
        // estimates by mean are found first: each entry is inserted before the first kept entry it
        // beats, so the list stays sorted strongest first, and entries after the third are never
        // read. Example: means -60, -75, -70, -80 give -60, -70, -75.
        LinkedList<Map.Entry<GridCell, Estimate>> targets = new LinkedList<>();
        Map<GridCell, Estimate> filtered = new HashMap<>();

        for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
            int i;
            for (i = 0; i < targets.size() && i < 3; ++i) {
                if (e.getValue().meanValue > targets.get(i).getValue().meanValue) {
                    break;
                }
            }

            if (i < 3)
                targets.add(i, e);
        }

        // Each of those three adds its mean to its area's total, and the best total so far is
        // checked after each addition. Totals must exceed -100 to be chosen. Means are negative,
        // so a second beacon lowers its area's total: with -60 in 5F and -70, -72 in 4F, the
        // totals are -60 and -142 and 5F wins.
        Map<String, Double> areaVisited = new HashMap<>();
        String bestArea = null;
        Double bestAreaVal = -100.0;
        for (int i = 0; (i < 3) && (i < targets.size()); ++i) {
            try {
                GridCell gc = targets.get(i).getKey();
                Estimate e = targets.get(i).getValue();
                String areaId = beaconRepo.getBeaconInfo(gc).poi.getLocation().areaId;
                Double val = e.meanValue;

                Double prevAreaVal = areaVisited.put(areaId, val);
                if (prevAreaVal != null) {
                    val += prevAreaVal;
                    areaVisited.put(areaId, val);
                }

                if (val > bestAreaVal) {
                    bestArea = areaId;
                    bestAreaVal = val;
                }
            }
            catch (NullPointerException e) {
                // A beacon with no repo entry, poi, location or area id throws above; it is logged
                // and skipped and counts toward no area.
                Log.w(logTag, "floorFiltering: Beacon has no location info: " + targets.get(i).getKey().column);
            }
        }

        // When no area got above -100, bestArea stays null, equals(null) is false for every
        // beacon, and the result is empty, so the classifiers see no estimates this round.
        for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
            try {
                if (beaconRepo.getBeaconInfo(e.getKey()).poi.getLocation().areaId.equals(bestArea))
                    filtered.put(e.getKey(), e.getValue());
            }
            catch (NullPointerException ex) {
                // Beacons without location info are skipped.
            }
        }

        return filtered;
    }

    // Classifier using sum of signal coverage.
    private class RoomClassifier implements Classifier {
        private BeaconRepo beaconRepo;

        public RoomClassifier(BeaconRepo beaconRepo) {
            this.beaconRepo = beaconRepo;
        }

        public void initialize() {
        }

        // Confidence falls with the spread between the strongest and the weakest poi
        // and with the coverage of the other pois.
        public Classification run(Map<GridCell, Estimate> estimates) {
            // Groups non-corridor beacons by their poi, keeping per poi the summed coverage, the
            // beacon count and the strongest mean; beacons without repo info are skipped.
            Map<Poi, Double> countMap = new HashMap<Poi, Double>();
            Map<Poi, Double> maxmap = new HashMap<Poi, Double>();
            Map<Poi, Integer> neighborCountMap = new HashMap<Poi, Integer>();

            for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
                BeaconInfo info = beaconRepo.getBeaconInfo(e.getKey());

                if (info == null)
                    continue;

                if (info.poi.getInformationAsBoolean("is_corridor"))
                    continue;

                Double d = countMap.get(info.poi);
                Poi poi = beaconRepo.getBeaconInfo(e.getKey()).poi;

                if (d == null) {
                    countMap.put(poi, e.getValue().coverage);
                    neighborCountMap.put(poi, 1);
                    maxmap.put(poi, e.getValue().meanValue);
                }
                else {
                    countMap.put(poi, d + e.getValue().coverage);

                    Double m = maxmap.get(poi);
                    if (m < e.getValue().meanValue) {
                        m = e.getValue().meanValue;
                        maxmap.put(poi, m);
                    }

                    int n = neighborCountMap.get(poi) + 1;
                    neighborCountMap.put(poi, n);
                }
            }

            Classification ret = new Classification();
            // With no pois the result is empty at zero confidence; with exactly one, its summed
            // coverage becomes the confidence.
            switch (countMap.size()) {
                case 0:
                    ret.confidence = 0.0;
                    break;

                case 1:
                    Map.Entry<Poi, Double> e = countMap.entrySet().iterator().next();
                    ret.poi = e.getKey();
                    ret.location = e.getKey().getLocation();
                    ret.confidence = e.getValue();
                    break;

                default:
                    // m becomes the highest per-poi strongest mean and selects the poi and its
                    // location. min starts at 0, so it is the lowest per-poi strongest mean only
                    // when those are below 0.
                    double count = 0;
                    double selected = 0;
                    int neighbor = 0;
                    double m = -100.0;
                    double min = 0;

                    for (Map.Entry<Poi, Double> e1: countMap.entrySet()) {
                        count += e1.getValue();
                        neighbor = neighborCountMap.get(e1.getKey());
                        double maxval = maxmap.get(e1.getKey());

                        min = (min < maxval) ? min : maxval;
                        if (m < maxmap.get(e1.getKey())) {
                            m = maxmap.get(e1.getKey());
                            ret.poi = e1.getKey();
                            ret.location = e1.getKey().getLocation();
                            selected = e1.getValue();  // Coverage of the strongest poi.
                        }
                    }

                    // Worked example: m -60 and min -80 give exp(-0.0945 × 20) ≈ 0.151 and a
                    // numerator of 1.317 - 0.199 ≈ 1.118; with 0.5 coverage on the other pois the
                    // confidence is 1.118 / 1.5 ≈ 0.745. A wider gap raises the numerator toward
                    // 1.317.
                    double a = -0.0945;
                    double b = 1.317;
                    double c = 1.315762;
                    ret.confidence = (b - Math.exp(a * (m - min)) * c) / (1.0 + count - selected);
                    break;
            }

            return ret;
        }

        public String getName() {
            return "RoomClassifier";
        }
    }

    // Room classifier using decay-compensated coverage.
    private class RoomClassifierV2 implements Classifier {
        private BeaconRepo beaconRepo;
        /**
         * Kept as a field, so each call to smooth in run feeds the same instance across rounds.
         */
        private ExponentialSmoother confidenceModel;

        public RoomClassifierV2(BeaconRepo beaconRepo) {
            this.beaconRepo = beaconRepo;
            confidenceModel = new ExponentialSmoother(0.0);
        }

        public void initialize() {
        }

        /**
         * Returns an empty result for no estimates or when no estimate maps to a beacon with a
         * poi. Corridor and dangerous-area pois still group here, but if one is picked its
         * confidence is forced to 0 and the smoother is not fed.
         */
        public Classification run(Map<GridCell, Estimate> estimates) {
            Classification ret = new Classification();
            if (estimates.isEmpty())
                return ret;

            // Cluster estimates by poi
            Map<Poi, Double> sumMap = new HashMap<Poi, Double>();
            Map<Poi, Double> maxmap = new HashMap<Poi, Double>();

            for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
                BeaconInfo info = beaconRepo.getBeaconInfo(e.getKey());
                if (info == null || info.poi == null)
                    continue;

                // Decay divides coverage and multiplies the mean. Example: decay 0.8 turns
                // coverage 0.6 into 0.75 and mean -70 into -56, so a beacon with decay below 1
                // counts as stronger on both; the default decay of 1.0 leaves values as read.
                Double d = sumMap.get(info.poi);

                if (d == null) {    // First assigned poi.
                    sumMap.put(info.poi, e.getValue().coverage / info.decay);              // Compensate for decaying signals.
                    maxmap.put(info.poi, e.getValue().meanValue * info.decay);              // Compensate.
                }
                else {
                    sumMap.put(info.poi, d + e.getValue().coverage / info.decay);

                    Double m = maxmap.get(info.poi);
                    if (m < e.getValue().meanValue * info.decay)
                        maxmap.put(info.poi, e.getValue().meanValue * info.decay);
                }
            }

            if (maxmap.isEmpty())
                return ret;

            // With one poi, its summed coverage, smoothed, is the confidence.
            if (maxmap.size() == 1) {
                Map.Entry<Poi, Double> e = sumMap.entrySet().iterator().next();
                ret.poi = e.getKey();
                ret.location = ret.poi.getLocation();

                // Dampen for corridor and dangerous area.
                ret.confidence = (ret.poi.getInformationAsBoolean("is_corridor") || ret.poi.getInformationAsBoolean("is_dangerous_area")) ?
                        0 : confidenceModel.smooth(e.getValue());
                return ret;
            }

            // count ends as the summed coverage of the poi with the strongest weighted mean, and
            // sum as the total over all pois; min starts at 0 as in RoomClassifier.
            double count = 0;
            double sum = 0;
            double min = 0;
            double m = -100.0;
            for (Map.Entry<Poi, Double> e: sumMap.entrySet()) {
                double maxval = maxmap.get(e.getKey());
                min = (min < maxval) ? min : maxval;

                if (m < maxmap.get(e.getKey())) {
                    m = maxmap.get(e.getKey());
                    ret.poi = e.getKey();
                    ret.location = e.getKey().getLocation();
                    count = e.getValue();   // Coverage of the strongest poi.
                }

                sum += e.getValue();
            }

            // Dampen for corridor and dangerous area.
            if (ret.poi.getInformationAsBoolean("is_corridor") || ret.poi.getInformationAsBoolean("is_dangerous_area")) {
                ret.confidence = 0;
                return ret;
            }

            // For room pois.
            final double bbeta = -18.0;
            final double aa = -1.17681;
            final double bb = 1.1223;

            final double xx = 0.5338;
            final double dd = 3.347;

            final double a = -0.0945;
            final double b = 1.317;
            final double c = 1.315762;

            final double d = 0.6499474;
            final double ff = 0.9513578;

            // exp(-18) is close to 0, so cmeanbase is about -bb, and cmean is about bb × p / (p +
            // 1) with p = (count/xx)^dd: near 0 for little coverage, rising toward bb. At count
            // equal to xx it is about 0.561.
            final double cmeanbase = (Math.exp(bbeta) * aa) - bb;
            double cmean = cmeanbase / (Math.pow(count / xx, dd) + 1.0) + bb;

            // cneighbor grows with the average coverage of the other pois, (sum - count) / (pois -
            // 1) + 1, raised to d and scaled by ff. Example: two pois with the other at coverage
            // 1.0 give 2^0.65 × 0.951 ≈ 1.493, which divides the score; ccoverage reuses
            // RoomClassifier's spread term.
            double cneighbor = Math.pow((sum - count) / (maxmap.size() - 1) + 1.0, d) * ff;
            double ccoverage = (b - Math.exp(a * (m - min)) * c) * cmean / 0.9 / cneighbor;
            ret.confidence = confidenceModel.smooth(ccoverage);

            return ret;
        }

        public String getName() {
            return "RoomClassifierV2";
        }
   }

    // Estimate based on number of pois.
    private class CorridorClassifier implements Classifier {
        private BeaconRepo beaconRepo;
        /**
         * Fixed at construction to the corridor poi of area 5F, so results always name that poi
         * and area.
         */
        private Poi corridorPoi;

        public CorridorClassifier(BeaconRepo beaconRepo) {
            this.beaconRepo = beaconRepo;
            this.corridorPoi = beaconRepo.getCorridorPoi("5F");
        }

        public void initialize() {
        }

        /**
         * Counts every known beacon, corridor or not, tracking the sum, the weakest and strongest
         * values and the sum of positions; room beacons use their mean as read, and corridor
         * beacons are mapped first.
         */
        public Classification run(Map<GridCell, Estimate> estimates) {
            double count = 0;
            double min = 0;
            double m = -100.0;
            double s = 0;
            double sx = 0;
            double sy = 0;

            for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
                BeaconInfo info = beaconRepo.getBeaconInfo(e.getKey());
                if (info == null)
                    continue;

                if (!info.poi.getInformationAsBoolean("is_corridor")) {
                    ++count;

                    double rssi = e.getValue().meanValue;
                    s += rssi;
                    min = (min < rssi) ? min : rssi;
                    m = (m > rssi) ? m : rssi;

                    sx += info.location.x;
                    sy += info.location.y;
                }
                else {
                    ++count;

                    // Corridor beacons are mapped onto the room rssi scale.
                    double rssi = (e.getValue().meanValue) * -0.5714 - 109.2857;
                    // Example: a corridor mean of -80 maps to -80 × -0.5714 - 109.2857 ≈ -63.57.
                    s += rssi;
                    min = (min < rssi) ? min : rssi;
                    m = (m > rssi) ? m : rssi;

                    sx += info.location.x;
                    sy += info.location.y;
                }
            }

            final double F_CLASSIFIER_POIC_CONFIDENCE_GAIN = -1.0172;
            final double F_CLASSIFIER_POIC_CONFIDENCE_BASELINE = 1.0126;
            final double F_CLASSIFIER_POIC_CONFIDENCE_COVERAGE_PENALTY = -0.4825;
            final double F_CLASSIFIER_CORRIDOR_CONFIDENCE_GAIN = 1.0293;
            final double F_CLASSIFIER_CORRIDOR_CONFIDENCE_VARIANCE = 865.6128319999999;
            final double F_CLASSIFIER_CORRIDOR_CONFIDENCE_REFERENCE = 94.9999;

            // poicScore rises with the number of beacons: with 3 it is -1.0172 × exp(-1.4475) +
            // 1.0126 ≈ 0.773. exppart is the mean without the weakest value, shifted by 94.9999,
            // and corridorScore is a bell curve in it, highest when that trimmed mean is near -95.
            double poicScore = F_CLASSIFIER_POIC_CONFIDENCE_GAIN * Math.exp(count * F_CLASSIFIER_POIC_CONFIDENCE_COVERAGE_PENALTY) + F_CLASSIFIER_POIC_CONFIDENCE_BASELINE;
            double exppart = ((count > 1) ? ((s - min) / (count - 1)) : 0.0) + F_CLASSIFIER_CORRIDOR_CONFIDENCE_REFERENCE;

            double corridorScore = F_CLASSIFIER_CORRIDOR_CONFIDENCE_GAIN * Math.exp(-exppart * exppart / F_CLASSIFIER_CORRIDOR_CONFIDENCE_VARIANCE);


            Classification ret = new Classification();
            ret.confidence = poicScore * corridorScore;
            ret.poi = corridorPoi;

            // The location is the plain average of all counted beacon positions, passed with the
            // corridor's geometry to FloorPlan.nearestPointOnGeometry and tagged with area 5F.
            GeoPoint p = new GeoPoint(sx / count, sy / count);
            p = FloorPlan.nearestPointOnGeometry(p, corridorPoi.getGeometry());
            ret.location = new Location(p.getX(), p.getY(), "5F");

            return ret;
        }

        public String getName() {
            return "CorridorClassifier";
        }
    }

    /**
     * Scores a corridor result for the current area. More distinct room pois heard and a trimmed
     * room mean near -96 raise the score, and strong corridor beacons add a smaller term. The
     * position comes from the three strongest beacons by decay-weighted mean.
     */
    private class CorridorClassifierV2 implements Classifier {
        private BeaconRepo beaconRepo;
        /**
         * Maps each area in Config.area.floors to its corridor poi; areas without one are left
         * out, and run returns an empty result for them.
         */
        private Map<String, Poi> corridorPois;
        private ExponentialSmoother confidenceModel;

        public CorridorClassifierV2(BeaconRepo beaconRepo) {
            this.beaconRepo = beaconRepo;
            confidenceModel = new ExponentialSmoother(0.0);
        }

        public void initialize() {
            corridorPois = new HashMap<String, Poi>();

            for (String area: Config.area.floors) {
                Poi corridor = beaconRepo.getCorridorPoi(area);
                if (corridor != null)
                    corridorPois.put(area, corridor);
            }
        }

        public Classification run(Map<GridCell, Estimate> estimates) {
            // Defaults to 5F but is overwritten by each accepted beacon's area, so it ends as the
            // area of the last such beacon in map iteration order.
            String nearestArea = "5F";
            double m = -100.0;
            double min = 0;

            double s = 0;
            double mc = -100.0;
            double minc = 0;

            double sc = 0;

            int ncount = 0;
            int cCount = 0;

            Map<Poi, Integer> poisMap = new HashMap<>();
            LinkedList<GridCell> strongBeacons = new LinkedList<>();

            for (Map.Entry<GridCell, Estimate> e: estimates.entrySet()) {
                BeaconInfo info = beaconRepo.getBeaconInfo(e.getKey());
                // Dangerous-area beacons and those without repo info or a poi are ignored
                // entirely, including for position.
                if (info == null || info.poi == null || info.poi.getInformationAsBoolean("is_dangerous_area"))
                    continue;

                double rssi = e.getValue().meanValue;
                nearestArea = info.location.areaId;
                // The comparison is by reference against the corridor poi of that beacon's area,
                // and any other poi is a room neighbor. poisMap counts beacons per room poi, but
                // only its size, the number of distinct room pois, is used.
                if ((info.poi) != corridorPois.get(nearestArea)) {
                    Integer prevCount = poisMap.put(info.poi, 1);
                    if (prevCount != null)
                        poisMap.put(info.poi, prevCount + 1);

                    ++ncount;

                    s += rssi;
                    min = (min < rssi) ? min : rssi;
                    m = (m > rssi) ? m : rssi;
                }
                else {
                    // Corridor beacons feed only the coverage sum and the strongest mean mc used
                    // in ScorridorCong.
                    ++cCount;
                    sc += e.getValue().coverage;
                    minc = (minc < rssi) ? minc : rssi;
                    mc = (mc > rssi) ? mc : rssi;
                }

                // Keep the three strongest beacons, weighted by decay.
                int i;
                for (i = 0; i < 3 && i < strongBeacons.size(); ++i) {
                    // Both means are weighted by their own beacon's decay. For example, -70 with
                    // decay 0.9 becomes -63 and goes ahead of a kept -65 with decay 1.0.
                    GridCell kept = strongBeacons.get(i);
                    if (rssi * info.decay > estimates.get(kept).meanValue * beaconRepo.getBeaconInfo(kept).decay)
                        break;
                }

                // Insert at the first kept beacon this one beats, then trim to three. Example:
                // kept weighted values -60, -65, -70 and a new -62 give -60, -62, -65.
                if (i < 3)
                    strongBeacons.add(i, e.getKey());
                while (strongBeacons.size() > 3)
                    strongBeacons.removeLast();
            }

            // Score by number of neighbors in the other room.
            final double A = 1.0019;
            final double BBETA = -0.4582;
            final double B = 1.002;

            // Example: no room pois give 1.0019 - 1.002 ≈ 0; two give 1.0019 - exp(-0.9164) ×
            // 1.002 ≈ 0.601; the value approaches 1.0019 as more room pois are heard.
            double corridorCong = A - Math.exp(poisMap.size() * BBETA) * B;

            final double rss = 749.93673762;
            final double xx = 96.4315;

            // Mean of the room beacons without the weakest. With one or none it is 0, far from the
            // bell curve's peak near -96.43, so meanCong is near zero. Example: room beacons -90,
            // -95, -100 give -92.5, meanbase 3.93 and meanCong ≈ 1.0199 × exp(-0.021) ≈ 0.999.
            double mean = (ncount > 1) ? (s - min) / (ncount - 1) : 0;
            double meanbase = mean + xx;
            final double CC = 1.0199;
            double meanCong = CC * Math.exp(-meanbase * meanbase / rss);

            // Cluster
            double ScorridorCong = 0;
            // A bell curve on the strongest corridor mean mc, peaking near -60.24, times the
            // average corridor coverage; it stays 0 without corridor beacons.
            if (cCount > 0)
                ScorridorCong = 0.9038 * Math.exp(-Math.pow(mc + 60.2359, 2.0) / Math.pow(18.324, 2.0)) * sc / cCount;

            Classification ret = new Classification();

            // Both early returns leave confidence 0 and do not feed the smoother.
            if (strongBeacons.isEmpty())
                return ret;

            Poi corridor = corridorPois.get(nearestArea);
            if (corridor == null)
                return ret;

            ret.confidence = confidenceModel.smooth(corridorCong * meanCong + ScorridorCong * 0.2);
            ret.poi = corridor;
            // Weights are mean + 100, so a beacon at -60 weighs 40. With the strongest at -60, -70
            // and -80, pbase is 90 and the weights are 40/90, 30/90 and 20/90. The weights use raw
            // means, not the decay-weighted values that ranked the beacons.
            double pbase = 0;
            for (GridCell gc: strongBeacons)
                 pbase += estimates.get(gc).meanValue + 100;

            double px = 0;
            double py = 0;

            // With fewer than three strong beacons, the strongest one's position is used alone.
            if (strongBeacons.size() > 2) {
                for (GridCell gc: strongBeacons) {
                    BeaconInfo b = beaconRepo.getBeaconInfo(gc);
                    double prssi = estimates.get(gc).meanValue;
                    px += b.location.x * (prssi + 100) / pbase;
                    py += b.location.y * (prssi + 100) / pbase;
                }
            }
            else {
                BeaconInfo b = beaconRepo.getBeaconInfo(strongBeacons.get(0));
                px += b.location.x;
                py += b.location.y;
            }

            // The point is passed with the corridor geometry to FloorPlan.nearestPointOnGeometry
            // and tagged with nearestArea.
            GeoPoint p = new GeoPoint(px, py);
            p = FloorPlan.nearestPointOnGeometry(p, corridor.getGeometry());
            ret.location = new Location(p.getX(), p.getY(), nearestArea);

            return ret;
        }

        public String getName() {
            return "CorridorClassifierV2";
        }
    }

    /**
     * Reports a dangerous-area poi only when some room group holds exactly four dangerous-area
     * beacons and isClusterStrong accepts them; the confidence is then a fixed 5.0.
     */
    private class DangerClassifier implements Classifier {
        private BeaconRepo beaconRepo;
        /**
         * Set in initialize to the repo's own map, so it sees the beacons loaded before that call;
         * a later load replaces the repo's map without updating this one.
         */
        Map<GridCell, BeaconInfo> beaconMap;

        private DangerClassifier(BeaconRepo beaconRepo) {
            this.beaconRepo = beaconRepo;
        }

        @Override
        public void initialize() {
            beaconMap = beaconRepo.beaconInfos;
        }

        @Override
        public Classification run(Map<GridCell, Estimate> estimates) {
            Classification classification = new Classification();
            Map<GridCell, Estimate> candidateBeacons = new HashMap<>();

            if (estimates.isEmpty())
                return classification;

            for (Map.Entry<GridCell, Estimate> entry: estimates.entrySet()){
                if(beaconMap.containsKey(entry.getKey())) {
                    Poi beaconPoi = beaconMap.get(entry.getKey()).poi;

                    if (beaconPoi != null) {
                        if (beaconPoi.getInformationAsBoolean("is_dangerous_area"))
                            candidateBeacons.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // More than three candidates are needed in all before grouping. Groups are checked in
            // map order and the first that passes wins; its poi comes from whichever member
            // iteration yields first.
            if(candidateBeacons.size() > 3) {
                Map<Integer, Map<GridCell, Estimate>> finalBeaconMap = groupBeaconsByRoom(candidateBeacons);

                for(Map.Entry<Integer, Map<GridCell, Estimate>> beaconGroup : finalBeaconMap.entrySet()) {
                    if(beaconGroup.getValue().size()==4 && isClusterStrong(beaconGroup.getValue())) {
                        Map.Entry<GridCell, Estimate> firstEntry = beaconGroup.getValue().entrySet().iterator().next();
                        GridCell gc = firstEntry.getKey();

                        classification.confidence = 5.0;
                        classification.poi = beaconMap.get(gc).poi;
                        classification.location = beaconMap.get(gc).poi.getLocation();

                        return classification;
                    }
                }
            }

            return classification;
        }

        /**
         * Drops the beacon whose mean is closest to zero, then scores the other three, strongest
         * first: the first two count as strong above -80.5, the third above -85. Example: -75,
         * -82, -84 are strong, weak, strong, so 2 > 1 returns true. The map passed in is changed
         * by the removal, and unless exactly three entries remain, both counts stay 0 and the
         * result is false.
         */
        private boolean isClusterStrong(Map<GridCell, Estimate> clusters){
            int strongRSSandFarNum = 0;
            int weakRSSandNearNum = 0;
            double leastAbsRSS = Double.MAX_VALUE;

            int row = 0, column = 0;
            for(Map.Entry<GridCell, Estimate> entry: clusters.entrySet()) {
                if (Math.abs(entry.getValue().meanValue) < Math.abs(leastAbsRSS)) {
                    row = entry.getKey().row;
                    column = entry.getKey().column;
                    leastAbsRSS = entry.getValue().meanValue;
                }
            }

            // The removal uses a newly built GridCell from the stored row and column, so it relies
            // on GridCell equality rather than on the same object.
            GridCell nearestGC = new GridCell(row, column);
            clusters.remove(nearestGC);

            List<Map.Entry<GridCell,Estimate>> sortEntryClusters = new ArrayList(clusters.entrySet());
            // Orders by mean, strongest first; equal means compare as 0.
            Collections.sort(sortEntryClusters, new Comparator<Map.Entry<GridCell, Estimate>>() {
                @Override
                public int compare(Map.Entry<GridCell, Estimate> o1, Map.Entry<GridCell, Estimate> o2) {
                    if ((o2.getValue().meanValue - o1.getValue().meanValue) > 0.0)
                        return 1;
                    else if ((o2.getValue().meanValue - o1.getValue().meanValue) == 0.0)
                        return 0;
                    else
                        return -1;
                }
            });

            if(clusters.size()==3){
                for(int i=0; i < sortEntryClusters.size(); i++){
                    if(i <= 1){
                        if(sortEntryClusters.get(i).getValue().meanValue > -80.5)
                            strongRSSandFarNum++;
                        else
                            weakRSSandNearNum++;

                    }else{
                        if(sortEntryClusters.get(i).getValue().meanValue > -85)
                            strongRSSandFarNum++;
                        else
                            weakRSSandNearNum++;
                    }
                }
            }

            return strongRSSandFarNum > weakRSSandNearNum;
        }

        /**
         * Buckets candidates by column / 4, so columns 0 to 3 form group 0 and 4 to 7 form group
         * 1; the row is ignored.
         */
        private Map<Integer, Map<GridCell, Estimate>> groupBeaconsByRoom(Map<GridCell, Estimate> candidateBeacon) {
            Map<Integer, Map<GridCell, Estimate>> candidateBeaconsMap = new HashMap<>();

            for(Map.Entry<GridCell, Estimate> entry: candidateBeacon.entrySet()) {
                int roomNum = entry.getKey().column / 4;

                if(candidateBeaconsMap.containsKey(roomNum)) {
                    Map<GridCell, Estimate> tempRoom = candidateBeaconsMap.get(roomNum);

                    tempRoom.put(entry.getKey(), entry.getValue());
                    candidateBeaconsMap.put(roomNum, tempRoom);
                }
                else {
                    Map<GridCell, Estimate> tempRoom = new HashMap<>();

                    tempRoom.put(entry.getKey(), entry.getValue());
                    candidateBeaconsMap.put(roomNum, tempRoom);
                }
            }

            return candidateBeaconsMap;
        }

        @Override
        public String getName() {
            return "DangerClassifier";
        }
    }

    /**
     * The engine calls initialize once from its own initialize, after the repo has loaded, and
     * calls run every round with the floor-filtered estimates; getName keys the results given to
     * the inspector.
     */
    private interface Classifier {
        void initialize();
        Classification run(Map<GridCell, Estimate> e);
        String getName();
    }

    /**
     * Result of a classifier.
     * The engine selects the Classification with highest confidence.
     */
    public class Classification {
        /**
         * A default Classification, with zero confidence and no poi or location, means nothing was
         * found; onNewData still lets it win when no other result is higher.
         */
        public double confidence = 0.0;
        public Poi poi = null;
        public Location location = null;
    }

    /**
     * Repo entry per beacon: its linked poi, its position with area id and a decay factor; decay
     * 1.0 leaves RoomClassifierV2's values unchanged.
     */
    private static class BeaconInfo {
        public Poi poi;
        public Location location;
        public double decay;

        public BeaconInfo() {
            this.poi = null;
            this.location = null;
            this.decay = 1.0;
        }

        public BeaconInfo(Poi poi, Location location, double decay) {
            this.poi = poi;
            this.location = location;
            this.decay = decay;
        }
    }

    /**
     * Reads the site's beacon database under Config.storage.dataPath and resolves each beacon's
     * poi through Config.area.pois. The path is fixed when the repo is built, from the site name
     * Client reports at that moment.
     */
    private class BeaconRepo {
        private String siteName = Client.GetSiteName();
        private String dbPath = Config.storage.dataPath + "/" + siteName + "/beacon/texaco.db";
        private Map<GridCell, BeaconInfo> beaconInfos;
        private ReadOnlyRepository<Poi> poiRepo;

        public BeaconRepo() {
            this.beaconInfos = new HashMap<GridCell, BeaconInfo>();
            this.poiRepo = Config.area.pois;
        }

        /**
         * Returns database area ids mapped to their level_code strings, and registers level_code
         * to name as the English texts for Location. The texts are registered even when reading
         * fails, then from an empty map.
         */
        private Map<Integer, String> loadAreaNames() {
            Map<Integer, String> areaIdMap = new HashMap<Integer, String>();
            Map<String, String> enAreaNameMap = new HashMap<String, String>();

            // openOrCreateDatabase creates an empty file when none exists. The query then
            // throws, and the catch yields no rows; the database is closed either way.
            try (SQLiteDatabase db =
                        SQLiteDatabase.openOrCreateDatabase(new File(dbPath),
                                null);
                 Cursor cursor = db.rawQuery("select * from Areas", null)) {

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Integer areaId = cursor.getInt(cursor
                                .getColumnIndex("_id"));
                        String areaStringId = cursor.getString(cursor
                                .getColumnIndex("level_code"));
                        String areaName =
                                cursor.getString(cursor.getColumnIndex("name"));

                        areaIdMap.put(areaId, areaStringId);
                        enAreaNameMap.put(areaStringId, areaName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            LocaleText.SetTextsFor(Location.class, Locale.ENGLISH, enAreaNameMap);
            return areaIdMap;
        }

        /**
         * Builds a new map from the Beacons table keyed by GridCell(major, minor); a repeated pair
         * keeps the last row. Any exception, such as a minor that does not parse as an integer,
         * ends reading at that row and returns the rows read so far. An area id missing from Areas
         * gives a Location with a null area id.
         */
        private Map<GridCell, BeaconInfo> loadBeacons() {
            Map<GridCell, BeaconInfo> beaconMap = new HashMap<>();

            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
                 Cursor cursor = db.rawQuery("select * from Beacons", null)) {

                // Cache all area names.
                Map<Integer, String> areaIdMap = loadAreaNames();

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int major = cursor.getInt(cursor.getColumnIndex("major"));
                        int minor = Integer.parseInt(cursor.getString(cursor.getColumnIndex("minor")));
                        GridCell gc = new GridCell(major, minor);

                        double xLoc = cursor.getDouble(cursor.getColumnIndex("xLocation"));
                        double yLoc = cursor.getDouble(cursor.getColumnIndex("yLocation"));

                        int beaconAreaId = cursor.getInt(cursor.getColumnIndex("areaId"));
                        String areaStringID = areaIdMap.get(beaconAreaId);
                        Location loc = new Location(xLoc, yLoc, areaStringID);

                        double decay = cursor.getDouble(cursor.getColumnIndex("decay"));
                        int poiId = cursor.getInt(cursor.getColumnIndex("relatedPOI"));
                        Poi poi = poiRepo.getById(Integer.toString(poiId));

                        BeaconInfo info = new BeaconInfo(poi, loc, decay);
                        beaconMap.put(gc, info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return beaconMap;
        }

        /**
         * The poi repository must be initiated first because each beacon row resolves its poi
         * through it. The map is replaced rather than filled, so holders of the old map, such as
         * DangerClassifier if initialized earlier, keep the old contents.
         */
        public void load() {
            this.poiRepo.initiate();
            this.beaconInfos = loadBeacons();
        }

        public BeaconInfo getBeaconInfo(GridCell gc) {
            return beaconInfos.get(gc);
        }

        /**
         * A linear scan that returns the first poi flagged is_corridor whose area_id string equals
         * areaId, or null when none matches.
         */
        public Poi getCorridorPoi(String areaId) {
            for (Poi p: poiRepo.getAll()) {
                if (p.getInformationAsBoolean("is_corridor") && p.getInformationAsString("area_id").equals(areaId))
                    return p;
            }

            return null;
        }
    }

    /**
     * Optional observer given through the Inspector param. Each round it gets the floor-filtered
     * estimates, then each classifier's result keyed by getName, both as the engine's own map
     * objects.
     */
    public interface Inspector {
        void onClassifierResult(Map<String, Classification> resultList);

        void onBeaconStat(Map<GridCell, Estimate> beaconStat);
    }

}
