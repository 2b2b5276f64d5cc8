/*
 * Keeps one queue of timestamped samples per grid cell and averages the samples still inside a
 * time window. add appends a sample and drops at most one expired head sample. average walks every
 * queue, removes empty queues and samples older than windowLength before now, and reports the mean
 * with coverage as the share of maxSamples. Both methods share the windows map, a plain HashMap.
 */
package brabenia.lbsofflineclient.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SlidingWindowAverager {
    private class Sample {
        public double value;
        public long timestamp;

        public Sample(double value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    private Map<GridCell, ConcurrentLinkedQueue<Sample>> windows = new HashMap<>();
    private int maxSamples;
    private int cellSize;
    private int windowLength;

    public SlidingWindowAverager(int windowLength, int cellSize) {
        // Expected samples per full window, by integer division: windowLength 1000 and cellSize
        // 300 give 3. A cellSize of 0 throws ArithmeticException.
        this.maxSamples = windowLength / cellSize;
        this.cellSize = cellSize;
        this.windowLength = windowLength;
    }

    public void add(GridCell cell, final double value, long timestamp) {
        ConcurrentLinkedQueue<Sample> queue;
        if (windows.containsKey(cell)) {
            queue = windows.get(cell);
        } else {
            queue = new ConcurrentLinkedQueue<>();
            windows.put(cell, queue);
        }
        queue.add(new Sample(value, timestamp));
        // Only the head is checked, and only once, so several expired samples need several adds or
        // an average call to clear.
        if(queue.peek().timestamp + windowLength < timestamp) {
            queue.remove();
        }
    }

    public Map<GridCell, Estimate> average(long now) {
        Map<GridCell, Estimate> ret = new HashMap<>();
        Iterator<Map.Entry<GridCell, ConcurrentLinkedQueue<Sample>>>
                gridQueue = windows.entrySet().iterator();
        while (gridQueue.hasNext()) {
            Map.Entry<GridCell, ConcurrentLinkedQueue<Sample>> e = gridQueue.next();
            if (e.getValue().isEmpty()) {
                gridQueue.remove();
                continue;
            }
            Iterator<Sample> sampleQueue = e.getValue().iterator();
            int n = 0;
            double sum = 0.0;
            while (sampleQueue.hasNext()) {
                Sample s = sampleQueue.next();
                if (s.timestamp + windowLength < now) {
                    sampleQueue.remove();
                } else {
                    sum += s.value;
                    n++;
                }
            }

            // Cells whose kept samples sum to zero, including cells with every sample expired, are
            // left out, so n is at least one here. Coverage example: 2 samples with maxSamples 4
            // give 0.5; more samples than maxSamples give coverage above 1.
            if (sum != 0) {
                Estimate estimate = new Estimate(sum / n, n / (double) maxSamples);
                ret.put(e.getKey(), estimate);
            }
        }
        return ret;
    }
}
