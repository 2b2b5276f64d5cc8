/*
 * Wraps one scan's beacons so they travel as one published payload.
 */
package tnl.sensorprocessing;

import java.util.ArrayList;
import java.util.List;

/**
 * The iBeacons found in one scan callback; may be empty.
 */
public class IbeaconDataArray {
    public List<IBeaconData> data = new ArrayList<>();
}
