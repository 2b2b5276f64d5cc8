/*
 * Receives one Localizer.Estimate, the type that Localizer.locate returns.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

public interface EstimateCallback {
    void onEstimate(Localizer.Estimate estimate);
}
