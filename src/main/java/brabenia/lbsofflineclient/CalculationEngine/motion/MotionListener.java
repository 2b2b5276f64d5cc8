/*
 * Callbacks that MotionDetector fires for each evaluated window: moving or still.
 */
package brabenia.lbsofflineclient.CalculationEngine.motion;

public interface MotionListener {
    void onStill();
    void onMoving();
}
