/*
 * Predicts the floor for one WiFi scan with a libsvm probability model. The constructor reads
 * aps.txt to map each normalized MAC to a 1-based feature index and then loads floor.model, so the
 * model is kept only if both steps succeed. classify turns each scan reading whose MAC is a known
 * feature into a value between 0 and 1 by rescaling its dBm. It asks libsvm for one probability
 * per class and picks the most probable label. It then maps that label to a floor name and applies
 * the Config.area.svm threshold rules.
 */
package brabenia.lbsofflineclient.CalculationEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import brabenia.lbsofflineclient.CalculationEngine.wifi.MacUtils;
import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.LineFile;
import brabenia.lbsofflineclient.util.Logger;
import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

/**
 * Classifies the floor from a WiFi scan with a libsvm model found in the site's "svm" folder:
 * floor.model (trained with probability estimates, -b 1; class labels are indices into
 * Config.area.floors) and aps.txt (one MAC per line; line i is feature index i+1, blank lines
 * skipped). Not ready when either file is missing or fails to load.
 */
public class FloorClassification {
    private static final String TAG = "FloorClassification";
    /**
     * Stays null on any failure, so isReady and classify both depend on it being set last.
     */
    private svm_model model = null;
    /**
     * Filled once by the constructor and only read afterwards.
     */
    private Map<String, Integer> featureIndex = new HashMap<>();

    public FloorClassification() {
        try {
            String dir = Config.area.folder() + "/svm/";
            File modelFile = new File(dir + "floor.model");
            File apsFile = new File(dir + "aps.txt");
            if (!modelFile.isFile() || !apsFile.isFile()) {
                Logger.debug(TAG, "No SVM model in " + dir);
                return;
            }
            // The index counts every usable line, duplicates included, so feature numbers follow
            // line positions. Example: lines a, b, a, c give a=1, b=2, c=4.
            int index = 1;
            for (String line : new LineFile(apsFile.getPath(), LineFile.AccessMode.read).readLines()) {
                String mac = MacUtils.normalizeMac(line);
                if (mac == null || mac.isEmpty()) continue;
                // A repeated MAC keeps the index of its first line.
                if (!featureIndex.containsKey(mac)) {
                    featureIndex.put(mac, index);
                }
                ++index;
            }
            // Loaded after the AP list, so an empty or unreadable list already leaves model null
            // before the model is accepted.
            svm_model loaded = svm.svm_load_model(modelFile.getPath());
            // Without probability estimates svm_predict_probability would not fill the array that
            // classify ranks.
            if (featureIndex.isEmpty() || svm.svm_check_probability_model(loaded) != 1) {
                Logger.debug(TAG, "SVM model has no APs or no probability estimates");
                return;
            }
            model = loaded;
        } catch (Exception e) {
            Logger.debug(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return model != null;
    }

    /**
     * Returns {floor, probability, suffix} for the most probable floor. At or above
     * Config.area.svm.confidenceThreshold the suffix is ""; below it the result is null when
     * Config.area.svm.bypassWhenUnclassified, else the floor with suffix "?". Also null when not
     * ready, when no AP of the scan is a feature, or when the label is not a floor index.
     */
    public Object[] classify(Path observation) {
        if (model == null || observation == null) {
            return null;
        }
        // Sorted by index, as libsvm expects; a MAC seen twice keeps its last value.
        TreeMap<Integer, Double> features = new TreeMap<>();
        for (LabeledReading r : observation.readings) {
            // Scan MACs are normalized the same way as aps.txt lines, so case and '-' separators
            // still match; unknown APs are ignored.
            Integer index = featureIndex.get(MacUtils.normalizeMac(r.getLabel()));
            if (index != null) {
                // -100 dBm maps to 0 and 0 dBm to 1.
                features.put(index, Math.max(0.0, Math.min(1.0, (r.getValue() + 100.0) / 100.0)));
            }
        }
        if (features.isEmpty()) {
            return null;
        }
        svm_node[] nodes = new svm_node[features.size()];
        int n = 0;
        for (Map.Entry<Integer, Double> entry : features.entrySet()) {
            nodes[n] = new svm_node();
            nodes[n].index = entry.getKey();
            nodes[n].value = entry.getValue();
            ++n;
        }
        // libsvm fills the probability array in the order of svm_get_labels, so probabilities[i]
        // belongs to labels[i].
        int classes = svm.svm_get_nr_class(model);
        int[] labels = new int[classes];
        svm.svm_get_labels(model, labels);
        double[] probabilities = new double[classes];
        svm.svm_predict_probability(model, nodes, probabilities);
        int best = 0;
        // A strict greater-than keeps the lowest index among equal probabilities.
        for (int i = 1; i < classes; ++i) {
            if (probabilities[i] > probabilities[best]) best = i;
        }
        int floorIndex = labels[best];
        if (floorIndex < 0 || floorIndex >= Config.area.floors.size()) {
            return null;
        }
        String floor = Config.area.floors.get(floorIndex);
        double p = probabilities[best];
        // Example with the default threshold 0.6: p = 0.72 returns the floor with ""; p = 0.55
        // returns null while bypassWhenUnclassified is true, else the floor with "?".
        if (p >= Config.area.svm.confidenceThreshold) {
            return new Object[] { floor, p, "" };
        }
        return Config.area.svm.bypassWhenUnclassified ? null : new Object[] { floor, p, "?" };
    }
}
