/*
 * Turns raw magnetic-field and gravity sensor events into orientation-independent magnetic
 * readings, feeds them to a ParticleFilter and broadcasts its top places to listeners. Sensor
 * callbacks append samples to pending lists under locks. Each periodic onTick swaps those lists
 * out, pairs every magnetic sample with gravity interpolated at its timestamp, and converts the
 * pair into magnitude, vertical and north components. While MotionDetector reports movement, each
 * tick's readings are averaged into one; otherwise a running mean over every reading since the
 * last moving tick is sent. requestReset marks the filter weights for reset before the next batch
 * is processed.
 */
package brabenia.lbsofflineclient.CalculationEngine.magnetic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import brabenia.lbsofflineclient.CalculationEngine.ThrottledLoop;
import brabenia.lbsofflineclient.CalculationEngine.motion.MotionDetector;
import brabenia.lbsofflineclient.model.InertialData;
import brabenia.lbsofflineclient.model.MagneticData;
import brabenia.lbsofflineclient.model.Position;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.util.Logger;

/**
 * A locator based on sensor data, only support Magnetic and Gravity data.
 * 继承了{@code ThrottledLoop}，所以有能力控制循环的运行次数。
 */

public class SensorLocator extends ThrottledLoop {
    private SensorManager sensorManager;
    private MagneticListener magneticListener;
    private GravityListener gravityListener;
    /**
     * Each lock guards only its matching pending list, which the sensor callbacks append to and
     * onTick replaces.
     */
    private final Object magneticLock = new Object(), accelLock = new Object();
    /**
     * Sensor callbacks append to the pending lists under their locks. The buffers are touched only
     * by onTick.
     */
    private List<MagneticData> pendingMagnetic = new ArrayList<>(), magneticBuffer = new ArrayList<>();
    private List<InertialData> pendingAccel = new ArrayList<>(), accelBuffer = new ArrayList<>();
    /**
     * Aligned readings not yet averaged.
     */
    private List<MagneticData> window = new ArrayList<>();

    /**
     * Static, so it is shared by all instances; onTick overwrites it while moving.
     */
    private static int windowSize = 15;

    private ParticleFilter filter;

    // 确保重置操作在位置计算之前进行的标志变量
    private boolean resetPending = false;
    /**
     * Running component sums of aligned readings while still; count is how many have been summed.
     */
    private MagneticData accumulator;
    private int count = 0;

    private List< ResultListener > listeners = new ArrayList<>();

    /**
     * 锁频，周期为 500 ms。
     */
    public SensorLocator( Context context ) {
        super(500);
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // lock the frequency
        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magneticListener = new MagneticListener();
        // The rate argument is in microseconds, so both sensors are requested at a 20 ms period.
        sensorManager.registerListener(magneticListener, magneticSensor, 20000);

        Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gravityListener = new GravityListener();
        sensorManager.registerListener(gravityListener, gravitySensor, 20000);

        // Constructing the filter reads its model files here, in the constructor.
        filter = new ParticleFilter();

        accumulator = new MagneticData();
        accumulator.values = new float[3];
    }

    @Override
    public void resume() {
        // Drops samples queued before the pause so they are not aligned with new ones; the aligned
        // window and the accumulator are kept.
        clearBuffers();
        super.resume();
    }

    public void restart() {
        // Unlike resume, the buffers are kept, and the filter weights are reset before the next
        // non-empty batch.
        requestReset();
        super.resume();
    }

    public void requestReset() {
        resetPending = true;
    }

    public void addListener( ResultListener listener ) {
        listeners.add(listener);
    }

    @Override
    public void terminate() {
        // Both listeners are unregistered so that sensor callbacks stop along with the loop.
        sensorManager.unregisterListener(magneticListener);
        sensorManager.unregisterListener(gravityListener);
        super.terminate();
    }

    @Override
    protected void onTick() {
        List<MagneticData> mag_list;
        synchronized (magneticLock) {
            // The pending list is swapped for a new one inside the lock, so callbacks wait only
            // for the swap, not for processing.
            mag_list = pendingMagnetic;
            pendingMagnetic = new ArrayList<>();
        }
        magneticBuffer.addAll(mag_list);

        List<InertialData> acc_list;
        synchronized (accelLock) {
            acc_list = pendingAccel;
            pendingAccel = new ArrayList<>();
        }
        accelBuffer.addAll(acc_list);

        // Only magnetic samples with gravity on both sides are aligned; the rest stay buffered for
        // later ticks.
        List<MagneticData> aligned = alignSamples();
        window.addAll(aligned);

        // If people are moving, process the collected samples immediately
        if (MotionDetector.moving.get()) {
            // windowSize becomes the whole window, so limit equals its size and averageWindows
            // yields one mean of every aligned reading; an empty window dispatches nothing.
            windowSize = window.size();
            if (windowSize == 0)
                return;
            int limit = (window.size() / windowSize) * windowSize;
            List<MagneticData> sub = averageWindows(window.subList(0, limit));
            dispatchResults(sub);
            // The averaged readings are removed and the still-mode sums start over.
            window.subList(0, limit).clear();
            resetAccumulator();
        } else {
            // while people are not moving, we need to collect more data
            for (MagneticData sample: window) {
                for (int k = 0; k < accumulator.values.length; k++)
                    accumulator.values[k] += sample.values[k];
                count++;
            }
            // No aligned sample yet: nothing to average.
            if (count == 0)
                return;
            MagneticData sample = new MagneticData();
            sample.values = new float[]{accumulator.values[0] / count, accumulator.values[1] / count, accumulator.values[2] / count};
            List<MagneticData> res = new ArrayList<>();
            res.add(sample);
            dispatchResults(res);
            // Emptying the window makes each reading count in the sums only once.
            window.clear();
        }
    }

    private void clearBuffers() {
        synchronized (magneticLock) {
            pendingMagnetic.clear();
        }
        magneticBuffer.clear();
        synchronized (accelLock) {
            pendingAccel.clear();
        }
        accelBuffer.clear();
    }

    private void resetAccumulator() {
        accumulator.values[0] = accumulator.values[1] = accumulator.values[2] = 0.0f;
        count = 0;
    }

    // 将重力和磁场的样本匹配。
    private List<MagneticData> alignSamples() {
        List<MagneticData> aligned = new ArrayList<>();
        // Alignment needs at least one sample of each kind.
        if (magneticBuffer.isEmpty() || accelBuffer.isEmpty())
            return aligned;
        int mag_i = 0, acc_last = 0;

        for (; mag_i < magneticBuffer.size(); mag_i++) {
            MagneticData magnetic = magneticBuffer.get(mag_i);
            long magnetic_time = magnetic.timestamp;

            // skip magnetic samples older than the current gravity sample
            if (magnetic_time < accelBuffer.get(acc_last).timestamp)
                continue;
            // iter scans forward for the first gravity sample newer than the magnetic one while
            // acc_last trails it by one, so when found the two bracket magnetic_time.
            boolean found = false; int iter = acc_last + 1;
            for (; iter < accelBuffer.size(); iter++) {
                if (accelBuffer.get(acc_last).timestamp <= magnetic_time
                        && magnetic_time < accelBuffer.get(iter).timestamp) {
                    found = true;
                    break;
                }
                acc_last ++;
            }
            // No later gravity sample exists yet, so this and the following magnetic samples wait
            // for the next tick.
            if (!found) break;

            // the two gravity samples around the magnetic sample
            InertialData idata1 = accelBuffer.get(acc_last), idata2 = accelBuffer.get(iter);
            // linear interpolation
            float scale = (float)(magnetic_time - idata1.timestamp) * 1.0f / (idata2.timestamp - idata1.timestamp);

            // Example: gravity 9.0 at t=100 and 9.4 at t=120 with a magnetic sample at t=105 give
            // scale 0.25 and 9.1; the bracketing check makes idata2's timestamp strictly larger,
            // so the divisor is never zero.
            float g[] = new float[3];
            for (int i = 0; i < idata1.values.length; i++)
                g[i] = (idata2.values[i] - idata1.values[i]) * scale + idata1.values[i];

            // compute the orientation-adjusted magnetic sample
            InertialData idata = new InertialData();
            idata.values = g;
            idata.timestamp = magnetic_time;
            MagneticData res = computeOrientation(magnetic, idata);
            if (res != null) {
                aligned.add(res);
            }
        }
        // Consumed magnetic samples are dropped, including those skipped as older than all
        // gravity; gravity keeps the sample at acc_last, which may bracket later magnetic ones.
        accelBuffer.subList(0, acc_last).clear();
        magneticBuffer.subList(0, mag_i).clear();

        return aligned;
    }

    private List<MagneticData> averageWindows(List<MagneticData> windows) {
        List<MagneticData> list = new ArrayList<>();
        float xMean = 0, yMean = 0, zMean = 0; long tMean = 0;
        // Averages every consecutive group of windowSize readings, timestamps included; a trailing
        // partial group is left out.
        for (int i = 0; i != windows.size();) {
            MagneticData sample = windows.get(i);
            xMean += sample.values[0];
            yMean += sample.values[1];
            zMean += sample.values[2];
            tMean += sample.timestamp;

            ++i;
            if ((i % windowSize) != 0) continue;
            else {
                MagneticData res = new MagneticData();
                res.values = new float[] { xMean / windowSize, yMean / windowSize, zMean / windowSize };
                res.timestamp = tMean / windowSize;

                xMean = 0; yMean = 0; zMean = 0; tMean = 0;
                list.add(res);
            }
        }
        return list;
    }

    private MagneticData computeOrientation(MagneticData magnetic, InertialData accel) {
        float R[] = new float[9];
        float I[] = new float[9];
        MagneticData res = new MagneticData();

        float g[] = accel.values;
        float gm[] = magnetic.values;
        // getRotationMatrix fails on degenerate inputs such as near free fall, and the reading is
        // then dropped.
        if (SensorManager.getRotationMatrix(R, I, g, gm)) {
            float mx = gm[0], my = gm[1], mz = gm[2];

            // x is the total field strength, y the projection on the world up axis (third row of
            // R) and z the projection on the north axis (second row), so the reading does not
            // depend on how the device is held.
            float x = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            float y = mx * R[6] + my * R[7] + mz * R[8];
            float z = mx * R[3] + my * R[4] + mz * R[5];

            res.values = new float[] { x, y, z };
            res.timestamp = magnetic.timestamp;
        } else
            return null;
        return res;
    }

    private void dispatchResults(List<MagneticData> windows) {
        // An empty batch leaves resetPending set for a later batch.
        if (windows.isEmpty()) return;
        if (resetPending) {
            resetPending = false;
            filter.resetWeights();
        }

        for (int i = 0; i < windows.size(); i++) {
            // check time cost.
            long current = System.currentTimeMillis();
            // If 400 ms or more have passed since the inherited lastRunTime, the remaining
            // readings are skipped, but top places are still selected and sent.
            if (current - lastRunTime >= 400L) {
                Logger.debug("MyMagneticEngine", "Warning: Calculation time may be not enough for " +
                        "{@code genResultLocation()}, we need to break here. " +
                        "You can also give more time for calculation, or change the PAA value.");
                break;
            }
            MagneticData sample = windows.get(i);
            // The three components go into the constructor slots that loadPoints fills from the
            // first three columns of the model points.
            Position position = new Position(sample.values[0], sample.values[1], sample.values[2], null);
            System.currentTimeMillis();
            filter.update(position);
            System.currentTimeMillis();
        }
        System.currentTimeMillis();
        // Every listener receives the same map instance.
        Map<String, List<GeoPoint>> result = filter.selectTopPlaces();
        System.currentTimeMillis();
        // using broadcast idiom
        for (ResultListener listener: listeners) {
            listener.onResults(result);
        }
    }

    private class GravityListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int state) { }

        public void onSensorChanged(SensorEvent event) {
            // Events arriving while the loop is not running are discarded.
            if (!SensorLocator.this.isRunning())
                return;
            // The first three values are copied because Android may reuse a SensorEvent's array
            // after the callback returns.
            float[] g = {event.values[0], event.values[1], event.values[2]};
            long timestamp = event.timestamp;

            InertialData idata = new InertialData();
            idata.values = g;
            idata.timestamp = timestamp;

            synchronized (accelLock) {
                pendingAccel.add(idata);
            }
        }
    }

    private class MagneticListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int state) { }

        public void onSensorChanged(SensorEvent event) {
            if (!SensorLocator.this.isRunning())
                return;

            // Same copying and locking as GravityListener, but into the magnetic pending list.
            float[] vs = {event.values[0], event.values[1], event.values[2]};
            long timestamp = event.timestamp;

            MagneticData mdata = new MagneticData();
            mdata.values = vs;
            mdata.timestamp = timestamp;
            synchronized (magneticLock) {
                pendingMagnetic.add(mdata);
            }
        }
    }

}
