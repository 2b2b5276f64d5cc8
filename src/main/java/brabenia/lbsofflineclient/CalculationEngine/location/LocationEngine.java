/*
 * Fuses Wi-Fi scan estimates, motion state and, when fusion is configured, a second sensor-based
 * locator into one location pushed to registered callbacks at most every 500 ms. The source
 * listeners only swap in new maps, under two separate locks, and onTick copies those references
 * and works from the copies. With fusion on, the location comes from density clusters of sensor
 * track points near scan fingerprints, is checked against allowed floor switches and is smoothed
 * by a path tracker. Without fusion, the average of the richest floor's fingerprints is smoothed
 * and snapped to the walkable area.
 */
package brabenia.lbsofflineclient.CalculationEngine.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import brabenia.lbsofflineclient.CalculationEngine.ThrottledLoop;
import brabenia.lbsofflineclient.CalculationEngine.motion.MotionDetector;
import brabenia.lbsofflineclient.CalculationEngine.magnetic.ResultListener;
import brabenia.lbsofflineclient.CalculationEngine.magnetic.SensorLocator;
import brabenia.lbsofflineclient.CalculationEngine.wifi.EstimateCallback;
import brabenia.lbsofflineclient.CalculationEngine.wifi.Localizer;
import brabenia.lbsofflineclient.CalculationEngine.wifi.WifiEngine;
import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.FloorPlan;
import brabenia.lbsofflineclient.util.GeoPoint;
import brabenia.lbsofflineclient.util.GeometryUtils;
import brabenia.lbsofflineclient.util.PathTracker;

public class LocationEngine extends ThrottledLoop {
    /**
     * Called in registration order on the loop's worker thread during each tick.
     */
    private List<ResultCallback> listeners = new ArrayList<>();
    private final Object resultLock = new Object();
    /**
     * Latest per-floor point lists from the sensor locator; stays null until its first result, and
     * until then updateTrackedLocation returns early.
     */
    private Map<String, List<GeoPoint>> latestResults = null;
    /**
     * Latest per-floor fingerprints from the scan source, replaced whole on each estimate; null
     * until the first estimate that has a floor.
     */
    private Map<String, List<GeoPoint>> observations = null;
    private double observedConfidence = 0.0D;
    private double speedHint = 0.0D;
    /**
     * maxGrowth and growthRate are multiples of the floor scale that cap and pace currentStep, the
     * extrapolation distance along (headingX, headingY).
     */
    private double maxGrowth = 2.0D;
    private double growthRate = 0.3D;
    private double currentStep = 0.0D;
    private double headingX = 0.0D;
    private double headingY = 0.0D;
    private final Object observationLock = new Object();
    private String lastLabel = "";
    private GeoPoint lastLocation = new GeoPoint();
    private PathTracker pathTracker = new PathTracker();
    private boolean useSecondary;
    private WifiEngine scanSource;
    private MotionDetector signalSource;
    private SensorLocator secondarySource;

    public LocationEngine(Context context) {
        super(500L);
        // Read once, so the mode and whether secondarySource exists are fixed for this engine's
        // life; every later use of secondarySource is guarded by this flag.
        this.useSecondary = Config.area.fusion.enabled;
        this.scanSource = new WifiEngine(context);
        this.scanSource.addListener(new ScanResultListener());
        this.signalSource = new MotionDetector(context);
        if(this.useSecondary) {
            this.secondarySource = new SensorLocator(context);
            this.secondarySource.addListener(new SecondaryResultListener());
        }

    }

    @Override
    public void resume() {
        super.resume();
        this.scanSource.resume();
        this.signalSource.resume();
        if(this.useSecondary) {
            this.secondarySource.resume();
        }

    }

    @Override
    public void pause() {
        super.pause();
        this.scanSource.pause();
        this.signalSource.pause();
        if(this.useSecondary) {
            this.secondarySource.pause();
        }

    }

    @Override
    public void terminate() {
        // super.terminate interrupts the worker, which does not stop an onTick already in progress
        // while the sources are being terminated.
        super.terminate();
        this.scanSource.terminate();
        this.signalSource.terminate();
        if(this.useSecondary) {
            this.secondarySource.terminate();
        }

    }

    public void addListener(ResultCallback listener) {
        this.listeners.add(listener);
    }

    @Override
    protected void onTick() {
        if(this.useSecondary) {
            this.updateTrackedLocation();
        } else {
            this.updateStrongestLocation();
        }

    }

    /**
     * Needs a result from both sources; until each has delivered one, a tick returns without
     * notifying anyone.
     */
    private void updateTrackedLocation() {
        double areaWidth = Config.area.fusion.defaultErrorRange;
        GeoPoint bestEstimate = new GeoPoint();
        Map<String, List<GeoPoint>> results;
        // Only the reference is taken under the lock; the listener assigns a new map to the field
        // rather than editing the old one in place.
        synchronized(this.resultLock) {
            results = this.latestResults;
        }
        if(results == null) {
            return;
        }

        Map<String, List<GeoPoint>> currentObservations;
        synchronized(this.observationLock) {
            currentObservations = this.observations;
        }
        if(currentObservations == null) {
            return;
        }

        bestEstimate = this.estimateLocation(currentObservations, results);
        if(bestEstimate.isInvalid()) {
            return;
        }

        boolean changedFloor = false;
        boolean inSwitchArea = false;
        // A floor change is counted only when both the previous and the new labels are set and
        // differ; the previous position is then tested against the previous floor's switch
        // polygons.
        if(!this.lastLabel.equals("") && !bestEstimate.isLabelEmpty() && !bestEstimate.getLabel().equals(this.lastLabel)) {
            changedFloor = true;
            if(!this.lastLocation.isInvalid()) {
                // The configuration must hold a polygon list for every floor that can become
                // lastLabel, because the lookup result is iterated directly.
                Iterator<List<GeoPoint>> areaIterator = Config.area.floorSwitchCheck.get(this.lastLabel).iterator();

                while(areaIterator.hasNext()) {
                    List<GeoPoint> footprint = areaIterator.next();
                    if(GeometryUtils.isPointInPolygon(footprint, this.lastLocation)) {
                        inSwitchArea = true;
                        break;
                    }
                }
            }
        }

        // A floor change is only accepted when the last location lies in one of the floor's areas
        if(changedFloor && !inSwitchArea) {
            return;
        }

        // An accepted floor change clears the path tracker's history before the first point on the
        // new floor is added.
        if(changedFloor && inSwitchArea) {
            this.pathTracker.reset();
        }

        GeoPoint trackedLocation;
        if(!bestEstimate.isInvalid()) {
            String candidateLabel = bestEstimate.getLabel();
            float scaleMeters = Config.area.scales.get(candidateLabel).floatValue();
            this.pathTracker.addPoint(bestEstimate);
            trackedLocation = this.pathTracker.getPosition(scaleMeters);
            GeoPoint reportedLocation;
            // A small move is one under 5 units on each axis from the last tracked location on the
            // same floor.
            if(!this.lastLocation.isInvalid() && this.lastLabel.equals(trackedLocation.getLabel()) && Math.abs(trackedLocation.getX() - this.lastLocation.getX()) < 5.0D && Math.abs(trackedLocation.getY() - this.lastLocation.getY()) < 5.0D) {
                // Small moves: extrapolate along the last heading, growing the step while moving
                if(MotionDetector.moving.get()) {
                    // With scale 10, growthRate 0.3 and maxGrowth 2, the step goes 3, 6, 9 and so
                    // on, and after seven moving ticks it is held at 20.
                    this.currentStep = Math.min(this.currentStep + this.growthRate * scaleMeters, this.maxGrowth * scaleMeters);
                    reportedLocation = new GeoPoint(trackedLocation.getX() + this.currentStep * this.headingX, trackedLocation.getY() + this.currentStep * this.headingY, trackedLocation.getLabel());
                } else {
                    // When still, the step is kept, not reset, so the offset keeps its last
                    // length.
                    reportedLocation = new GeoPoint(trackedLocation.getX() + this.currentStep * this.headingX, trackedLocation.getY() + this.currentStep * this.headingY, trackedLocation.getLabel());
                }
            } else {
                // On a large move the step resets and the heading becomes the unit vector from the
                // last location. A move from (0,0) to (3,4) gives the heading (0.6, 0.8). A first
                // fix, or a floor change in place, has no such vector and keeps the heading.
                this.currentStep = 0.0D;
                double distanceSquared = (trackedLocation.getX() - this.lastLocation.getX()) * (trackedLocation.getX() - this.lastLocation.getX()) + (trackedLocation.getY() - this.lastLocation.getY()) * (trackedLocation.getY() - this.lastLocation.getY());
                if(distanceSquared > 0.0D) {
                    this.headingX = (trackedLocation.getX() - this.lastLocation.getX()) / Math.sqrt(distanceSquared);
                    this.headingY = (trackedLocation.getY() - this.lastLocation.getY()) / Math.sqrt(distanceSquared);
                }
                reportedLocation = trackedLocation;
            }

            // Only the tracked position is stored, so the extrapolation offset never feeds into
            // the next tick's move test or heading.
            this.lastLabel = trackedLocation.getLabel();
            this.lastLocation = trackedLocation;
            Iterator<ResultCallback> listenerIterator = this.listeners.iterator();

            while(listenerIterator.hasNext()) {
                ResultCallback rc = listenerIterator.next();
                rc.onGotResult(results, currentObservations, reportedLocation, areaWidth);
            }
        }

    }

    /**
     * Picks the floor with the most fingerprints, averages them, and reports the tracker's
     * smoothed result snapped to the walkable area.
     */
    private void updateStrongestLocation() {
        double areaWidth = Config.area.fusion.defaultErrorRange;
        Map<String, List<GeoPoint>> currentObservations;
        synchronized(this.observationLock) {
            currentObservations = this.observations;
        }
        if(currentObservations != null && !currentObservations.isEmpty()) {
            String strongestFloor = null;
            int bestScore = 0;

            Iterator<Map.Entry<String, List<GeoPoint>>> entryIterator = currentObservations.entrySet().iterator();
            while(entryIterator.hasNext()) {
                Map.Entry<String, List<GeoPoint>> entry = entryIterator.next();
                // The comparison is strictly greater, so on equal counts the floor met first in
                // the map's iteration order wins; if every list is empty, no floor is picked.
                if(entry.getValue().size() > bestScore) {
                    strongestFloor = entry.getKey();
                    bestScore = entry.getValue().size();
                }
            }

            if(strongestFloor == null) {
                Iterator<ResultCallback> listenerIterator = this.listeners.iterator();

                while(listenerIterator.hasNext()) {
                    ResultCallback rc = listenerIterator.next();
                    // With every list empty, an empty location and zero width are reported, and
                    // the tracker and last location stay as they were.
                    rc.onGotResult(null, currentObservations, new GeoPoint(), 0.0D);
                }

                return;
            }

            double sumX = 0.0D;
            double sumY = 0.0D;
            Iterator<GeoPoint> bestFingerprints = currentObservations.get(strongestFloor).iterator();
            while(bestFingerprints.hasNext()) {
                GeoPoint fingerprint = bestFingerprints.next();
                sumX += fingerprint.getX();
                sumY += fingerprint.getY();
            }

            // bestScore is the chosen floor's list size and above zero here, so the division is
            // defined; points (0,0) and (4,2) average to (2,1).
            GeoPoint average = new GeoPoint(sumX / bestScore, sumY / bestScore, strongestFloor);
            // Switching floors drops the tracker history; unlike the fused path, any floor change
            // is accepted here.
            if(!this.lastLabel.equals("") && !strongestFloor.equals(this.lastLabel)) {
                this.pathTracker.reset();
            }

            float scale = Config.area.scales.get(strongestFloor).floatValue();
            this.pathTracker.addPoint(average);
            GeoPoint smoothed = this.pathTracker.getPosition(scale);
            smoothed = FloorPlan.snapToWalkable(smoothed);
            this.lastLabel = smoothed.getLabel();
            this.lastLocation = smoothed;
            Iterator<ResultCallback> listenerIterator = this.listeners.iterator();

            while(listenerIterator.hasNext()) {
                ResultCallback rc = listenerIterator.next();
                rc.onGotResult(null, currentObservations, smoothed, areaWidth);
            }

            return;
        }

        // Reached when there are no observations yet or the map is empty: callbacks get nulls, an
        // empty location and zero width.
        Iterator<ResultCallback> listenerIterator = this.listeners.iterator();

        while(listenerIterator.hasNext()) {
            ResultCallback rc = listenerIterator.next();
            rc.onGotResult(null, null, new GeoPoint(), 0.0D);
        }
    }

    /**
     * Tries the sensor-filtered clustering first, and if that gives no position, clusters the scan
     * fingerprints alone. The fallback is limited to the floor named by the first result's label,
     * and an empty label searches every configured floor.
     */
    private GeoPoint estimateLocation(Map<String, List<GeoPoint>> observedFingerprints, Map<String, List<GeoPoint>> sensorTrack) {
        GeoPoint estimate = this.estimateByClusters(observedFingerprints, sensorTrack);
        return !estimate.isInvalid() ? estimate : this.estimateForLabel(observedFingerprints, estimate.getLabel());
    }

    /**
     * A floor contributes only if it has both scan fingerprints and sensor track points, and only
     * track points near some fingerprint are clustered. A position comes back only when exactly
     * one floor yields exactly one cluster. Several floors give an empty location, and one floor
     * with several clusters gives a location carrying just that label. No clusters at all also
     * gives an empty location and, with fusion on, asks the sensor locator to reset.
     */
    private GeoPoint estimateByClusters(Map<String, List<GeoPoint>> observedFingerprints, Map<String, List<GeoPoint>> sensorTrack) {
        Map<String, List<List<GeoPoint>>> clusters = new HashMap<>();
        String bestLabel = null;
        Iterator<String> labelIterator = Config.area.floors.iterator();

        while(true) {
            String label;
            List<GeoPoint> fingerprints;
            List<GeoPoint> trackPoints;
            do {
                if(!labelIterator.hasNext()) {
                    if(clusters.isEmpty()) {
                        if(this.useSecondary) {
                            this.secondarySource.requestReset();
                        }

                        bestLabel = null;
                    } else if(clusters.size() > 1) {
                        bestLabel = null;
                    } else {
                        bestLabel = clusters.keySet().iterator().next();
                        List<List<GeoPoint>> floorClusters = clusters.get(bestLabel);
                        if(floorClusters.size() <= 1) {
                            GeoPoint center = this.centroid(floorClusters.get(0));
                            center.setLabel(bestLabel);
                            return center;
                        }
                    }

                    if(bestLabel == null) {
                        return new GeoPoint();
                    }

                    return new GeoPoint(bestLabel);
                }

                label = labelIterator.next();
                // Both maps are expected to hold every configured floor, since the lists are used
                // without a null check; the scan listener fills in all configured floors.
                fingerprints = observedFingerprints.get(label);
                trackPoints = sensorTrack.get(label);
            } while(fingerprints.isEmpty());

            if(!trackPoints.isEmpty()) {
                double gridSpacing = Config.area.scales.get(label).floatValue();
                // √2 times the scan spacing in scaled units, the diagonal of a square of that
                // side: with meterDistance 1 and scale 10 it is about 14.14.
                double filterDistance = Math.sqrt(2.0D) * Config.area.scan.meterDistance * gridSpacing;
                // The result holds track points, not fingerprints: each track point kept has at
                // least one fingerprint within the distance.
                List<GeoPoint> filteredFingerprints = this.filterNearby(fingerprints, trackPoints, filterDistance);
                // Twice the model spacing plus a small tolerance; with meterDistance 1 and scale
                // 10 this is 20.000001.
                double queryRadius = Config.area.models.meterDistance * gridSpacing * 2.0D + 1.0E-6D;
                int minNeighbors = 4;
                // A truncated product: 20 × 0.3 gives 6, and extractClusters then keeps only
                // clusters of 7 or more points.
                int minClusterSize = (int)(Config.area.models.topPotentialCount * Config.area.fusion.clusterPercentage);
                List<List<GeoPoint>> strongClusters = this.extractClusters(filteredFingerprints, queryRadius, minNeighbors, minClusterSize);
                if(!strongClusters.isEmpty()) {
                    clusters.put(label, strongClusters);
                }
            }
        }
    }

    /**
     * Applies the same one-floor, one-cluster rule as estimateByClusters, but clusters the
     * fingerprints directly, using the scan settings and no sensor filter. An empty label means
     * all configured floors; otherwise only the named floor is searched.
     */
    private GeoPoint estimateForLabel(Map<String, List<GeoPoint>> observedFingerprints, String label) {
        List<String> validFloors;
        if(label.equals("")) {
            validFloors = Config.area.floors;
        } else {
            validFloors = new ArrayList<>();
            validFloors.add(label);
        }

        Map<String, List<List<GeoPoint>>> clusters = new HashMap<>();
        String bestLabel = label;
        Iterator<String> floorIterator = validFloors.iterator();

        while(floorIterator.hasNext()) {
            String floor = floorIterator.next();
            List<GeoPoint> fingerprints = observedFingerprints.get(floor);
            if(!fingerprints.isEmpty()) {
                double gridSpacing = Config.area.scales.get(floor).floatValue();
                double queryRadius = Config.area.scan.meterDistance * gridSpacing * 2.0D + 1.0E-6D;
                int minClusterSize = (int)(Config.area.scan.topPotentialCount * Config.area.scan.clusterPercentage);
                int minNeighbors = 4;
                List<List<GeoPoint>> strongClusters = this.extractClusters(fingerprints, queryRadius, minNeighbors, minClusterSize);
                if(!strongClusters.isEmpty()) {
                    clusters.put(floor, strongClusters);
                }
            }
        }

        if(clusters.size() == 1) {
            bestLabel = clusters.keySet().iterator().next();
            List<List<GeoPoint>> floorClusters = clusters.get(bestLabel);
            if(floorClusters.size() == 1) {
                GeoPoint center = this.centroid(floorClusters.get(0));
                center.setLabel(bestLabel);
                return center;
            }
        }

        // Otherwise the result carries only a label: the single clustering floor if there was one,
        // or else the label passed in.
        if(bestLabel == null) {
            return new GeoPoint();
        } else {
            return new GeoPoint(bestLabel);
        }
    }

    /**
     * Keeps, in track order, each track point within maxDistance plus 1e-6 of at least one
     * fingerprint, scanning the fingerprints until the first match.
     */
    private List<GeoPoint> filterNearby(List<GeoPoint> fingerprintPoints, List<GeoPoint> trackPoints, double maxDistance) {
        List<GeoPoint> nearby = new ArrayList<>();
        Iterator<GeoPoint> trackIterator = trackPoints.iterator();

        while(trackIterator.hasNext()) {
            GeoPoint track = trackIterator.next();
            boolean keep = false;

            Iterator<GeoPoint> fingerprintIterator = fingerprintPoints.iterator();

            while(fingerprintIterator.hasNext()) {
                GeoPoint finger = fingerprintIterator.next();
                if(track.distanceTo(finger) <= maxDistance + 1.0E-6D) {
                    keep = true;
                    break;
                }
            }

            if(keep) {
                nearby.add(track);
            }
        }

        return nearby;
    }

    /**
     * Runs the density clustering and turns each cluster of more than minSize indices back into
     * its points, in the set's iteration order.
     */
    private List<List<GeoPoint>> extractClusters(List<GeoPoint> points, double radius, int minNeighbors, int minSize) {
        List<Set<Integer>> clusters = ClusterFinder.findClusters(points, radius, minNeighbors);
        List<List<GeoPoint>> result = new ArrayList<>();

        Iterator<Set<Integer>> clusterIterator = clusters.iterator();
        while(clusterIterator.hasNext()) {
            Set<Integer> clusterIndices = clusterIterator.next();
            if(clusterIndices.size() > minSize) {
                List<GeoPoint> cluster = new ArrayList<>();
                Iterator<Integer> indexIterator = clusterIndices.iterator();

                while(indexIterator.hasNext()) {
                    Integer index = indexIterator.next();
                    cluster.add(points.get(index.intValue()));
                }

                result.add(cluster);
            }
        }

        return result;
    }

    /**
     * Mean of the points, found by summing them and scaling by 1/size; the label is left for the
     * caller to set.
     */
    private GeoPoint centroid(List<GeoPoint> cluster) {
        GeoPoint center = new GeoPoint(0.0D, 0.0D);

        GeoPoint point ;
        for(Iterator<GeoPoint> pointIterator = cluster.iterator(); pointIterator.hasNext(); center = center.add(point)) {
            point = pointIterator.next();
        }

        return center.multiply(1.0D / cluster.size());
    }

    /**
     * Stores each non-null sensor result under resultLock; a null result leaves the previous one
     * in place.
     */
    private class SecondaryResultListener implements ResultListener {
        @Override
        public void onResults(Map<String, List<GeoPoint>> loci) {
            if(loci != null) {
                synchronized(LocationEngine.this.resultLock) {
                    LocationEngine.this.latestResults = loci;
                }
            }

        }
    }

    private class ScanResultListener implements EstimateCallback {
        @Override
        public void onEstimate(Localizer.Estimate estimate) {
            if(estimate.floor != null) {
                synchronized(LocationEngine.this.observationLock) {
                    // A new map is built each time, so a reader holding the old reference never
                    // sees it change. Every configured floor has an entry, empty but for the
                    // estimate's floor.
                    LocationEngine.this.observations = new HashMap<>();
                    for(String floor : Config.area.floors) {
                        LocationEngine.this.observations.put(floor, new ArrayList<GeoPoint>());
                    }
                    LocationEngine.this.observations.put(estimate.floor, estimate.fingerprints);
                    LocationEngine.this.observedConfidence = estimate.confidence;
                }
            }

        }
    }
}
