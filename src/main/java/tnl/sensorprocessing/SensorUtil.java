/*
 * Static helpers over Android sensor metadata that keep no state. One turns positions in the
 * device's full sensor list into Sensor objects; the other maps a sensor type constant to a
 * display name or a short name.
 */
package tnl.sensorprocessing;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

/**
 * an utils class for sensor information
 */
public class SensorUtil {

    /**
     * Returns an array of {@link Sensor}s corresponding to the ids that are
     * provided in systemIds.
     */
    public static Sensor[] getSensorFromSystemIdList(SensorManager sensorManager, int[] systemIds) {
        // The ids are positions in this TYPE_ALL list, not sensor type constants, so their meaning
        // depends on the order the SensorManager returns.
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // The result runs parallel to systemIds, with slot i answering systemIds[i]; an empty
        // systemIds gives an empty array.
        Sensor[] sensors = new Sensor[systemIds.length];
        int currentId = 0;
        // Each sensor is checked against every requested id. For example, with systemIds {2, 0}
        // the result holds the third listed sensor at index 0 and the first at index 1. An id that
        // is negative or not below the list size matches nothing and leaves null in its slot, and
        // a repeated id fills each of its slots with the same sensor.
        for (Sensor sensor : sensorList) {
            for (int i = 0; i < systemIds.length; i++) {
                if (systemIds[i] == currentId) sensors[i] = sensor;
            }
            currentId++;
        }
        return sensors;
    }

    /**
     * Returns the name of the sensor type.
     *
     * @param humanReadable if true, returns a descriptive, human readable
     *        string; otherwise a short string that is suitable for further
     *        programmatic processing
     */
    public static String getSensorTypeString(int type, boolean humanReadable) {
        // Every case, default included, assigns a string, so this null start value is never
        // returned.
        String typeString = null;

        // humanReadable matters only for multi-word names. Single-word types such as TYPE_LIGHT
        // give "Light" either way, while TYPE_PRESSURE, for example, gives "Barometer (Air
        // Pressure)" or "Barometer"; the short forms have no spaces or parentheses.
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                typeString = "Accelerometer";
                break;
            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                typeString = humanReadable? "Accelerometer (Uncalibrated)" :
                        "AccelerometerUncalibrated";
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                typeString = "Temperature";
                break;
            case Sensor.TYPE_GRAVITY:
                typeString = "Gravity";
                break;
            case Sensor.TYPE_GYROSCOPE:
                typeString = "Gyroscope";
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                typeString = humanReadable? "Gyroscope (Uncalibrated)" :
                        "GyroscopeUncalibrated";
                break;
            case Sensor.TYPE_LIGHT:
                typeString = "Light";
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                typeString = humanReadable? "Linear Acceleration":
                        "LinearAcceleration";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                typeString = humanReadable? "Magnetic Field":
                        "MagneticField";
                break;
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                typeString = humanReadable? "Magnetic Field (Uncalibrated)":
                        "MagneticFieldUncalibrated";
                break;
            case Sensor.TYPE_PRESSURE:
                typeString = humanReadable? "Barometer (Air Pressure)" :
                        "Barometer";
                break;
            case Sensor.TYPE_PROXIMITY:
                typeString = "Proximity";
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                typeString = humanReadable? "Relative Humidity" :
                        "RelativeHumidity";
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                typeString = humanReadable? "Rotation Vector" :
                        "RotationVector";
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                typeString = humanReadable? "Game Rotation Vector" :
                        "GameRotationVector";
                break;
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                typeString = humanReadable? "Geomagnetic Rotation Vector" :
                        "GeomagneticRotationVector";
                break;
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                typeString = humanReadable? "Significant Motion Detection" :
                        "SignificantMotion";
                break;
            case Sensor.TYPE_STATIONARY_DETECT:
                typeString = humanReadable? "Stationary Detection" :
                        "StationaryDetect";
                break;
            case Sensor.TYPE_MOTION_DETECT:
                typeString = humanReadable? "Motion Detection" :
                        "MotionDetection";
                break;
            case Sensor.TYPE_HEART_BEAT:
                typeString = humanReadable? "Heart Beat" :
                        "HeartBeat";
                break;
            case Sensor.TYPE_POSE_6DOF:
                typeString = humanReadable? "Pose Sensor (with 6 Degree of Freedom)" :
                        "Pose6DOF";
                break;
            case Sensor.TYPE_STEP_COUNTER:
                typeString = humanReadable? "Step Counter" :
                        "StepCounter";
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                typeString = humanReadable? "Step Detector" :
                        "StepDetector";
                break;
            case Sensor.TYPE_HEART_RATE:
                typeString = humanReadable? "Heart Rate" :
                        "HeartRate";
                break;
            // Matches only this exact constant, not the device-specific type values above it,
            // which fall through to the default.
            case Sensor.TYPE_DEVICE_PRIVATE_BASE:
                typeString = humanReadable? "Device Private Sensor":
                        "DevicePrivateBase";
                break;
            default:
                // Any type not listed gets "Unknown", with no difference between the readable and
                // the short form.
                typeString = "Unknown";
                break;
        }
        return typeString;
    }
}
