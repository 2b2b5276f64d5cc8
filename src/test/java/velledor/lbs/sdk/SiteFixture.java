/*
 * Shared by the Robolectric tests. reset and setStatic clear the static state of Config and
 * Client. copy and install put the sample site into the app's files folder and configure the
 * client on it. fingerprint and scan turn one line of the sample's WiFi file into WifiManager scan
 * results. await drives the main looper until a condition holds. Tests call reset before install,
 * so Configure runs on fresh statics.
 */
package velledor.lbs.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import brabenia.lbsofflineclient.util.Config;

/**
 * Test helper: the sample site in the app's files folder and the static state around it, WiFi scans
 * made of its fingerprints, bounded waits.
 */
public final class SiteFixture {
    /**
     * Resolved against the working directory of the test run.
     */
    public static final File SITES = new File("stubs/data-server/sites");
    public static final File SAMPLE = new File(SITES, "UST_June");

    /** Forgets the site and the request queue an earlier test of the class left behind. */
    public static void reset() throws Exception {
        Config.loaded = false;
        Config.area = new Config.Area();
        // Nulls these private Client fields so that nothing from an earlier test carries over.
        for (String name : new String[] {"serverUrl", "requestQueue", "latestVersion"})
            setStatic(Client.class, name, null);
    }

    /** Sets a private static field, e.g. an engine's singleton instance. */
    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on owner itself, not inherited ones.
        // setAccessible lets a private field be written, and the null target selects the static
        // field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Copies the sample site to {@code <files dir>/<name>}. */
    public static File copy(Context context, String name) throws IOException {
        File dir = new File(context.getFilesDir(), name);
        copy(SAMPLE, dir);
        return dir;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            // Recurses into directories. Files already at the target are overwritten, but files
            // the sample lacks are left in place.
            for (String child : from.list()) copy(new File(from, child), new File(to, child));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies the sample site into the app's files and configures the client on it. */
    public static void install(Context context) throws Exception {
        copy(context, "UST_June");
        Client.Configure("http://127.0.0.1:9", "UST_June", context);
    }

    /** The fingerprint of (x, y) on the floor; the site's other APs, and those named unheard, at -99 dBm. */
    public static Map<String, Integer> fingerprint(String floor, int x, int y, String... unheard) throws IOException {
        Map<String, Integer> dbm = new TreeMap<>();
        for (int f = 5; f <= 6; f++)
            for (int n = 1; n <= 6; n++) dbm.put("00:1a:2b:3c:0" + f + ":0" + n, -99);
        // The trailing space in the prefix keeps x = 1, y = 2 from matching a line for 1,20. Each
        // later token is a mac,dBm pair. A point with no line keeps every AP at -99.
        for (String line : Files.readAllLines(new File(SAMPLE, "wifi/" + floor + ".txt").toPath()))
            if (line.startsWith(x + "," + y + " "))
                for (String ap : line.substring(line.indexOf(' ') + 1).split(" "))
                    dbm.put(ap.split(",")[0], Integer.parseInt(ap.split(",")[1]));
        // Applied last, so the named APs read -99 even when the line listed them.
        for (String mac : unheard) dbm.put(mac, -99);
        return dbm;
    }

    /** Makes WifiManager answer that fingerprint to the next scans. */
    public static void scan(Context context, String floor, int x, int y, String... unheard) throws IOException {
        List<ScanResult> results = new ArrayList<>();
        // The TreeMap yields the results in MAC order.
        for (Map.Entry<String, Integer> ap : fingerprint(floor, x, y, unheard).entrySet())
            results.add(ShadowScanResult.newInstance("UST", ap.getKey(), "", ap.getValue(), 2437));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /**
     * Runs the main looper (where Volley answers; 100 ms of its clock a round) until probe gives
     * non-null and not false; 10 s at most.
     */
    public static <T> T await(Callable<T> probe) throws Exception {
        // Runs for up to 10 s of wall time. Each round advances the looper's clock by 100 ms and
        // then sleeps 20 ms, so the looper's clock runs well ahead of real time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = probe.call();
            // A probe that throws ends the wait with its exception.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }
}
