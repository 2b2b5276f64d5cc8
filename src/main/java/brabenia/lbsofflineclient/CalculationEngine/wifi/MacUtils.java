/*
 * Static helpers shared by the WiFi code: dBm to milliwatt conversion, one canonical MAC spelling
 * used for both model files and live scans, and a test for locally administered addresses that
 * WifiEngine uses to drop them.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import java.util.Locale;

/**
 * Helpers for WiFi readings: signal power conversion and MAC address handling.
 */
public class MacUtils {
    private MacUtils() {}

    /**
     * dBm to linear power in milliwatts: -30 dBm gives 0.001, 0 dBm gives 1.
     */
    public static double dbmToPower(double dbm) {
        return Math.pow(10.0, dbm / 10.0);
    }

    /**
     * Trims, lower-cases and uses ':' separators, so " AA-BB-CC-DD-EE-FF" becomes
     * "aa:bb:cc:dd:ee:ff". Null stays null.
     */
    public static String normalizeMac(String mac) {
        if (mac == null) {
            return null;
        }
        // Only case, separators and surrounding spaces change; the result is not checked to be a
        // well-formed MAC.
        return mac.trim().toLowerCase(Locale.US).replace('-', ':');
    }

    /**
     * True when bit 0x02 of the first octet is set (randomized or virtual addresses). Addresses
     * whose first octet does not parse as hex count as not locally administered.
     */
    public static boolean isLocallyAdministered(String mac) {
        String normalized = normalizeMac(mac);
        if (normalized == null || normalized.isEmpty()) {
            return false;
        }
        // Without ':' the first two characters count as the octet. Example: "aabbccddeeff" gives
        // "aa" = 0xAA, whose 0x02 bit is set, so the result is true.
        int end = normalized.indexOf(':');
        String first = end < 0 ? normalized.substring(0, Math.min(2, normalized.length()))
                : normalized.substring(0, end);
        try {
            return (Integer.parseInt(first, 16) & 0x02) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
