/*
 * Collects paths in order; getPaths returns the live list, not a copy.
 */
package brabenia.lbsofflineclient.model;

import java.util.ArrayList;
import java.util.List;

public class PathSet {
    List<Path> paths = new ArrayList<>();

    public List<Path> getPaths() { return paths; }

    public void addPath(Path path) { paths.add(path); }

}
