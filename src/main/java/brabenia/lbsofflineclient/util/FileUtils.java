/*
 * Filesystem helpers: a folder check that logs when it fails, and a directory deletion that stops
 * at the first delete that fails.
 */
package brabenia.lbsofflineclient.util;

import java.io.File;

public class FileUtils {
    public static boolean isValidFolder(String foldername) {
        File folder = new File(foldername);
        if(!folder.exists() || !folder.isDirectory()) {
            Logger.debug("FileUtils", "No such folder or it's not a folder: " + foldername);
            return false;
        }
        return true;
    }

    /**
     * 递归删除文件夹
     */
    public static boolean deleteRecursively(File path, boolean recursive) {
        // Non-directories, including missing paths, return false without deleting anything.
        if (!path.isDirectory()) {
            return false;
        }

        File[] elements = path.listFiles();
        // With recursive false, subdirectories are kept, so the final delete of the now non-empty
        // path fails and returns false.
        for (File file : elements) {
            if (file.isFile()) {
                if (!file.delete()) {
                    return false;
                }
            } else if (recursive) {
                if (!deleteRecursively(file, recursive)) {
                    return false;
                }
            }
        }
        return path.delete();
    }
}
