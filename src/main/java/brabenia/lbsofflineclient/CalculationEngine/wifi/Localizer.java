/*
 * Estimates the floor and a weighted set of fingerprints from one Wi-Fi observation. The
 * constructor merges every floor's fingerprints into one list and records each AP label found in
 * them. locate first drops unknown APs and ranks fingerprints by cosine similarity; the top ones
 * then vote for their floor. Each floor's vote goes through a per-floor ExponentialSmoother and is
 * discounted if that floor differs from the current one, and currentFloor switches only on a clear
 * majority. currentFloor, the smoothers and lastResult carry over between calls, so a result
 * depends on the observations that came before.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brabenia.lbsofflineclient.CalculationEngine.FloorClassification;
import brabenia.lbsofflineclient.CalculationEngine.motion.MotionDetector;
import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import brabenia.lbsofflineclient.model.PathSet;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.ExponentialSmoother;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.util.Logger;

public class Localizer {
    /**
     * This list holds all floors together; Candidate.index is a position in pathSet.getPaths().
     */
    private PathSet pathSet = new PathSet();
    private Set<String> knownApIds = new HashSet<>(); // track all AP labels found in training data
    private List<String> floorIds;
    private Map<String, ExponentialSmoother> decays; // for each floor id, the decay coefficient
    private Map<String, Integer> hitCounts;
    /**
     * The floor chosen by earlier calls, set by the first call and changed later only by the
     * majority test in locate.
     */
    private String currentFloor;
    private FloorClassification floorClassifier;
    private boolean floorDetectionEnabled;

    /**
     * Returned in place of a new estimate when the hold condition in locate applies.
     */
    private Estimate lastResult = null;

    /**
     * The default Estimate (null floor, empty collections, confidence 0) is what locate returns
     * when it cannot choose an area.
     */
    public class Estimate {
        public String floor = null;
        public List<GeoPoint> fingerprints = Collections.emptyList();
        public Map<GeoPoint, Double> weights = Collections.emptyMap();
        public double confidence = 0;

        public Estimate() {}

        public Estimate(String floor, List<GeoPoint> fingerprints, Map<GeoPoint, Double> weights,
                        double confidence) {
            this.floor = floor;
            this.fingerprints = fingerprints;
            this.weights = weights;
            this.confidence = confidence;
        }
    }

    /**
     * Candidates order by score from lowest to highest, so Collections.reverseOrder sorts the best
     * first.
     */
    private class Candidate implements Comparable {
        public int index;
        public double score;

        public Candidate(int index, double score) {
            this.index = index;
            this.score = score;
        }

        public int compareScore(@NonNull Candidate other)
        {
            return Double.compare(score, other.score);
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return compareScore((Candidate)o);
        }
    }

    public interface LocationListener {
        void onLocated(String floor, double floorConfidence, String currentFloor);
        void onApScores(Map<String, Double> scores);
        void onWeights(Map<GeoPoint, Double> weights, Map<GeoPoint, Double> weights2);
    }

    /**
     * Static, so all instances share it; when it is null, locate and rankCandidates skip the work
     * done only for it.
     */
    private static LocationListener listener;

    public Localizer() {
        // Any exception during setup is logged and not rethrown, so the object is still
        // constructed.
        try {
            floorIds = Config.area.floors;
            Map<String, PathSet> map = FingerprintLoader.load();
            for (PathSet pathSet : map.values()) {
                for (Path path : pathSet.getPaths()) { // 返回路径集合列表
                    this.pathSet.addPath(path);
                    for (LabeledReading r : path.readings) {
                        knownApIds.add(r.getLabel()); // collect all AP labels from training data
                    }
                }
            }
            decays = new HashMap<>();
            hitCounts = new HashMap<>();
            for (String id : Config.area.floors) {
                decays.put(id, new ExponentialSmoother(0.45)); // why 0.45?
                hitCounts.put(id, 0);
            }

            currentFloor = null;
            floorClassifier = new FloorClassification();
            floorDetectionEnabled = floorClassifier.isReady();
        } catch (Exception e) {
            Logger.debug("MyWiFiAlgo", "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Estimate locate(Path observation) {

        // 1. Filter observation AP IDs to only those present in training data

        filterKnownAps(observation);

        // 2. Predict floor using WiFi-based floor classifier
        String detectedFloor = null;
        // filterKnownAps replaces observation.readings in place, so the caller's Path, the
        // classifier and the ranking all see only APs found in the fingerprints.
        double floorConfidence = 0;
        if (floorDetectionEnabled) {
            // The classifier result goes only to the listener; the floor used for the estimate
            // comes from the vote below.
            Object[] floorPrediction = floorClassifier.classify(observation);
            if (floorPrediction != null) {
                // Elements 0 and 2 are joined to form the floor string, and element 1 is its
                // confidence.
                detectedFloor = (String) floorPrediction[0] + (String) floorPrediction[2];
                floorConfidence = (double) floorPrediction[1];
            }
        }
        Map<String, List<GeoPoint>> floorFingerprintMap = new HashMap<>();
        for (String id : floorIds) {
            floorFingerprintMap.put(id, new ArrayList<>());
        }
        Map<GeoPoint, Double> weights = new HashMap<>();
        Map<String, Double> areaScores = listener != null ? new HashMap<>() : null;
        String maxAreaId = null;
        // maxAreaScore starts at 0, so an area is chosen only if its smoothed score is positive;
        // otherwise maxAreaId stays null and an empty Estimate is returned.
        double maxAreaScore = 0;
        boolean floorChanged = false;
        try {
            double similarAreaFactor = 0.8;
            double impossibleAreaFactor = 0.5;
            double starvingAreaFactor = 0.7;

            List<Path> paths = pathSet.getPaths();// 返回路径集合
            double totalScore = 0;

            List<Candidate>[] scores = rankCandidates(observation);
            List<Candidate> density = scores[0];
            // Hits are counted on a copy, so hitCounts keeps its stored values. Only the first 5
            // hits in an area add to its score, which caps what one area gains from many similar
            // fingerprints.
            Map<String, Integer> tempHitCounts = new HashMap<>(hitCounts);
            Map<String, Double> tempAreaScores = new HashMap<>();
            for (Candidate cand : density) {
                Path path = paths.get(cand.index);
                List<GeoPoint> areaPoints = floorFingerprintMap.get(path.name);
                areaPoints.add(path.location);
                // Weights are keyed by a new GeoPoint that carries the floor name, and
                // TriangleWeighting looks them up with the fingerprint's own location object, so
                // matching depends on GeoPoint equality.
                weights.put(new GeoPoint(path.location.getX(), path.location.getY(), path.name), cand.score); // 临期点的位置 + 得分
                // 收集每个区域前5次投票的分数总和
                Integer hits = tempHitCounts.get(path.name);
                hits = hits == null ? 1 : hits + 1;
                tempHitCounts.put(path.name, hits);
                if (hits <= 5) {
                    Double s = tempAreaScores.get(path.name);
                    s = s == null ? cand.score : s + cand.score;
                    tempAreaScores.put(path.name, s);
                }
            }

            // 3. Combine area scores using decay smoothing
            for (Map.Entry<String, Integer> entry : tempHitCounts.entrySet()) {
                double areaScore = 0;
                // Every floor is visited because the copied hitCounts holds all of them; a floor
                // with no hits still passes 0 through its smoother.
                if (entry.getValue() > 0) // area has any hit
                {
                    areaScore = tempAreaScores.get(entry.getKey()); // total score of the first 5 hits
                }
                double areaScoreSmoothed = decays.get(entry.getKey()).smooth(areaScore);
                // Discounts apply only once currentFloor is known and listed. For example, with
                // floors [A, B, C] and A current, a smoothed 1.0 for B becomes 0.8 and for C
                // becomes 0.5.
                if (!entry.getKey().equals(currentFloor)) {
                    int currentFloorIdx = Config.area.floors.indexOf(currentFloor);
                    if (currentFloorIdx >= 0) {
                        int candFloorIdx = Config.area.floors.indexOf(entry.getKey());
                        int level = Math.abs(currentFloorIdx - candFloorIdx);
                        if (level != 1) { // floor distance too far
                            // 搜索未知的区域，为了避免误判，向下加权
                            areaScoreSmoothed *= impossibleAreaFactor;
                        } else { // adjacent floor
                            // 非当前区域的最接近的区域会也会有用户移动到这里的可能
                            areaScoreSmoothed *= similarAreaFactor;
                        }
                    }
                }
                totalScore += areaScoreSmoothed; // 记录总得分
                if (areaScoreSmoothed > maxAreaScore) {
                    maxAreaId = entry.getKey();
                    maxAreaScore = areaScoreSmoothed;
                }
                if (listener != null) {
                    areaScores.put(entry.getKey(), areaScoreSmoothed);
                }
            }
            if (listener != null) {
                areaScores.put("total score", totalScore);
            }
            // 4. Floor transition logic
            if (currentFloor == null) {
                // The first decision takes the top area outright, with no majority test.
                currentFloor = maxAreaId;
            } else {
                // Switch only on a clear majority: with a total of 2.0 the top area needs more
                // than 1.4. floorChanged records that the area just changed.
                if (maxAreaScore > totalScore * starvingAreaFactor) {
                    floorChanged = !currentFloor.equals(maxAreaId);
                    currentFloor = maxAreaId;
                } // else, not enough evidence to switch floor
            }
        } catch (Exception e) {
            // An exception from ranking or scoring is printed, and locate goes on with the state
            // reached so far, still notifying the listener.
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onLocated(detectedFloor, floorConfidence, currentFloor);
            listener.onApScores(areaScores); // 包含根据观测数据和指纹计算的相似度
            listener.onWeights(weights, Collections.emptyMap()); // 包含用于最终求解出线性权重的临近参考点及写参考点的权重
        }

        // 5. Compute position estimate using triangle weighting
        if (maxAreaId == null) { // no valid area
            return new Estimate();
        }
        // currentFloor can differ from maxAreaId when the majority test failed. Its points are
        // only that floor's fingerprints that made the top list in this call.
        if (floorFingerprintMap.containsKey(currentFloor)) { // validate area
            List<GeoPoint> areaPoints = floorFingerprintMap.get(currentFloor);
            Estimate current = new Estimate(currentFloor, areaPoints, weights,
                    TriangleWeighting.estimate(areaPoints, weights));
            // keep the last result when the floor did not change, a last result exists,
            // the user is not moving and the weighting is too weak
            // TODO tune the weighting algo threshold
            if (!floorChanged && lastResult != null && !MotionDetector.moving.get()) {
                // For example, a scale of 2 gives a threshold of 3, so the bound is 2.7 / 4.5 =
                // 0.6, and a confidence below 0.6 keeps the previous estimate.
                double threshold = Config.area.scales.get(currentFloor).floatValue() * 1.5;
                if (current.confidence < 2.7 / (threshold * threshold / 2)) {
                    return lastResult;
                }
            }
            lastResult = current;
        } else {
            return new Estimate(); // not valid area
        }
        return lastResult;
    }

    // top candidates by cosine similarity, and the similarities in the other direction
    private List<Candidate>[] rankCandidates(Path observation) throws Exception {
        // density holds fingerprints scoring above cosineThreshold, where healthyRssiThreshold
        // filters APs found only in the fingerprint. density2 holds every fingerprint scored the
        // other way with -75, and is filled only when a listener is set.
        List<Candidate> density = new ArrayList<>();
        List<Candidate> density2 = new ArrayList<>();
        List<Path> paths = pathSet.getPaths();// 返回路径集合
        for (int i = 0; i < paths.size(); ++i) {
            Path path = paths.get(i);// 获得区域i的路径信息（根据i循环）
            double sim1 = CosineSimilarity.similarity(observation.readings, path.readings,
                    Config.area.scan.healthyRssiThreshold); // 计算余玄相似度
            if (sim1 > Config.area.scan.cosineThreshold) {

                // 将随机路径i和观测数据点的相似度押入density向量
                density.add(new Candidate(i, sim1));
            }
            if (listener != null) { // calculate similarity in another direction
                double sim2 = CosineSimilarity.similarity(path.readings, observation.readings,
                        -75.0); // 计算余玄相似度
                density2.add(new Candidate(i, sim2));
            }
        }
        // topK is at most density.size(), so both subList calls stay in range, because density2
        // has one entry per fingerprint.
        int topK = Config.area.scan.topPotentialCount < density.size() ? Config.area.scan.topPotentialCount : density.size();
        Collections.sort(density2, Collections.reverseOrder());
        Collections.sort(density, Collections.reverseOrder());
        return new List[] { density.subList(0, topK), listener != null ? density2.subList(0, topK) : density2 };
    }

    /**
     * Readings keep their order. An observation with no known APs ends up empty, and similarity
     * then returns 0 for every fingerprint.
     */
    private void filterKnownAps(Path observation) {
        List<LabeledReading> filtered = new ArrayList<>();
        for (LabeledReading r : observation.readings) {
            if (knownApIds.contains(r.getLabel())) {
                filtered.add(r);
            }
        }
        observation.readings = filtered;
    }
}
