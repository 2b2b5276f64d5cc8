package brabenia.lbsofflineclient.model;

/**
 * Plain holder: a timestamp and one float per signal.
 */
public class Record {
    public long timestamp;
    public float[] values;
}
