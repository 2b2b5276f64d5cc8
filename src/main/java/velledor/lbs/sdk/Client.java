/*
 * Holds the SDK's static state: the data server URL, one shared Volley queue, the last version the
 * server reported and the site-switch listeners. Configure must run first, because the other calls
 * use the queue and URL it sets. CheckDataUpdate stores the server's version, and UpdateData
 * writes it into the site folder after unpacking; DataUpdater does the backup, extraction and
 * restore. Every change of data goes through loadSite, framed by pre- and post-switch
 * notifications, and leaves Config.loaded telling whether the data is usable.
 */
package velledor.lbs.sdk;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.FloorPlan;
import brabenia.lbsofflineclient.util.InfoReader;

/**
 * Entry point of the SDK: chooses the site, keeps its data up to date from the data server and
 * loads it into Config and FloorPlan.
 * Site data lives in {@code <files dir>/<site>/}; the data server answers
 * {@code GET <server>/<site>/version} with the latest version as text and
 * {@code GET <server>/<site>/data.zip} with the site folder zipped. The installed version is kept
 * in the site folder's file {@code version}.
 */
public class Client {
    private static final String TAG = "Client";
    private static final String VERSION_FILE = "version";

    public interface DataUpdateQueryCallback {
        void onQueryFailed(Exception e);
        void onLatestVersion();
        void onUpdateAvailable(String newVersion);
    }

    public interface DataUpdateCallback {
        void onProgressUpdated(int progress);
        void onFailed(Exception e);
        void onCompleted();
    }

    /**
     * Told before a site's data is replaced or another site is chosen, and after the new data is
     * loaded.
     */
    public interface SiteSwitchListener {
        void onPreSiteSwitch(String siteName);
        void onPostSiteSwitched(String siteName);
    }

    private static String serverUrl;
    private static RequestQueue requestQueue;
    /**
     * Set only by a successful CheckDataUpdate. If UpdateData runs before one,
     * writeInstalledVersion receives null and writes nothing.
     */
    private static String latestVersion;
    /**
     * Copy-on-write, so a listener may attach or detach itself during a notification without
     * disturbing the loop in progress.
     */
    private static final List<SiteSwitchListener> siteSwitchListeners = new CopyOnWriteArrayList<>();

    /**
     * Sets the data server and the site, and loads the site's data if it is installed.
     */
    public static void Configure(String serverUrl, String siteName, Context context) {
        Client.serverUrl = serverUrl;
        Config.storage.dataPath = context.getFilesDir().getAbsolutePath();
        // The queue is created once and reused by later Configure calls, even when they pass
        // another context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // Loads when the site changes or when the current site failed to load. Calling again with
        // the same loaded site only updates the URL. siteName must not be null.
        if (!siteName.equals(Config.area.siteName) || !Config.loaded) {
            switchSite(siteName);
        }
    }

    public static String GetSiteName() {
        return Config.area.siteName;
    }

    /**
     * Asks the data server for the site's latest version and compares it with the installed one.
     */
    public static void CheckDataUpdate(final DataUpdateQueryCallback callback, Context context) {
        // The URL uses the current site, so Configure must have run. Volley delivers the response
        // handlers on the main thread.
        StringRequest request = new StringRequest(Request.Method.GET, serverUrl + "/" + GetSiteName() + "/version",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Trimmed so a trailing newline from the server does not count as a
                        // difference; installedVersion trims too. A missing version file gives
                        // null, which never matches, so an update is offered.
                        latestVersion = response.trim();
                        if (latestVersion.equals(installedVersion())) {
                            callback.onLatestVersion();
                        } else {
                            callback.onUpdateAvailable(latestVersion);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onQueryFailed(error);
                    }
                });
        requestQueue.add(request);
    }

    /**
     * Downloads the site's data and replaces the site folder with it; the old folder comes back
     * when the download cannot be unpacked. Site-switch listeners are told around the change.
     */
    public static void UpdateData(final DataUpdateCallback callback, Context context) {
        // Captured at request time for the notifications; the folder itself is read from
        // Config.area when the response arrives.
        final String siteName = GetSiteName();
        StreamRequest request = new StreamRequest(serverUrl + "/" + siteName + "/data.zip",
                new Response.Listener<ByteArrayInputStream>() {
                    @Override
                    public void onResponse(ByteArrayInputStream response) {
                        // Listeners are told before the folder is touched, so they can drop
                        // anything read from the old data.
                        notifyPreSiteSwitch(siteName);
                        DataUpdater updater = new DataUpdater(Config.area.folder());
                        updater.prepareDataDir();
                        IOException failure = null;
                        try {
                            updater.extractZip(response);
                            writeInstalledVersion(latestVersion);
                        } catch (IOException e) {
                            Log.e(TAG, "Site data update failed", e);
                            // On failure the backup is put back and the old data is reloaded
                            // below. The failure is reported only after listeners get the
                            // post-switch call.
                            updater.restoreBackup();
                            failure = e;
                        }
                        // Runs on both paths, so Config reflects whatever data is now on disk.
                        loadSite();
                        notifyPostSiteSwitched(siteName);
                        if (failure != null) {
                            callback.onFailed(failure);
                        } else {
                            callback.onProgressUpdated(100);
                            callback.onCompleted();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onFailed(error);
                    }
                });
        // Progress is 0 before the request and 100 on success; there are no values in between.
        callback.onProgressUpdated(0);
        requestQueue.add(request);
    }

    public static void AttachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.add(listener);
    }

    public static void DettachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.remove(listener);
    }

    /**
     * Order matters: listeners get the pre call while Config still names the old site, and the
     * post call after the new site is loaded.
     */
    private static void switchSite(String siteName) {
        notifyPreSiteSwitch(siteName);
        Config.area.siteName = siteName;
        loadSite();
        notifyPostSiteSwitched(siteName);
    }

    /**
     * Reads the site's info.json into Config and its floor plans into FloorPlan; Config.loaded
     * stays false when either fails.
     */
    private static void loadSite() {
        // Cleared first, so a missing or failed load never leaves the previous site's flag set.
        Config.loaded = false;
        if (new File(Config.area.infoFilePath()).exists()) {
            // Validation runs only after a successful read, and floor plans load only after both
            // pass.
            Config.loaded = InfoReader.load() && InfoReader.validate();
            if (Config.loaded) {
                Config.loaded = FloorPlan.load();
            }
        }
    }

    private static void notifyPreSiteSwitch(String siteName) {
        for (SiteSwitchListener listener : siteSwitchListeners) {
            listener.onPreSiteSwitch(siteName);
        }
    }

    private static void notifyPostSiteSwitched(String siteName) {
        for (SiteSwitchListener listener : siteSwitchListeners) {
            listener.onPostSiteSwitched(siteName);
        }
    }

    /**
     * The installed version, or null when the site has none.
     */
    private static String installedVersion() {
        File file = new File(Config.area.folder(), VERSION_FILE);
        if (!file.exists()) {
            return null;
        }
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            // An empty version file gives an empty string, not null, which still differs from any
            // non-empty server version.
            return scanner.hasNextLine() ? scanner.nextLine().trim() : "";
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeInstalledVersion(String version) throws IOException {
        if (version == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(Config.area.folder(), VERSION_FILE))) {
            out.write(version.getBytes("UTF-8"));
        }
    }
}
