/*
 * Holds a mean value and its coverage; ordering compares only the mean, and the no-argument
 * constructor starts at the lowest finite double with zero coverage.
 */
package brabenia.lbsofflineclient.model;

public class Estimate implements Comparable {
    public double meanValue;
    public double coverage;

    @Override
    public int compareTo(Object o) {
        return compareScore((Estimate) o);
    }

    public Estimate() {
        this.meanValue = -Double.MAX_VALUE;
        this.coverage = 0.0;
    }

    public Estimate(double meanValue, double coverage) {
        this.meanValue = meanValue;
        this.coverage = coverage;
    }

    public int compareScore(Estimate other) {
        return Double.compare(meanValue, other.meanValue);
    }
}
