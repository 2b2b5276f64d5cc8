package brabenia.lbsofflineclient.CalculationEngine.motion;

import brabenia.lbsofflineclient.model.SignalVector;

/**
 * Each stage fills only the field it computes and leaves the others NaN; sample is null except for
 * points built from appended samples.
 */
public class AnalysisPoint {
    public AnalysisPoint(SignalVector sample, double magnitude, double average, double peak, double variance, double seconds)
    {
        this.sample = sample;
        this.magnitude = magnitude;
        this.average = average;
        this.peak = peak;
        this.variance = variance;
        this.seconds = seconds;
    }
    public SignalVector sample; // the original sample handed to appendSamples
    public double magnitude; // magnitude, NaN if the original sample was not handed to appendSamples
    public double average; // average
    public double peak; // peak
    public double variance; // variance
    public double seconds; // number of seconds since the first sample
}
