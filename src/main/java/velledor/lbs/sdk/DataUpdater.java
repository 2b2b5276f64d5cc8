/*
 * Replaces a data directory with the contents of a zip stream while keeping the old contents aside
 * to put back on failure. Calls go in order: prepareDataDir moves the current directory to a
 * backup and recreates it empty, extractZip writes the entries and then deletes the backup, and
 * restoreBackup, after a failed extraction, deletes the partial directory and renames the backup
 * back.
 */
package velledor.lbs.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import brabenia.lbsofflineclient.util.FileUtils;

class DataUpdater {
    private File dataDir;
    private File backupDir;

    public DataUpdater(String dataDir){
        this.dataDir = new File(dataDir);
        // The suffix is appended to the path string with no separator, so the backup is a sibling
        // named like the data directory plus hex digits from a random UUID.
        this.backupDir = new File(dataDir + Long.toHexString(UUID.randomUUID().getLeastSignificantBits()));
    }

    public void prepareDataDir(){
        if(this.dataDir.exists()){
            // Make a backup
            if(!this.dataDir.renameTo(this.backupDir)){
                // Try to clear the directory if the backup directory cannot be created
                Log.w("DataUpdater", "Backup data directory failed. Remove instead");
                // Deleting instead of renaming leaves no backup, so a later restoreBackup has
                // nothing to rename back.
                FileUtils.deleteRecursively(this.dataDir, true);
            }
        }

        this.dataDir.mkdir();
    }

    public void extractZip(InputStream src) throws IOException, StreamCorruptedException {
        ZipInputStream zipIn = new ZipInputStream(src);
        ZipEntry entry = zipIn.getNextEntry();
        // iterates over entries in the zip file
        while (entry != null) {

            File path = new File(this.dataDir.getAbsolutePath() + "/" + entry.getName());
            // Reject entries that would be written outside the data directory
            if(!path.getCanonicalPath().startsWith(this.dataDir.getCanonicalPath() + File.separator)){
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
            if (entry.isDirectory()){
                // mkdirs returns false for a directory that already exists, so a zip listing the
                // same directory twice fails here.
                if(!path.mkdirs()){
                    throw new IOException("Failed to create directory: " + path.getPath());
                }
            }else {
                // if the entry is a file, extracts it
                FileOutputStream outstr = new FileOutputStream(path);
                byte[] buffer = new byte[4096];
                int len;
                while ((len = zipIn.read(buffer,0,buffer.length)) > 0){
                    outstr.write(buffer,0,len);
                }
                outstr.close();
                zipIn.closeEntry();
            }
            entry = zipIn.getNextEntry();
        }
        // The backup is deleted only after every entry has been written; any exception above skips
        // this and leaves the backup for restoreBackup.
        zipIn.close();

        // Cleanup backup data
        FileUtils.deleteRecursively(this.backupDir, true);
    }

    public void restoreBackup(){
        // The partial directory is deleted first, since a rename onto an existing non-empty
        // directory fails.
        FileUtils.deleteRecursively(this.dataDir, true);
        this.backupDir.renameTo(this.dataDir);
    }
}
