package velledor.lbs.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import brabenia.lbsofflineclient.util.Config;

/**
 * The sample site and the static state around it, for tests.
 */
public class SiteFixture {
    public static final File SITES = new File("stubs/data-server/sites");

    /**
     * Forgets the site and the request queue an earlier test of the class left behind.
     */
    public static void reset() throws Exception {
        Config.loaded = false;
        Config.area = new Config.Area();
        for (String name : new String[] {"serverUrl", "requestQueue", "latestVersion"}) {
            Field field = Client.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Copies the sample site into the app's files and configures the client on it.
     */
    public static void install(Context context) throws Exception {
        Path from = new File(SITES, "UST_June").toPath();
        Path to = new File(context.getFilesDir(), "UST_June").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, to.resolve(from.relativize(path).toString()));
        }
        Client.Configure("http://127.0.0.1:9", "UST_June", context);
    }

    /**
     * Runs the main looper (where Volley answers) until done, for at most 10 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
