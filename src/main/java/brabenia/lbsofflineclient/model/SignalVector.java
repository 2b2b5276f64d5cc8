package brabenia.lbsofflineclient.model;

/**
 * Same layout as InertialData and MagneticData: a timestamp plus one float per signal.
 */
public class SignalVector {
    public float[] values;
    public long timestamp;

    /**
     * Widens the float to double; index must lie within values.
     */
    public double valueAt(int index) { return values[index]; }
}
