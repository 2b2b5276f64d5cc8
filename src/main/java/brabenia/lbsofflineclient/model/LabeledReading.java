/*
 * Labeled value with an optional time; the two-argument constructor stores -1 as the time, so
 * getTime callers must treat -1 as absent.
 */
package brabenia.lbsofflineclient.model;

public class LabeledReading {
    private String label;
    private double value;
    // -1 when no time is given
    private long time;

    public LabeledReading(String label, double value) {
        this.label = label;
        this.value = value;
        this.time = -1;
    }

    public LabeledReading(String label, double value, long time) {
        this.label = label;
        this.value = value;
        this.time = time;
    }

    public String getLabel() { return label; }
    public double getValue() { return value; }
    public long getTime() { return time; }
}
