/*
 * Reads a whole text file into a list of trimmed, non-blank lines, closing the reader in every
 * case.
 */
package brabenia.lbsofflineclient.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A text file read line by line.
 */
public class LineFile {
    public enum AccessMode { read }

    private String path;

    public LineFile(String path, AccessMode mode) {
        this.path = path;
    }

    /**
     * Every line of the file, blank lines left out.
     */
    public List<String> readLines() throws IOException {
        List<String> lines = new ArrayList<>();
        // FileReader throws FileNotFoundException for a missing file, and it reaches the caller
        // like any other IOException.
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty())
                    lines.add(line.trim());
            }
        } finally {
            in.close();
        }
        return lines;
    }
}
