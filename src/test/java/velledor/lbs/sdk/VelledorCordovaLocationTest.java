/*
 * Drives the Cordova plugin's location actions end to end under Robolectric. setUp clears the
 * plugin and engine singletons, installs the sample site at the version a local HTTP server
 * reports, and wires up a web view that records every plugin result in `sent`. Tests call actions
 * through the plugin manager as the JS bridge would. They then poll `sent` through `last` and
 * `update` for answers and listener messages. FailingEngine is passed to the factory by class
 * name, so that engine initialization fails on purpose.
 */
package velledor.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static velledor.lbs.sdk.SiteFixture.await;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import velledor.lbs.sdk.core.MapEngine;
import velledor.lbs.sdk.core.MapEngineFactory;

@RunWith(RobolectricTestRunner.class)
public class VelledorCordovaLocationTest {
    /**
     * Results can be sent from other threads while the test iterates, hence a copy-on-write list.
     * Entries keep the callback id and the result in send order, so `last` finds the newest one.
     */
    private final List<Map.Entry<String, PluginResult>> sent = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private CordovaWebViewImpl webView;

    @Before
    public void setUp() throws Exception {
        // Nulls the plugin's static engine and both engine singletons. Each test therefore builds
        // new ones instead of reusing an engine that an earlier test started.
        for (String[] field : new String[][] {{"velledor.lbs.sdk.VelledorCordovaSDK", "engine"},
                {"velledor.lbs.sdk.core.JaMapEngine", "instance"}, {"velledor.lbs.sdk.core.MapEngineFactory", "Instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants every permission the manifest requests, so initialize never stops to ask for one.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The site is installed at version 1, the version the server names: initialize answers "latest"
        File site = SiteFixture.copy(activity, "UST_June");
        Files.write(new File(site, "version").toPath(), "1".getBytes());
        // Port 0 lets the system pick a free port. The real port is read back through getAddress
        // when the preference is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/UST_June/version", exchange -> {
            // The body is one byte, matching the declared length of 1.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();

        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("VelledorDataServerUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Recorded in call order, and the result still goes on to the real web view.
                sent.add(new AbstractMap.SimpleEntry<>(callbackId, result));
                super.sendPluginResult(result, callbackId);
            }
        };
        webView.init(cordova, Collections.singletonList(
                new PluginEntry("VelledorCordovaSDK", "velledor.lbs.sdk.VelledorCordovaSDK", false)), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void sendsEachLocationToTheJsListenerUntilStop() throws Exception {
        exec("initialize", "init");
        assertEquals(PluginResult.Status.OK.ordinal(), await(() -> last("init")).getStatus());

        // The 5F fingerprint of (75,75) matches it and (25,75), (75,25) best: the fix is their mean
        SiteFixture.scan(webView.getContext(), "5F", 75, 75);
        exec("addLocationUpdateListener", "listener");
        exec("start", "start");
        // start answers at once, so its OK is read without waiting. The first location arrives
        // later and is awaited.
        assertEquals(PluginResult.Status.OK.ordinal(), last("start").getStatus());
        JSONObject fix = await(() -> update("5F"));
        // x = (75 + 25 + 75) / 3 and y = (75 + 75 + 25) / 3, so both are 175/3 ≈ 58.33.
        assertEquals(175 / 3.0, fix.getDouble("x"), 1e-9);
        assertEquals(175 / 3.0, fix.getDouble("y"), 1e-9);

        // A 6F scan moves it there: the mean of 6F's (375,175), (325,175), (375,125)
        SiteFixture.scan(webView.getContext(), "6F", 375, 175);
        fix = await(() -> update("6F"));
        // x = (375 + 325 + 375) / 3 = 1075/3 and y = (175 + 175 + 125) / 3 = 475/3. update returns
        // only 6F messages, so the older 5F ones don't satisfy the wait.
        assertEquals(1075 / 3.0, fix.getDouble("x"), 1e-9);
        assertEquals(475 / 3.0, fix.getDouble("y"), 1e-9);

        exec("stop", "stop");
        assertEquals(PluginResult.Status.OK.ordinal(), last("stop").getStatus());
        // Counts every recorded result, not only the listener's, so any result at all after stop
        // fails the test.
        int updates = sent.size();
        SiteFixture.scan(webView.getContext(), "5F", 75, 75);
        long end = System.currentTimeMillis() + 2500;
        // The condition turns true only after 2.5 s, which gives the new 5F scan time to reach the
        // listener had it stayed attached.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(updates, sent.size());
    }

    @Test
    public void locationsBeforeTheListenerIsAddedAreDropped() throws Exception {
        exec("initialize", "init");
        await(() -> last("init"));
        SiteFixture.scan(webView.getContext(), "5F", 75, 75);
        exec("start", "start");
        // Waits until the engine returned by the factory has a user location, so a 5F location
        // exists before the listener is added.
        await(() -> MapEngineFactory.Create(webView.getContext()).getUserLocation());
        exec("addLocationUpdateListener", "listener");
        SiteFixture.scan(webView.getContext(), "6F", 375, 175);
        // Only a 6F message matches, and its x is the 6F mean, 1075/3.
        assertEquals(1075 / 3.0, await(() -> update("6F")).getDouble("x"), 1e-9);
        exec("stop", "stop");
    }

    /** An app's engine, named to the factory, whose initialize fails. */
    public static class FailingEngine {
        /**
         * Records the names of every MapEngine method called on any proxy, in order. Being static,
         * the list outlasts a single engine.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * The factory reaches this through the class name. Every call records its method name;
         * initialize throws with the message "corrupt" and every other method returns null.
         */
        public static MapEngine Create(Context context, Map<String, Object> options) {
            return (MapEngine) Proxy.newProxyInstance(MapEngine.class.getClassLoader(), new Class<?>[] {MapEngine.class},
                    (proxy, method, args) -> {
                        calls.add(method.getName());
                        if (method.getName().equals("initialize")) throw new StreamCorruptedException("corrupt");
                        return null;
                    });
        }
    }

    @Test
    public void aStartWhoseEngineFailsToInitializeAnswersTheErrorAloneAndLaterStartsTryAgain() {
        MapEngineFactory.SetEngineType(FailingEngine.class.getName());
        // Neither start is preceded by an initialize action, so each start has to create and
        // initialize an engine itself.
        exec("start", "s1");
        exec("start", "s2");
        MapEngineFactory.SetEngineType(null);
        // `sent` is read without waiting, so both answers must already be recorded when exec
        // returns.
        List<String> answers = new ArrayList<>();
        for (Map.Entry<String, PluginResult> result : sent)
            answers.add(result.getKey() + " " + result.getValue().getStrMessage());
        // Each start gets exactly one result, carrying the exception's message, and nothing else
        // is sent.
        assertEquals(Arrays.asList("s1 corrupt", "s2 corrupt"), answers);
        // The second start tries initialize again, and no other engine method is called after a
        // failed initialize.
        assertEquals(Arrays.asList("initialize", "initialize"), FailingEngine.calls);
    }

    private void exec(String action, String callbackId) {
        // The arguments are an empty JSON array.
        webView.getPluginManager().exec("VelledorCordovaSDK", action, callbackId, "[]");
    }

    private PluginResult last(String callbackId) {
        // Returns the newest result for the id, or null when none has arrived yet.
        PluginResult last = null;
        for (Map.Entry<String, PluginResult> result : sent)
            if (result.getKey().equals(callbackId)) last = result.getValue();
        return last;
    }

    /** The listener's last update, when it is on the floor. */
    private JSONObject update(String floor) throws Exception {
        // Returns null unless the newest listener result is a JSON message on the given floor. A
        // caller waiting for one floor therefore gets null for any other floor.
        PluginResult last = last("listener");
        if (last == null || last.getMessageType() != PluginResult.MESSAGE_TYPE_JSON) return null;
        JSONObject update = new JSONObject(last.getMessage());
        return update.getString("floor").equals(floor) ? update : null;
    }
}
