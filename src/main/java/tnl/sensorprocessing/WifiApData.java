package tnl.sensorprocessing;

/**
 * One access point from a Wi-Fi scan.
 */
public class WifiApData {
    /**
     * BSSID of the access point.
     */
    public String macAddress;
    /**
     * Signal level in dBm.
     */
    public int signalStrengthDbm;
    /**
     * Channel frequency in MHz.
     */
    public int frequency;
}
