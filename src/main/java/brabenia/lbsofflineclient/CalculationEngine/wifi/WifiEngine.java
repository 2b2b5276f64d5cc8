/*
 * Collects WiFi scans into a table of each AP's latest reading and runs the Localizer on the fresh
 * part of it on every loop tick. The scanner thread writes the table through ScanListener while
 * ThrottledLoop ticks read and prune it, so both sides hold readingsLock. resume clears the table
 * and starts the scanner, pause and terminate stop it, and every listener gets each Estimate that
 * a tick produces.
 */
package brabenia.lbsofflineclient.CalculationEngine.wifi;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import brabenia.lbsofflineclient.CalculationEngine.ThrottledLoop;
import brabenia.lbsofflineclient.model.LabeledReading;
import brabenia.lbsofflineclient.model.Path;
import brabenia.lbsofflineclient.util.Config;
import tnl.sensorprocessing.DataSubscriber;
import tnl.sensorprocessing.WifiApData;
import tnl.sensorprocessing.WifiApDataArray;
import tnl.sensorprocessing.WifiApScanner;

/**
 * Keeps each AP's latest reading for Config.area.scan.signalLiveMs and, once a second, runs the
 * Localizer over the live readings and passes its Estimate to the listeners.
 */
public class WifiEngine extends ThrottledLoop {
    private WifiApScanner scanner;
    private ScanListener scanListener;
    private Localizer localizer;
    /**
     * Guards latest, which the scanner thread writes while ticks read it.
     */
    private final Object readingsLock = new Object();
    /**
     * Keyed by normalized MAC, so a newer scan of the same AP replaces the older reading instead
     * of adding a second one.
     */
    private Map<String, LabeledReading> latest = new HashMap<>();
    /**
     * Copy-on-write, so a listener added during a tick is first called on a later tick.
     */
    private List<EstimateCallback> listeners = new CopyOnWriteArrayList<>();

    private class ScanListener implements DataSubscriber {
        @Override
        public void onNewData(long timestamp, long sequence, Object data) {
            if (!(data instanceof WifiApDataArray) || ((WifiApDataArray) data).data == null) {
                return;
            }
            // Reception time, so liveness does not depend on the scanner's clock or unit.
            long now = System.currentTimeMillis();
            synchronized (readingsLock) {
                for (WifiApData ap : ((WifiApDataArray) data).data) {
                    String mac = MacUtils.normalizeMac(ap.macAddress);
                    // Locally administered addresses are skipped, so randomized or virtual APs
                    // never reach the Localizer.
                    if (mac == null || mac.isEmpty() || MacUtils.isLocallyAdministered(mac)) continue;
                    // 5 GHz APs are left out unless enabled.
                    if (ap.frequency > 4900 && !Config.area.scan.enable5g) continue;
                    latest.put(mac, new LabeledReading(mac, ap.signalStrengthDbm, now));
                }
            }
        }
    }

    public WifiEngine(Context context) {
        // 1000 is passed to ThrottledLoop; the tick timing itself is handled there.
        super(1000);
        localizer = new Localizer();
        scanner = new WifiApScanner(context);
        scanListener = new ScanListener();
        scanner.addSubscriber(scanListener);
    }

    @Override
    public void resume() {
        // Readings from before a pause are dropped, so the first tick uses fresh scans only.
        synchronized (readingsLock) {
            latest.clear();
        }
        if (!scanner.isRunning()) {
            scanner.start();
        }
        super.resume();
    }

    @Override
    public void pause() {
        // The table is kept while paused and cleared only on the next resume.
        scanner.stop();
        super.pause();
    }

    @Override
    public void terminate() {
        scanner.stop();
        super.terminate();
    }

    public void addListener(EstimateCallback listener) {
        listeners.add(listener);
    }

    @Override
    protected void onTick() {
        Path path = new Path();
        long now = System.currentTimeMillis();
        // Only copying and pruning happen under the lock; locate runs after it is released, so the
        // scanner thread is not held up by the Localizer.
        synchronized (readingsLock) {
            Iterator<LabeledReading> it = latest.values().iterator();
            while (it.hasNext()) {
                LabeledReading r = it.next();
                // Expired readings are removed, so an AP unseen for signalLiveMs drops out.
                if (now - r.getTime() > Config.area.scan.signalLiveMs) {
                    it.remove();
                } else {
                    path.addReading(r);
                }
            }
        }
        // With no live reading the tick does nothing and listeners are not called.
        if (path.isEmpty()) {
            return;
        }
        Localizer.Estimate estimate = localizer.locate(path);
        for (EstimateCallback listener : listeners) {
            listener.onEstimate(estimate);
        }
    }
}
