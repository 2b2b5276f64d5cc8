/*
 * Timestamped float array for one inertial sample.
 */
package brabenia.lbsofflineclient.model;

/**
 * Plain holder: a timestamp and one float per signal.
 */
public class InertialData {
    public long timestamp;
    public float[] values;
}
