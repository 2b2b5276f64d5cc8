/*
 * Scores how alike two Wi-Fi reading lists are, using the cosine between their AP value vectors.
 * Both lists become label-to-value maps, and each value is converted with MacUtils.dbmToPower. An
 * AP seen in only one list is paired with 0. The result is held within [0, 1], and an exception is
 * thrown if it falls outside.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brabenia.lbsofflineclient.model.LabeledReading;

public class CosineSimilarity {
    private static class ValuePair {
        public ValuePair(double first, double second) {
            this.first = first;
            this.second = second;
        }

        public double first;
        public double second;
    }

    // convert dBm to power values
    public static double similarity(List<LabeledReading> u, List<LabeledReading> v, double threshold) throws Exception {
        // When one list has duplicate labels, the last reading's value wins, because apScores
        // overwrites the map entry.
        Map<String, Double> a = apScores(u);
        Map<String, Double> b = apScores(v);
        List<ValuePair> vals = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        int same = 0;
        for (Map.Entry<String, Double> entry : a.entrySet()) {
            if (b.containsKey(entry.getKey())) {
                vals.add(new ValuePair(MacUtils.dbmToPower(entry.getValue()), MacUtils.dbmToPower(b.get(entry.getKey()))));
                keys.add(entry.getKey());
                ++same;
            } else {
                vals.add(new ValuePair(MacUtils.dbmToPower(entry.getValue()), 0));
            }
        }
        // The threshold filters only APs that appear in v alone; APs that appear in u alone always
        // count, so swapping u and v can change the result.
        for (Map.Entry<String, Double> entry : b.entrySet()) {
            if (entry.getValue() > threshold) {
                if (!keys.contains(entry.getKey())) {
                    vals.add(new ValuePair(0, MacUtils.dbmToPower(entry.getValue())));
                }
            }
        }
        if (same == 0)//同时有同一个ap的相似度 最低为0
            return 0;
        double sim = cosine(vals);
        // Rounding can put the result slightly outside [0, 1]. Values within 1e-6 of a bound are
        // set to that bound, and larger errors throw.
        if (Math.abs(sim - 0) < 1E-6) {
            sim = 0;
        } else if (sim < 0) {
            throw new Exception("cosine similarity becomes < 0");
        }
        if (Math.abs(sim - 1) < 1E-6) {
            sim = 1;
        } else if (sim > 1) {
            throw new Exception("cosine similarity becomes > 1");
        }
        return sim;
    }
    public static Map<String, Double> apScores(List<LabeledReading> u) {
        Map<String, Double> m = new HashMap<>();
        for (LabeledReading r : u) {
            m.put(r.getLabel(), r.getValue());
        }
        return m;
    }
    private static double cosine(List<ValuePair> values) {
        double sumA = 0, sumB = 0, sumAB = 0;
        for (ValuePair val : values) {
            sumA += val.first * val.first;
            sumB += val.second * val.second;
            sumAB += val.first * val.second;
        }
        // For pairs (1,1) and (1,0): sumA is 2, sumB is 1 and sumAB is 1, which gives 1/sqrt(2),
        // about 0.707.
        return sumAB / Math.sqrt(sumA * sumB);
    }
}
