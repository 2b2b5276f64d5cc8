package brabenia.lbsofflineclient.util;

/**
 * Smooth a series of readings
 */
public class ExponentialSmoother {
    /* intermediate variable for smoothing the readings */
    private double smoothed;
    /* true until the first reading has been taken */
    private boolean firstReading = true;

    // the smoothing factor
    private double alpha;

    /**
     * Larger alpha gives more weight to the previous smoothed value and less to the new input.
     */
    public ExponentialSmoother(double alpha) {
        this.alpha = alpha;
    }

    /**
     * Exponential moving average filter,
     * It is only an approximation when the interval between two samples
     * is not constant.
     * @param input
     * @return smoothed input
     */
    public double smooth(double input) {
        // The first reading passes through unchanged. Later ones blend in: alpha 0.8, previous 10,
        // input 20 gives 12.
        if (!firstReading) {
            input = alpha * smoothed + (1 - alpha) * input;
        }
        smoothed = input;
        firstReading = false;
        return smoothed;
    }
}
