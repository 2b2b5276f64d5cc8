/*
 * Groups points by density and returns each group as a set of indices into the input list. One
 * static method builds every point's neighbour list with an all-pairs distance scan and marks the
 * points with enough neighbours as core. It then grows each group breadth-first from an unvisited
 * core point, expanding only through core points.
 */
package brabenia.lbsofflineclient.CalculationEngine.location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import brabenia.lbsofflineclient.util.GeoPoint;

public  class ClusterFinder {
    /**
     * Density-based clustering: points with at least numPt neighbours within r are core points,
     * and each cluster is grown from a core point through the neighbour lists.
     */
    public static List<Set<Integer>> findClusters(List<GeoPoint> points, double r, int numPt) {
        ArrayList<Integer>[] neighbors = new ArrayList[points.size()];

        int x;
        // Each point's own index is in its list, since its distance to itself is zero, so numPt
        // counts the point itself; every pair is compared, so there are n² distance calls.
        for(x = 0; x < points.size(); ++x) {
            neighbors[x] = new ArrayList<>();
            GeoPoint p = points.get(x);

            for(int y = 0; y < points.size(); ++y) {
                double distance = p.distanceTo(points.get(y));
                // The 1e-6 tolerance lets a point lying exactly at distance r count despite
                // rounding.
                if(distance < r || Math.abs(distance - r) < 1.0E-6D) {
                    neighbors[x].add(y);
                }
            }
        }

        Set<Integer> corePoints = new HashSet<>();
        Set<Integer> borderPoints = new HashSet<>();
        Set<Integer> outliers = new HashSet<>();
        Iterator<Integer> neighborIterator;
        for(x = 0; x < points.size(); ++x) {
            // With numPt 4, a point with three others within r has four list entries and is core.
            if(neighbors[x].size() >= numPt) {
                corePoints.add(x);
            }
        }

        for(x = 0; x < points.size(); ++x) {
            if(!corePoints.contains(x)) {
                neighborIterator = neighbors[x].iterator();

                boolean nearCore = false;
                while(neighborIterator.hasNext()) {
                    if(corePoints.contains(neighborIterator.next())) {
                        nearCore = true;
                        break;
                    }
                }

                if(nearCore) {
                    borderPoints.add(x);
                } else {
                    outliers.add(x);
                }
            }
        }

        List<Set<Integer>> clusters = new ArrayList<>();
        boolean[] visited = new boolean[points.size()];

        // Clusters come out in order of their lowest core index, and the visited flags give each
        // border point to the first cluster that reaches it.
        for(x = 0; x < points.size(); ++x) {
            if(corePoints.contains(x) && !visited[x]) {
                Set<Integer> cluster = new HashSet<>();
                Queue<Integer> queue = new LinkedBlockingQueue<>();
                queue.add(x);
                visited[x] = true;

                while(!queue.isEmpty()) {
                    int elementIndex = (queue.poll()).intValue();
                    cluster.add(elementIndex);
                    // Only a core point's neighbours are queued; a border point joins but does
                    // not grow the cluster.
                    neighborIterator = neighbors[elementIndex].iterator();

                    while(corePoints.contains(elementIndex) && neighborIterator.hasNext()) {
                        int index = neighborIterator.next().intValue();
                        if(!visited[index]) {
                            queue.add(index);
                            visited[index] = true;
                        }
                    }
                }

                clusters.add(cluster);
            }
        }

        // Empty input gives an empty list.
        return clusters;
    }
}
