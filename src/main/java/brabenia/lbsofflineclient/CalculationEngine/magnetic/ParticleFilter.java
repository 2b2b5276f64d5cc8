/*
 * Scores a fixed set of reference points against each incoming three-value reading and keeps the
 * best candidates. The constructor loads the points and one neighbor list per point from files
 * named in Config, then sets every weight to 1. Each update multiplies a point's closeness to the
 * reading by the largest weight among its neighbors, rescales the results and stores them as the
 * next weights. selectTopPlaces then groups the floor locations of the highest-scoring points by
 * area label, and resetWeights returns to the starting state.
 */
package brabenia.lbsofflineclient.CalculationEngine.magnetic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import brabenia.lbsofflineclient.model.Position;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.util.LineFile;

public class ParticleFilter {
    /**
     * Fixed-length float array indexed by point index; the three instances below are all created
     * with the length of points.
     */
    private class WeightVector {
        private float [] values;

        public WeightVector(int length) {
            values = new float[length];
        }

        public void set(int index, float value) {
            values[index] = value;
        }

        public float get(int index) {
            return values[index];
        }
    }

    private List<Position> points;
    private List<ArrayList<Integer>> neighbors = new ArrayList<>();

    /**
     * likelihoods holds the last reading's kernel values, scores the last computed products (read
     * by selectTopPlaces), and weights the values the next update builds on.
     */
    private WeightVector scores = null, weights = null, likelihoods = null;

    public ParticleFilter() {
        // Order matters: the vectors below are sized from points, so loadPoints must run first; if
        // a file fails to load, the sizes reflect only the lines read before the failure.
        loadPoints(); loadNeighbors();
        likelihoods = new WeightVector(points.size());
        scores      = new WeightVector(points.size());
        weights     = new WeightVector(points.size());
        for (int i = 0;i < points.size(); i++) {
            weights.set(i, 1.0f);
            scores.set(i, 1.0f);
        }
    }

    public void update(Position position) {
        for (int i = 0;i < points.size(); i++) {
            // Closeness of the reading to point i, e.g. a distance of 3 gives likelihood 1/(3+1) =
            // 0.25.
            float diff = distance(position, points.get(i));
            float likelihood = kernel(diff);
            likelihoods.set(i, likelihood);
        }

        float max = Float.MIN_VALUE;
        // 计算分数
        for (int i = 0;i < points.size(); i++) {
            float maxNeighborWeight = Float.MIN_VALUE;
            // Neighbors line i belongs to point i, and every index in it must be a valid point
            // index; a point with an empty line keeps Float.MIN_VALUE here.
            for (int j: neighbors.get(i)) {
                maxNeighborWeight = Math.max(weights.get(j), maxNeighborWeight);
            }
            // The product carries the best weight forward, so a point scores high only if a
            // neighboring point scored high on the previous update.
            float val = maxNeighborWeight * likelihoods.get(i);
            scores.set(i, val);
            max = Math.max(max, val);
        }

        // 连乘操作损失精度的问题
        boolean tooSmall = (max < 1.0e-20f), tooLarge = (max > 1.0e20f);
        // Repeated products drift toward float underflow or overflow; dividing all scores by the
        // same constant keeps their order, e.g. a max of 3e-21 becomes 0.3.
        if (tooSmall) {
            for (int i = 0;i < points.size(); i++) {
                scores.set(i, scores.get(i) / 1.0e-20f);
            }
        } else if (tooLarge) {
            for (int i = 0;i < points.size(); i++) {
                scores.set(i, scores.get(i) / 1.0e20f);
            }
        }

        // Scores become the weights for the next update, while scores itself stays for
        // selectTopPlaces.
        for (int i = 0;i < points.size(); i++) {
            weights.set(i, scores.get(i));
        }
    }

    public Map<String, List<GeoPoint>> selectTopPlaces() {
        // Min-heap of point indices ordered by score.
        PriorityQueue<Integer> queue = new PriorityQueue<>(Config.area.models.topPotentialCount + 1, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                float s1 = scores.get((int) o1), s2 = scores.get((int) o2);
                return Float.compare(s1, s2);
            }
        });

        for (int i = 0; i < points.size(); i++) {
            queue.add(i);
            // Once the heap holds topPotentialCount + 1 entries the lowest is dropped, so the
            // topPotentialCount highest remain; e.g. with a count of 3 and scores 5, 1, 4, 2,
            // index 1 is removed after the fourth add.
            if (queue.size() == Config.area.models.topPotentialCount + 1)
                queue.poll();
        }

        Map<String, List<GeoPoint>> result = new HashMap<>();
        // Each configured floor gets a list even if it stays empty; points labeled with any other
        // area are skipped below, and list order follows heap iteration, not score.
        for (String area : Config.area.floors) {
            result.put(area, new ArrayList<GeoPoint>());
        }

        for (int i: queue) {
            GeoPoint floor = points.get(i).floor;
            List<GeoPoint> list = result.get(floor.getLabel());
            if (list != null)
                list.add(floor);
        }

        return result;
    }

    public void resetWeights() {
        // With every weight at 1, the next update's scores equal the likelihoods alone.
        for (int i = 0; i < points.size(); i++) {
            weights.set(i, 1.0f);
            scores.set(i, 1.0f);
        }
    }

    private void loadPoints() {
        points = new ArrayList<>();
        try {
            // Each line holds seven space-separated columns: three floats, an unused float,
            // longitude, latitude and area label; a malformed line throws and ends loading,
            // keeping the points already added.
            for (String line: new LineFile(Config.area.models.pointsPath(), LineFile.AccessMode.read).readLines()) {
                String [] values = line.split(" ");
                float x = Float.parseFloat(values[0]), y = Float.parseFloat(values[1]),
                        accuracy = Float.parseFloat(values[2]);
                // direction column: parsed but not used
                Float.parseFloat(values[3]);
                double lon = Double.parseDouble(values[4]), lat = Double.parseDouble(values[5]);
                String area = values[6];
                GeoPoint p = new GeoPoint(lon, lat);
                p.setLabel(area);
                Position position = new Position(x, y, accuracy, p);
                points.add(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadNeighbors() {
        String path = Config.area.models.neighborsPath();
        try {
            // One line per point, in the same order as the points file, each holding integer point
            // indices.
            for (String line: new LineFile(path, LineFile.AccessMode.read).readLines()) {
                String [] values = line.split(" ");
                ArrayList<Integer> list = new ArrayList<>();
                for (String value: values) {
                    list.add(Integer.parseInt(value));
                }
                neighbors.add(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static float kernel(float diff) {
        // Maps distance 0 to 1 and falls toward 0 as the distance grows.
        return 1.0f / (Math.abs(diff) + 1.0f);
    }

    private static float distance(Position p1, Position p2) {
        // Euclidean distance that treats positionX, positionY and accuracy as three coordinates.
        float dx = p1.positionX - p2.positionX,
                dy = p1.positionY - p2.positionY,
                dz = p1.accuracy - p2.accuracy;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
