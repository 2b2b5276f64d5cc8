/*
 * Decides from the linear acceleration sensor whether the device is moving. The sensor callback
 * queues samples under pendingLock, and each onTick takes the queue and appends each sample's
 * valueAt(1) and timestamp to parallel buffers. It then computes sliding averages and, for each
 * index whose window fits, the variance of a 41-sample window. A variance above a fixed threshold
 * sets the static moving flag and calls onMoving on each listener; otherwise it clears the flag
 * and calls onStill. The buffers are cleared once they pass 500 values, and pause and resume
 * unregister and re-register the sensor.
 */
package brabenia.lbsofflineclient.CalculationEngine.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import brabenia.lbsofflineclient.CalculationEngine.ThrottledLoop;
import brabenia.lbsofflineclient.model.SignalVector;
import brabenia.lbsofflineclient.util.GeometryUtils;

public class MotionDetector extends ThrottledLoop {
    private SensorManager sensorManager;
    private SensorListener sensorListener;
    private final Object pendingLock = new Object();
    /**
     * The sensor callback thread adds to this list and onTick replaces it with a new one; every
     * access holds pendingLock.
     */
    private List<SignalVector> pending = new ArrayList<>();
    /**
     * magnitudes and timestamps grow together, one entry per appended sample, so an index into one
     * refers to the same sample in the other.
     */
    private List<Double> magnitudes = new ArrayList<>();
    private List<Double> averages = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();
    private List<Integer> counts = new ArrayList<>();
    /**
     * Static, so every instance writes the same flag; Localizer reads it to decide whether to keep
     * its last estimate.
     */
    public static AtomicBoolean moving = new AtomicBoolean(false);

    /**
     * Long.MIN_VALUE means no sample has arrived since the last reset; the next sample's timestamp
     * becomes time zero for the seconds values.
     */
    private long firstTimestamp;
    /**
     * peakIndex and averageIndex are the first buffer indexes that detectPeaks and computeAverages
     * have not yet evaluated, so each index is evaluated once per reset.
     */
    private int peakIndex;
    private int averageIndex;

    private void reset() {
        firstTimestamp = Long.MIN_VALUE;
        peakIndex = 0;
        averageIndex = 0;

        magnitudes.clear();
        averages.clear();
        timestamps.clear();
        counts.clear();
        // pending is cleared under the lock because the sensor thread may add to it at the same
        // moment; the sensor callback never touches the other buffers.
        synchronized (pendingLock) {
            pending.clear();
        }
    }

    private class SensorListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The three axis values are copied out because Android may reuse a SensorEvent object
            // across callbacks.
            SignalVector v = new SignalVector();
            v.values = new float[]{event.values[0], event.values[1], event.values[2]};
            v.timestamp = event.timestamp;
            synchronized (pendingLock) {
                pending.add(v);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }
    }

    public MotionDetector(Context context) {
        super(100);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        sensorListener = new SensorListener();
        // 20000 is the sampling period in microseconds, which asks for about 50 samples per
        // second.
        sensorManager.registerListener(sensorListener, s, 20000);
    }

    @Override
    public void resume() {
        reset();
        // Registers again after a pause; registering a listener already registered does nothing.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 20000);
        super.resume();
    }

    @Override
    public void pause() {
        super.pause();
        // The sensor is unregistered until resume, and queued samples are dropped.
        sensorManager.unregisterListener(sensorListener);
        synchronized (pendingLock) {
            pending.clear();
        }
    }

    @Override
    public void terminate() {
        // The sensor is unregistered first, so it stops delivering samples before the base loop is
        // terminated.
        sensorManager.unregisterListener(sensorListener);
        super.terminate();
    }

    // Added from any thread while the worker notifies, hence copy-on-write.
    private List<MotionListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(MotionListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onTick() {
        List<SignalVector> pending;
        synchronized (pendingLock) {
            // Replacing the list holds the lock for only two assignments, and samples that arrive
            // afterwards go into the new list for the next tick.
            pending = this.pending;
            this.pending = new ArrayList<>();
        }
        if (pending.isEmpty()) {
            return;
        }
        List<AnalysisPoint> points = new ArrayList<>();
        // local variance and peak detection
        appendSamples(pending);
        computeAverages();
        points.addAll(detectPeaks());
        // Past 500 buffered values everything is cleared, including samples queued since the list
        // was taken, and window analysis starts again from index 0.
        if (magnitudes.size() > 500) {
            reset();
        }
    }

    // add the (raw) sample values to the buffers
    private List<AnalysisPoint> appendSamples(List<SignalVector> samples) {
        List<AnalysisPoint> output = new ArrayList<>();
        for (SignalVector sample : samples) {
            double magnitude = sample.valueAt(1);
            long timestamp = sample.timestamp;
            timestamps.add(timestamp);
            magnitudes.add(magnitude);
            if (firstTimestamp == Long.MIN_VALUE) {
                firstTimestamp = timestamp;
            }
            output.add(new AnalysisPoint(sample,
                    magnitude,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    (timestamp - firstTimestamp) / 1e9));
        }
        return output;
    }
    // compute local averages (purely from past data)
    private List<AnalysisPoint> computeAverages() {
        List<AnalysisPoint> output = new ArrayList<>();
        // An index is averaged only when i + 7 fits within the buffer, and the window start is
        // clipped at 0. For example, with 30 values and averageIndex 0, indexes 0 to 23 are
        // averaged and averageIndex becomes 24.
        for (int i = averageIndex; i < magnitudes.size(); ++i) {
            int windowBegin = Math.max(i - 7, 0);
            int windowEnd = i + 7;
            if (windowEnd > magnitudes.size()) {
                averageIndex = i;
                break;
            }
            double average = GeometryUtils.average(magnitudes, windowBegin, windowEnd);
            averages.add(average);
            // emit result
            output.add(new AnalysisPoint(null,
                    Double.NaN,
                    average,
                    Double.NaN,
                    Double.NaN,
                    (timestamps.get(i) - firstTimestamp) / 1e9));
        }
        return output;
    }
    // detect peaks (purely from past data)
    private List<AnalysisPoint> detectPeaks() {
        List<AnalysisPoint> output = new ArrayList<>();
        if ((magnitudes.isEmpty()) || (peakIndex == magnitudes.size())) {
            return output;
        }
        // This uses the same scheme with 20 samples on each side. With 30 values and peakIndex 0,
        // indexes 0 to 10 are evaluated and peakIndex becomes 11, so motion is decided only for
        // samples that already have 20 values after them.
        for (int i = peakIndex; i < magnitudes.size(); ++i) {
            int windowBegin = Math.max(i - 20, 0);
            int windowEnd = i + 20;
            if (windowEnd > magnitudes.size()) {
                peakIndex = i;
                break;
            }
            double variance = GeometryUtils.variance(magnitudes, windowBegin, windowEnd);
            double threshold = 0.461678;
            // Every evaluated index notifies every listener, so one tick can fire onMoving or
            // onStill many times, and the last evaluated index sets the final value of moving.
            if (variance > threshold) {
                // emit result
                output.add(new AnalysisPoint(null,
                        Double.NaN,
                        Double.NaN,
                       magnitudes.get(i),
                        Double.NaN,
                        (timestamps.get(i) - firstTimestamp) / 1e9));
                moving.set(true);
                for (MotionListener listener :
                        listeners) {
                    listener.onMoving();
                }
            }
            else
            {
                moving.set(false);
                for (MotionListener listener :
                        listeners) {
                    listener.onStill();
                }
            }
        }
        return output;
    }
}
