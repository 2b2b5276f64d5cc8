/*
 * Drives a repeating Wi-Fi scan cycle on the main looper. start() registers a receiver for
 * scan-result broadcasts and asks for the first scan. Each broadcast is turned into a
 * WifiApDataArray, published with an elapsedRealtime timestamp, and followed by a delayed request
 * for the next scan. A refused request retries itself after the same delay, so the cycle continues
 * even when no broadcast comes. The running flag gates every step, and stop() removes the pending
 * request and the receiver, so a late broadcast or runnable does nothing.
 */
package tnl.sensorprocessing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

/**
 * Wi-Fi access point scanner, publishes one {@link WifiApDataArray} per scan result broadcast.
 */
public class WifiApScanner extends DataPublisher {

    /**
     * Delay between a scan result and the next scan request, also used to retry a refused request.
     */
    public static final int REQUEST_SCAN_PERIOD_MS = IBeaconScanner.WIFI_REQUEST_SCAN_PERIOD_MS;

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Handler on the main looper, so scheduled requests run on the main thread whichever thread
     * called start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by the receiver and the runnable; volatile so a change made from another thread is
     * seen.
     */
    private volatile boolean running;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!running) {
                return;
            }
            // Same time base as IBeaconScanner: elapsedRealtime in ms.
            long timeReceived = SystemClock.elapsedRealtime();
            WifiApDataArray wifiApDataArray = new WifiApDataArray();
            // getScanResults() may give null; an empty array is still published then, keeping one
            // payload per broadcast.
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    WifiApData data = new WifiApData();
                    data.macAddress = result.BSSID;
                    data.signalStrengthDbm = result.level;
                    data.frequency = result.frequency;
                    wifiApDataArray.data.add(data);
                }
            }
            notifySubscriber(timeReceived, wifiApDataArray);
            scheduleScan();
        }
    };

    private final Runnable requestScan = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // A refused request (e.g. throttled) brings no broadcast, so try again later.
            if (running && !wifiManager.startScan()) {
                scheduleScan();
            }
        }
    };

    public WifiApScanner(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is kept when there is one, so the scanner holds no activity and
        // registers its receiver against a long-lived context.
        this.context = appContext != null ? appContext : context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Registers for scan results and requests the first scan. A second call does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        context.registerReceiver(scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Runs the request at once; if the request is refused, it schedules its own retry.
        requestScan.run();
    }

    /**
     * Stops requesting scans and unregisters the receiver. A second call does nothing.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(requestScan);
        context.unregisterReceiver(scanReceiver);
    }

    /**
     * Keeps at most one pending request, and delays it so scans are not requested back to back.
     */
    private void scheduleScan() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(requestScan);
        handler.postDelayed(requestScan, REQUEST_SCAN_PERIOD_MS);
    }
}
