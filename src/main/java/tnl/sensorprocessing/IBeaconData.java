/*
 * Plain holder for one iBeacon sighting: identity fields, signal strength and advertised power.
 * The scanner fills it in and subscribers read it.
 */
package tnl.sensorprocessing;

/**
 * One iBeacon advertisement seen by {@link IBeaconScanner}.
 */
public class IBeaconData {
    /**
     * Proximity UUID in its string form.
     */
    public String UUID;
    public int major;
    public int minor;
    /**
     * Received signal strength in dBm.
     */
    public int rssi;
    /**
     * Calibrated tx power at 1 m, as advertised by the beacon.
     */
    public int power;
    /**
     * Bluetooth address of the beacon; only set for batch scan results, otherwise null.
     */
    public String mac;
}
