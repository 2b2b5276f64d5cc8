/*
 * Scans for Bluetooth LE advertisements and publishes the iBeacon entries found in each report to
 * the subscribers of the DataPublisher base. The constructor checks permissions and picks a
 * scanner and callback pair by API level: the LE scanner pair on Lollipop and later, the adapter's
 * startLeScan pair before that. start() resets the timing statistics and starts the scan on a new
 * handler thread. Each callback then updates the gap between reports and a running average over
 * the last ten gaps, parses the raw advertisement into AD structures, and notifies subscribers
 * with the elapsed-realtime time of receipt. stop() halts the scan and ends that thread.
 */
package tnl.sensorprocessing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * iBeacon Scanner, return a set of detected iBeacon's RSSI results in each scan
 */
public class IBeaconScanner extends DataPublisher {

    /**
     * Sentinel held in lastScanResultGap until the first scan report has been timed.
     */
    public static final long SCANGAP_UNKNOWN = -1;
    private static final int SCANRESULT_GAP_STAT_BUFFER_SIZE = 10;
    public static final int WIFI_REQUEST_SCAN_PERIOD_MS = 500;


    /**
     * All three callbacks write these gap statistics. listGap holds at most
     * SCANRESULT_GAP_STAT_BUFFER_SIZE recent gaps, and each callback keeps accumScanResultGap
     * equal to their sum, so the average needs no re-summing; stop() clears the list but leaves
     * the sum until start() zeroes it.
     */
    private long lastScanResultGap = SCANGAP_UNKNOWN;
    private long lastReceiveResultElapsedTimestamp;
    private float avgScanResultGap = -1;
    private LinkedList<Long> listGap = new LinkedList<>();
    private long accumScanResultGap = 0;
    private BluetoothAdapter bluetoothAdapter;

    private boolean running;
    private Handler scanHandler;

    private BleScanner bleScanner;

    private HandlerThread scanThread;

    public IBeaconScanner(Context context) {

        // Construction fails with SecurityException when any one of the three permissions is
        // missing, before the adapter is fetched.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ) {
            throw new SecurityException("ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION are not granted");
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The choice made here fixes the scanner and callback types for the object's whole
        // lifetime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later use the formal BLE scanning API
            bleScanner = new LolipopBleScanner(new LollipopBleScanCallback());

        } else {
            bleScanner = new JellyBeanBleScanner(new JellyBeanBleScanCallback());
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        accumScanResultGap = 0;
        listGap.clear();
        // Measuring from now makes the first reported gap the time from start() to the first scan
        // report, not from an earlier run.
        lastReceiveResultElapsedTimestamp = SystemClock.elapsedRealtime();

        // Each start() makes its own thread, and startScan runs on it through the posted Runnable;
        // running is set at once, before the scan has actually begun.
        scanThread = new HandlerThread("ThreadBleScan");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        scanHandler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                bleScanner.startScan();
            }
        });
        running = true;

    }

    /**
     * A repeated stop(), or a stop() before any start(), returns here without touching the scanner
     * or the thread.
     */
    public void stop() {
        if (!running) {
            return;
        }
        listGap.clear();
        running = false;
        // stopScan runs on the calling thread, not on the scan thread.
        bleScanner.stopScan();
        // start() makes a new scan thread each time, so this one ends here.
        scanThread.quitSafely();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class LollipopBleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            long timeReceived = SystemClock.elapsedRealtime();
            // Gap since the previous report, or since start() for the first one, in milliseconds
            // of elapsed realtime.
            lastScanResultGap = timeReceived - lastReceiveResultElapsedTimestamp;
            lastReceiveResultElapsedTimestamp = timeReceived;

            // maintain last SCANRESULT_GAP_STAT_BUFFER of ScandResultGap
            if (listGap.size() == SCANRESULT_GAP_STAT_BUFFER_SIZE)
                accumScanResultGap -= listGap.removeFirst();
            // With the window full, the oldest gap leaves the sum before the new one enters. For
            // example, ten gaps of 100 ms give a sum of 1000 and an average of 100; an eleventh
            // gap of 200 ms makes the sum 1000 - 100 + 200 = 1100 over 10 entries, an average of
            // 110.
            accumScanResultGap += lastScanResultGap;
            listGap.add(lastScanResultGap);

            // maintain the running average of ScanResultGap
            avgScanResultGap = (float)accumScanResultGap / listGap.size();

            // One array per report, published even when no structure is an iBeacon, so subscribers
            // can receive an empty array.
            IbeaconDataArray ibeaconDataArray = new IbeaconDataArray();

            // The parser splits the raw scan record bytes into AD structures, and the instanceof
            // test below keeps only those it returns as IBeacon.
            List<ADStructure> structures =
                    ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());

            for (ADStructure structure : structures) {
                if (structure instanceof IBeacon) {
                    // iBeacon data in the structure.
                    IBeaconData data = new IBeaconData();
                    IBeacon ibeacon = (IBeacon)structure;

                    data.UUID  = ibeacon.getUUID().toString();
                    data.major = ibeacon.getMajor();
                    data.minor = ibeacon.getMinor();
                    // RSSI comes from the scan result, while UUID, major, minor and power come
                    // from the advertisement itself.
                    data.rssi = result.getRssi();
                    data.power = ibeacon.getPower();
                    ibeaconDataArray.data.add(data);
                }
            }
            notifySubscriber(timeReceived, ibeaconDataArray);

        }

        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {

            // A batch counts as one report: the gap and the window advance once per call, not once
            // per result.
            long timeReceived = SystemClock.elapsedRealtime();
            lastScanResultGap = timeReceived - lastReceiveResultElapsedTimestamp;
            lastReceiveResultElapsedTimestamp = timeReceived;

            // maintain last SCANRESULT_GAP_STAT_BUFFER of ScandResultGap
            if (listGap.size() == SCANRESULT_GAP_STAT_BUFFER_SIZE)
                accumScanResultGap -= listGap.removeFirst();
            accumScanResultGap += lastScanResultGap;
            listGap.add(lastScanResultGap);

            // maintain the running average of ScanResultGap
            avgScanResultGap = (float)accumScanResultGap / listGap.size();

            IbeaconDataArray ibeaconDataArray = new IbeaconDataArray();

            // iBeacons from every result in the batch go into a single array that shares one
            // timestamp, and the device address is taken from each result.
            for (ScanResult result : scanResults) {

                List<ADStructure> structures =
                        ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());
                for (ADStructure structure : structures) {
                    if (structure instanceof IBeacon) {
                        // iBeacon data in the structure.
                        IBeaconData data = new IBeaconData();
                        IBeacon ibeacon = (IBeacon)structure;

                        data.UUID  = ibeacon.getUUID().toString();
                        data.major = ibeacon.getMajor();
                        data.minor = ibeacon.getMinor();
                        data.rssi  = result.getRssi();
                        data.power = ibeacon.getPower();
                        data.mac   = result.getDevice().getAddress();
                        ibeaconDataArray.data.add(data);
                    }
                }
            }

            notifySubscriber(timeReceived, ibeaconDataArray);
        }
    }

    /**
     * Pre-Lollipop callback that receives the device, RSSI and raw record directly, so there is no
     * ScanResult to unwrap.
     */
    private class JellyBeanBleScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            long timeReceived = SystemClock.elapsedRealtime();
            lastScanResultGap = timeReceived - lastReceiveResultElapsedTimestamp;
            lastReceiveResultElapsedTimestamp = timeReceived;

            // maintain last SCANRESULT_GAP_STAT_BUFFER of ScandResultGap
            if (listGap.size() == SCANRESULT_GAP_STAT_BUFFER_SIZE)
                accumScanResultGap -= listGap.removeFirst();
            accumScanResultGap += lastScanResultGap;
            listGap.add(lastScanResultGap);

            // maintain the running average of ScanResultGap
            avgScanResultGap = (float)accumScanResultGap / listGap.size();

            IbeaconDataArray ibeaconDataArray = new IbeaconDataArray();

            List<ADStructure> structures =
                    ADPayloadParser.getInstance().parse(scanRecord);

            for (ADStructure structure : structures) {
                if (structure instanceof IBeacon) {
                    // iBeacon data in the structure.
                    IBeaconData data = new IBeaconData();
                    IBeacon ibeacon = (IBeacon)structure;

                    data.UUID  = ibeacon.getUUID().toString();
                    data.major = ibeacon.getMajor();
                    data.minor = ibeacon.getMinor();
                    data.rssi = rssi;
                    data.power = ibeacon.getPower();
                    ibeaconDataArray.data.add(data);
                }
            }
            notifySubscriber(timeReceived, ibeaconDataArray);
        }
    }

    /**
     * Lets start() and stop() drive either platform API through the same two calls.
     */
    private interface BleScanner {
        void startScan();
        void stopScan();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class LolipopBleScanner implements BleScanner {
        private BluetoothLeScanner leScanner;
        private List<ScanFilter> scanFilters;
        private ScanSettings scanSettings;
        private ScanCallback callback;
        public LolipopBleScanner(ScanCallback callback) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            // The same callback instance is kept because stopScan must pass it to end this scan.
            this.callback = callback;
            ScanFilter.Builder builder = new ScanFilter.Builder();
            scanFilters = new LinkedList<>();
            // Both arrays start zero-filled. The filter asks for advertisements carrying
            // manufacturer-specific data under ID 76, using these 23-byte data and mask arrays.
            byte []manufacturerData = new byte[23];
            byte []manufacturerDataMask = new byte[23];
            // the manufacturer ID is passed separately, not in these arrays
            Arrays.fill(manufacturerData, 0, manufacturerData.length - 1, (byte) 0x00);
            Arrays.fill(manufacturerDataMask, 0, manufacturerData.length - 1, (byte) 0x00);
            scanFilters.add(builder
                    .setManufacturerData(76, manufacturerData, manufacturerDataMask)
                    .build());

            // Balanced mode sits between the low-power and low-latency scan modes in report
            // latency and power use.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
        }

        @SuppressWarnings("deprecation")
        public void startScan() {
            // The adapter has no LE scanner while Bluetooth is off, so one missing at construction
            // is fetched again here; with Bluetooth still off there is nothing to scan with.
            if (leScanner == null)
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null)
                leScanner.startScan(scanFilters, scanSettings, callback);
        }

        public void stopScan() {
            // If no scanner was ever obtained, no scan was started, so there is nothing to stop.
            if (leScanner != null)
                leScanner.stopScan(callback);
        }
    }

    private class JellyBeanBleScanner implements BleScanner {

        /**
         * Stored so that stopLeScan receives the same callback that startLeScan registered.
         */
        private BluetoothAdapter.LeScanCallback callback;

        public JellyBeanBleScanner(BluetoothAdapter.LeScanCallback callback) {
            this.callback = callback;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void startScan() {
            // Called on the scan thread when start() posts it.
            bluetoothAdapter.startLeScan(callback);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void stopScan() {
            bluetoothAdapter.stopLeScan(callback);
        }
    }

}
