package tnl.sensorprocessing;

/**
 * One sensor reading as published by {@link SensorDataCollector}.
 */
public class SensorData {
    /**
     * Accuracy reported by the sensor event, or -1 for trigger events.
     */
    public int accuracy;
    /**
     * Copy of the event's values.
     */
    public float[] values;
}
