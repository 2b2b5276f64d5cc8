package tnl.sensorprocessing;

/**
 * Receives data pushed by a {@link DataPublisher}.
 */
public interface DataSubscriber {

    /**
     * Called for every piece of data the publisher emits.
     *
     * @param timestamp time of the data as given by the publisher, in ms
     * @param sequence  running number of the data item within its publisher, starting at 0
     * @param data      the payload, e.g. {@link SensorData}, {@link IbeaconDataArray} or
     *                  {@link WifiApDataArray}
     */
    void onNewData(long timestamp, long sequence, Object data);
}
