package tnl.sensorprocessing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Collects data from a fixed array of sensors. A sensor's index is its position in the constructor
 * array, and that same index selects its sampling period, publisher, listener and registered flag.
 */
public class SensorDataCollector {
    /**
     * Set default sampling period to SensorManager.SENSOR_DELAY_FASTEST
     */
    public static final int DEFAULT_SAMPLING_PERIOD = SensorManager.SENSOR_DELAY_FASTEST;
    public static final String TAG = "SensorDataCollector";

    /**
     * A valid trigger sensor type should be in this list: one-shot sensors only. The step
     * detector's special trigger mode is delivered through registerListener.
     */
    public static final List<Integer> TRIGGER_SENSOR_TYPES = Collections.unmodifiableList(
            Arrays.asList(Sensor.TYPE_SIGNIFICANT_MOTION));

    /**
     * User of this class is responsible for the validity of sensor list
     */
    private Sensor[] sensors;

    /**
     * Read only when a sensor is registered, so a change made while running takes effect at the
     * next start() or retry.
     */
    private int[] sampPeriod;
    /**
     * Each sensor should have a data publisher, the index number corresponds to
     * the sensor index in sensors[] array
     */
    private DataPublisher[] publishers;

    /*
     * Array of listener objects, each object is used for one sensor
     */
    private MySensorListener[] sensorListeners;

    /**
     * True while sensor i's listener is hooked up. A false entry while running marks a corrupted
     * sensor.
     */
    private boolean[] registered;

    /**
     * Stats flag of the SensorDataCollector object
     */
    private boolean running = false;

    /**
     * flag to suppress sensor data to be pushed to the subscribers
     */
    private boolean pauseNotify = false;

    private SensorManager sensorManager = null;

    /**
     * Callback to notify corrupting status of a sensor(s), while this class
     * detects a particular sensor has been corrupting (for now, it occurs when
     * one-shot sensor cannot be reactivated after generating an trigger
     * event), this interface callback would notify the onCorrupt() of this
     * callback
     *
     */
    public interface CorruptedSensorListener {
        void onCorrupt(int sensorIndex, boolean status);
    }

    private CorruptedSensorListener corruptedSensorListener = null;

    /**
     * A null list gives zero sensors, and a null element throws NullSensorException. The
     * references are copied, so later changes to the caller's array do not affect this object.
     */
    public SensorDataCollector(Context context, Sensor[] sensorList)
            throws NullSensorException {

        // The SensorManager is fetched through the application context.
        sensorManager = (SensorManager) context.getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);

        if (sensorList == null) {
            // treated as empty sensor array if sensors == null
            sensors = new Sensor[0];
        } else {
            sensors = new Sensor[sensorList.length];
            for (int i = 0; i < sensorList.length; i++) {
                if (sensorList[i] == null) {
                    throw new NullSensorException("sensors[] contains a null object");
                }
                sensors[i] = sensorList[i];
            }
        }
        // Initialize all publishers and listeners; however, they
        // will not be registered/hooked to their corresponding sensors at this
        // moment.
        sampPeriod = new int[sensors.length];
        publishers = new DataPublisher[sensors.length];
        registered = new boolean[sensors.length];
        sensorListeners = new MySensorListener[sensors.length];
        for (int i = 0; i < sensors.length; i++) {
            sampPeriod[i] = DEFAULT_SAMPLING_PERIOD;
            registered[i] = false;
            sensorListeners[i] = new MySensorListener(i);
            publishers[i] = new DataPublisher();

        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Start collecting sensor's data if not already running otherwise has no
     * effect. When the method is invoke and return, the collector is not
     * trying to re-attempt for sensors failed to be registered, the indices
     * of such sensors can be found via getCorruptedSensorIndices()
     *
     * @return true if all sensors are successfully registered in sensor
     * manager and started continuous data collection; otherwise, false which
     * means at least one of sensors cannot be registered, user can found out
     * all these sensors by using getCorruptedSensorIndices()
     *
     * If there is no sensor needs to be registered, the method returns true
     */
    public boolean start() {
        // Returns false both when already running and when a sensor failed to register, so callers
        // cannot tell these cases apart from the result.
        if (running) {
            return false;
        }
        running = true;
        // Starting always resumes notification, even if it was paused before the last stop().
        pauseNotify = false;
        boolean allSensorsRegistered = true;

        // iterate all sensors to check which sensor is not registered
        for (int i = 0; i < sensors.length; i++) {
            // registerSensor() stores its outcome in registered[i]. Failed sensors are not retried
            // here.
            registerSensor(i);
            if (!registered[i]) {
                allSensorsRegistered = false;
            }
        }
        return allSensorsRegistered;
    }

    /**
     * Stops collecting sensors' data if not already stop, otherwise has no
     * effect.
     */
    public void stop() {
        if (!running) {
            return;
        }
        // Cleared before unregistering, so an onTrigger() arriving meanwhile does not re-arm its
        // sensor.
        running = false;
        for (int i = 0; i < sensors.length; i++) {
            // Sensors that never registered are skipped.
            if (registered[i]) {
                unregisterSensor(i);
            }
        }
    }

    /**
     * Suppress data from all sensors to be sent to subscribers.
     */
    public void pauseNotifySubscriber() {
        pauseNotify = true;
    }

    /**
     * Resumes sending all sensors' data to subscribers.
     */
    public void unpauseNotifySubscriber() {
        pauseNotify = false;
    }

    /**
     * Sets the callback to notify to the client if sensor corrupting status
     * changes
     *
     * @param listener
     *            an implementation of CorruptedSensorListener interface, or
     *            null to disable the callback, if onCorruptedSensor was
     *            registered previously, it will be unregistered
     */
    public void setOnCorruptedSensorListener(CorruptedSensorListener listener) {
        corruptedSensorListener = listener;
    }

    /**
     * Returns the associated {@link Sensor} with the given sensor index number.
     * Sensor index number is used to uniquely identify a sensor among all
     * sensors monitored by this SensorDataCollector object. Sensor index
     * number is assigned based on the position of the {@link Sensor} object in
     * the {@link Sensor}[] array passed in the constructor.
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public Sensor getSensor(int sensorIndex) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        return sensors[sensorIndex];
    }

    /**
     * Sets the desired delay between two consecutive events in microseconds
     * for a given sensor
     *
     * @param sensorIndex
     *            index that identifies a sensor
     * @param newSamplingPeriod
     *            the desired event delay, in microseconds
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public void setSamplingPeriod(int sensorIndex, int newSamplingPeriod)
            throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        sampPeriod[sensorIndex] = newSamplingPeriod;
    }

    /**
     * Returns the desired delay between two consecutive events in
     * microseconds.
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public int getSamplingPeriod(int sensorIndex)
            throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        return sampPeriod[sensorIndex];
    }

    /**
     * Add the specified sensor data subscriber to the list corresponding to
     * the given sensor.
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public void addSubscriber(int sensorIndex, DataSubscriber subscriber)
            throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].addSubscriber(subscriber);

    }

    /**
     * Remove the given sensor data subscriber from the list corresponding to
     * the given sensor
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public void removeSubscriber(int sensorIndex,
                                 DataSubscriber subscriber)
            throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].removeSubscriber(subscriber);
    }

    /**
     * Removes all subscribers of the specified sensor from the list
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public void clearSubscriberForSensor(int sensorIndex) {
        checkSensorIndex(sensors, sensorIndex);
        publishers[sensorIndex].clearAllSubscribers();
    }

    /**
     * Removes all sensor data subscribers for all sensors.
     */
    public void clearAllSubscribers() {
        for (int i = 0; i < sensors.length; i++) {
            publishers[i].clearAllSubscribers();
        }
    }

    /**
     * Get a list containing sensor indices of sensor(s) that have been
     * corrupting, the client should call retrySensor() or retryAllSensors in
     * order to recover the corrupting sensor(s)
     */
    public int[] getCorruptedSensorIndices() {
        // When stopped, no sensor counts as corrupted, even though every registered flag is false.
        if (!running) {
            return new int[] {};
        }
        // Counts first to size the array, then fills it. For example, registered {true, false,
        // false} gives [1, 2].
        int numCorruptedSensor = 0;
        for(boolean b: registered) {
            numCorruptedSensor += b ? 0 : 1;
        }
        int[] corruptedSensorIndex = new int[numCorruptedSensor];
        for (int i = 0, j = 0; i < registered.length; i++) {
            if (!registered[i]){
                corruptedSensorIndex[j++] = i;
            }
        }

        return corruptedSensorIndex;
    }

    /**
     * retry a particular sensor to revive it from the corrupting state
     *
     * @throws IndexOutOfBoundsException
     *             if sensorIndex < 0 or >= numbers of sensors monitored by this
     *             object
     */
    public boolean retrySensor(int sensorIndex) throws IndexOutOfBoundsException {
        checkSensorIndex(sensors, sensorIndex);

        // The index is validated before the running check, so a bad index throws even when
        // stopped.
        if (!running) {
            return false;
        }

        // register if corrupted
        if (!registered[sensorIndex]) {
            registerSensor(sensorIndex);

            // return true if re-register success
            return registered[sensorIndex];
        } else {
            // An already registered sensor counts as success and is not registered again.
            return true;
        }
    }

    /**
     * retry all sensors to revive corrupting sensors
     */
    public boolean retryAllSensors() {
        if (!running) {
            return false;
        }
        boolean allSuccess = true;

        // register if corrupted state
        for (int i = 0; i < sensors.length; i++) {
            if (!registered[i]) {
                registerSensor(i);
                if (!registered[i])
                    // have at least one failed re-register
                    allSuccess = false;
            }
        }
        return allSuccess;
    }

    /**
     * Array.getLength works on any array type and throws IllegalArgumentException if the argument
     * is not an array.
     */
    private void checkSensorIndex (Object sensorArray, int sensorIndex)
            throws IndexOutOfBoundsException {
        // check sensor index validation
        if ((sensorIndex < 0) || (sensorIndex >= Array.getLength(sensorArray))) {
            throw new IndexOutOfBoundsException("Invalid sensorIndex");
        }
    }

    private void registerSensor(int sensorIndex) {
        // Reset first, so the flag reflects only this attempt.
        registered[sensorIndex] = false;

        if (isTriggerSensor(sensors[sensorIndex])) {
            // Trigger sensors are one-shot: this arms them for a single event, and onTrigger()
            // re-arms them.
            registered[sensorIndex] = sensorManager.requestTriggerSensor(
                    sensorListeners[sensorIndex], sensors[sensorIndex]);
        } else {
            // we use sensorManager.registerListener() for non-triggering
            // sensors which is more intuitive and consistent with current
            // Android API, if Android would deprecate sensorManager), only this
            // function needs to be updated
            registered[sensorIndex] = sensorManager.registerListener(
                    sensorListeners[sensorIndex],
                    sensors[sensorIndex], sampPeriod[sensorIndex]);
        }
    }

    private void unregisterSensor(int sensorIndex) {
        if (isTriggerSensor(sensors[sensorIndex])) {
            sensorManager.cancelTriggerSensor(sensorListeners[sensorIndex],
                    sensors[sensorIndex]);
        } else {
            sensorManager.unregisterListener(sensorListeners[sensorIndex],
                    sensors[sensorIndex]);
        }
        registered[sensorIndex] = false;
    }

    /**
     * when sensor listener received a new sensor data, it forwards such
     * sensor data with its timestamp to the subscribers of the sensor index
     */
    private void onNewSensorData(int sensorIndex, long timestamp, SensorData sensorData) {
        // While paused, events are dropped, not buffered, and the sensors stay registered.
        if (pauseNotify) return;

        publishers[sensorIndex].notifySubscriber(timestamp, sensorData);
    }

    /**
     * Check if the passed in sensor is a trigger sensor.
     *
     * Currently the method is using the sensor type ID to decide if a sensor
     * is a triggering sensor, any changes in the Android sensor IDs may break
     * this check.
     */
    private boolean isTriggerSensor (Sensor sensor) {
        // Classification is by type ID only, using TRIGGER_SENSOR_TYPES.
        return TRIGGER_SENSOR_TYPES.indexOf(Integer.valueOf(sensor.getType())) != -1;
    }

    private class MySensorListener extends TriggerEventListener
            implements SensorEventListener {

        /*
         * stores sensor index in sensors[] array, this index
         * will be placed the sensor listener in the callback methods which is a
         * part of the handling mechanism, so to re-identify the sensor
         * uniquely
         */
        private int index;
        /**
         * Fixed at construction, so one listener always reports for the same sensor index.
         */
        public MySensorListener(int index) {
            this.index = index; // initialize the index
        }

        @Override
        public void onAccuracyChanged(Sensor argSensor, int accuracy) {
        }

        /**
         * Called when sensor values have changed, it converts the timestamp
         * in nanoseconds to milliseconds and forwards the data to the
         * subscribers.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorData sensorData = new SensorData();

            sensorData.accuracy = event.accuracy;
            // The values are copied so each SensorData owns its array instead of sharing the
            // event's.
            sensorData.values = new float[event.values.length];
            System.arraycopy(event.values, 0, sensorData.values, 0, event.values.length);

            // Nanoseconds become milliseconds by integer division, for example 1,500,000,999 ns
            // gives 1500 ms.
            onNewSensorData(index, event.timestamp / 1000000, sensorData);

        }

        /**
         * Method is called when the one-shot triggering sensor generates an
         * event. Also this method ensures collection of data from the sensor,
         * for this, it reactivate the sensor, since a triggering sensor is a
         * one-shot sensor, in the case when reactivation fails, the flag would
         * be set.
         */
        @Override
        public void onTrigger(TriggerEvent event) {
            SensorData sensorData = new SensorData();
            // Trigger events carry no accuracy, so -1 is stored.
            sensorData.accuracy = -1;
            sensorData.values = new float[event.values.length];
            System.arraycopy(event.values, 0, sensorData.values, 0, event.values.length);

            onNewSensorData(index, event.timestamp / 1000000, sensorData);
            // Re-armed only while running. stop() clears running first, so a late trigger does not
            // re-register a stopped sensor.
            if (running) {
                registered[index] = sensorManager.requestTriggerSensor(
                        this, sensors[index]);

                // The listener is called only on failure, and in this code always with status
                // true.
                if (corruptedSensorListener != null
                        && !registered[index]) {
                    corruptedSensorListener.onCorrupt(index, true);
                }
            }
        }
    }
}
