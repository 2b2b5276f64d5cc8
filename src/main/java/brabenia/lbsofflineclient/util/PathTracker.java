/*
 * Keeps the last five position estimates and averages those within ten metres of the newest one.
 * Points go in through addPoint, getPosition computes the mean from the window, and reset empties
 * it.
 */
package brabenia.lbsofflineclient.util;

import java.util.LinkedList;

/**
 * Smooths a track of position estimates: the reported position is the mean of the recent points
 * that lie near the newest one, so a jump starts a new track instead of being averaged away.
 */
public class PathTracker {
    private static final int HISTORY_SIZE = 5;
    private static final double MAX_JUMP_METERS = 10.0;

    private LinkedList<GeoPoint> history = new LinkedList<>();

    public void addPoint(GeoPoint point) {
        history.addLast(point);
        if (history.size() > HISTORY_SIZE)
            history.removeFirst();
    }

    /**
     * @param scale map units per metre
     * @return the smoothed position, labelled like the newest point; invalid when no point was added
     */
    public GeoPoint getPosition(double scale) {
        if (history.isEmpty())
            return new GeoPoint();
        GeoPoint newest = history.getLast();
        double sumX = 0, sumY = 0;
        int count = 0;
        for (GeoPoint p : history) {
            // The limit is in metres, so it is turned into map units with the floor scale.
            // Example: points at 0, 1 and 2 m, then one at 30 m with scale 1, leave only the
            // newest within range, so the result is that point.
            if (p.distanceTo(newest) <= MAX_JUMP_METERS * scale) {
                sumX += p.getX();
                sumY += p.getY();
                count++;
            }
        }
        // count is at least one, since the newest point is always at distance 0 from itself.
        return new GeoPoint(sumX / count, sumY / count, newest.getLabel());
    }

    public void reset() {
        history.clear();
    }
}
