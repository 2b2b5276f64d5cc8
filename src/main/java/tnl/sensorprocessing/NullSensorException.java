/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package tnl.sensorprocessing;

/**
 * Thrown when a sensor list handed to {@link SensorDataCollector} contains a null sensor.
 */
public class NullSensorException extends Exception {

    private static final long serialVersionUID = 1L;

    public NullSensorException(String message) {
        super(message);
    }
}
