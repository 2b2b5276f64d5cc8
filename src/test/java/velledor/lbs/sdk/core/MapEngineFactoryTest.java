/*
 * Checks how MapEngineFactory picks and caches an engine, and how the foreground-service mode runs
 * the engine inside EngineService. setUp first installs the site fixture. It then nulls the static
 * instance fields of the factory and engine classes, because they outlive a single test in the
 * same JVM and Create would otherwise hand back an earlier test's engine. Each test then names an
 * engine type, calls Create, and checks the class or identity of what comes back. In service mode
 * the test also plays Android's part by hand: binding, starting, and looper turns.
 */
package velledor.lbs.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import brabenia.lbsofflineclient.util.Config;
import velledor.lbs.sdk.Client;
import velledor.lbs.sdk.SiteFixture;
import velledor.lbs.sdk.data.Location;

@RunWith(RobolectricTestRunner.class)
public class MapEngineFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SiteFixture.install(app);
        for (Class<?> c : new Class<?>[] {EngineServiceWrapper.class, PseudoMapEngine.class, JaMapEngine.class}) {
            // Every engine class reset here keeps its own static instance, so missing one would
            // let a previous test's object survive into this one.
            SiteFixture.setStatic(c, "instance", null);
        }
        SiteFixture.setStatic(MapEngineFactory.class, "Instance", null);
        // A fresh map drops options set by other tests, such as Probes or ApiHost.
        SiteFixture.setStatic(MapEngineFactory.class, "EngineOptions", new HashMap<String, Object>());
        // An empty type means no name is set, so Create falls back to info.json and then to
        // JaMapEngine, as the third test shows.
        MapEngineFactory.SetEngineType("");
    }

    @Test
    public void foregroundServiceModeRunsTheEngineInEngineService() throws Exception {
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.PseudoMapEngine");
        // In this mode Create returns the wrapper, not the PseudoMapEngine, which runs behind the
        // service.
        MapEngine engine = MapEngineFactory.Create(app, MapEngineFactory.MODE_FOREGROUND_SERVICE);
        assertTrue(engine instanceof EngineServiceWrapper);
        List<Location> locations = new ArrayList<>();
        engine.attachLocationUpdateCallback(locations::add);
        // the host's part: the real service, its binder handed to bindService, started as the engine asks
        ServiceController<EngineService> service = Robolectric.buildService(EngineService.class).create();
        ComponentName component = new ComponentName(app, EngineService.class);
        // getServiceInfo throws NameNotFoundException when the manifest lacks the service, so this
        // line checks that EngineService is declared.
        assertNotNull(app.getPackageManager().getServiceInfo(component, PackageManager.ComponentInfoFlags.of(0)));
        // Robolectric does not run a real bind, so the service's own binder is registered here for
        // the wrapper's connection to receive.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(null));
        engine.initialize();
        engine.start();
        // start only asks for the service; until the connection arrives on the main looper, the
        // wrapper reports inactive.
        assertFalse(engine.isActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(component, started.getComponent());
        // Robolectric only records startService, so the test delivers the recorded intent to the
        // service itself.
        service.get().onStartCommand(started, 0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertNotNull(notification.getSmallIcon());
        // The channel must already exist in NotificationManager under the notification's id, or
        // the foreground notification would have nowhere to post on newer Android.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));

        // the backend starts once the binding connects
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isActive());
        // Exactly one location arrives because the backend emits one as soon as it starts, and
        // idle() advances no clock time toward its next 3 s tick.
        assertEquals(1, locations.size());

        engine.stop();
        assertFalse(engine.isActive());
        // stop must both unbind the single connection and stop the service; either alone would
        // leave EngineService running.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(component, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void theServiceWrapperKeepsTheApplicationNotTheActivityThatCreatedIt() throws Exception {
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.PseudoMapEngine");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MapEngine engine = MapEngineFactory.Create(activity.get(), MapEngineFactory.MODE_FOREGROUND_SERVICE);
        activity.destroy();
        Field context = EngineServiceWrapper.class.getDeclaredField("context");
        context.setAccessible(true);
        // The field is private, hence reflection; the wrapper must hold the Application so a
        // destroyed activity is not kept reachable.
        assertSame(app, context.get(engine));
    }

    @Test
    public void engineIsNamedBySetterElseByInfoJsonElseJaMapEngine() throws Exception {
        // No type set and no engine key in the fixture's info.json give the default JaMapEngine.
        MapEngine ja = MapEngineFactory.Create(app);
        assertEquals(JaMapEngine.class, ja.getClass());
        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.NoSuchEngine");
        // Once an engine exists, even an unknown class name returns the cached one, with no
        // exception and no new object.
        assertSame(ja, MapEngineFactory.Create(app));

        File info = new File(Config.area.infoFilePath());
        String json = new String(Files.readAllBytes(info.toPath()), "UTF-8");
        // The engine key is spliced in just after the first brace of the JSON object; it uses the
        // short class name, without the package.
        Files.write(info.toPath(), json.replaceFirst("\\{", "{\"engine\": \"PseudoMapEngine\",").getBytes("UTF-8"));
        // Clearing loaded makes Configure reread info.json, which the test expects to also let
        // Create build a new engine.
        Config.loaded = false;
        Client.Configure("http://127.0.0.1:1", "UST_June", app);
        MapEngineFactory.SetEngineType("");
        assertEquals(PseudoMapEngine.class, MapEngineFactory.Create(app).getClass());

        MapEngineFactory.SetEngineType("velledor.lbs.sdk.core.JaMapEngine");
        // Naming JaMapEngine again yields the very object made first, not a new JaMapEngine.
        assertSame(ja, MapEngineFactory.Create(app));
    }
}
