/*
 * Checks that the factory builds a NativeMapEngine only when the Probes option is set, and that
 * start and stop go through the native library and fire the status callbacks in order. setUp
 * clears the cached instances and options so each test creates its engine afresh.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import velledor.lbs.sdk.SiteFixture;

/** Alone in its class (its own JVM): the LbsClient library loads into one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class NativeMapEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SiteFixture.setStatic(NativeMapEngine.class, "instance", null);
        SiteFixture.setStatic(MapEngineFactory.class, "Instance", null);
        SiteFixture.setStatic(MapEngineFactory.class, "EngineOptions", new HashMap<String, Object>());
        // The full class name is used here; Create loads the engine by this name.
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.NativeMapEngine");
    }

    @Test
    public void startAndStopRunThroughTheNativeLibrary() throws Exception {
        // Probes must be set before Create, since the second test shows that Create without it
        // returns null rather than throwing.
        MapEngineFactory.SetEngineOption("Probes", Arrays.asList("wifi", "ble"));
        MapEngine engine = MapEngineFactory.Create(app);
        List<String> status = new ArrayList<>();
        engine.attachEngineStatusCallback(new MapEngine.EngineStatusCallback() {
            public void onEngineStarted() { status.add("started"); }
            public void onEngineStopped() { status.add("stopped"); }
        });
        engine.initialize();
        engine.start();
        assertTrue(engine.isActive());
        engine.stop();
        assertFalse(engine.isActive());
        // Exactly one callback per call is expected, in call order: started then stopped.
        assertEquals(Arrays.asList("started", "stopped"), status);
    }

    @Test
    public void withoutProbesNoEngineIsMade() {
        assertNull(MapEngineFactory.Create(app));
    }
}
