/*
 * Wraps one scan's access points as a single published payload.
 */
package tnl.sensorprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * The access points of one Wi-Fi scan; may be empty.
 */
public class WifiApDataArray {
    public List<WifiApData> data = new ArrayList<>();
}
