/*
 * One timestamped magnetic sample with a toString that prints the values in parentheses, separated
 * by commas.
 */
package brabenia.lbsofflineclient.model;

/**
 * A timestamp and one float per signal, printed as a tuple.
 */
public class MagneticData {
    public long timestamp;
    public float[] values;

    @Override
    public String toString() {
        String str = "(";
        // values must hold at least one element, since the last one is read directly. Output looks
        // like (1.0,2.0,3.0).
        for (int i = 0; i < values.length - 1; ++i)  str += values[i] + ",";
        return str + values[values.length - 1] + ")";
    }
}
