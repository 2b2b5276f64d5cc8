/*
 * Tests the plugin's initialize action through the Cordova plugin manager, against
 * stubs.DataServer serving SiteFixture.SITES at a version the test can raise. Permissions start
 * out ungranted, so the first initialize raises a permission request, which
 * answerPermissionRequest answers the way the system would. Results are read from RecordingWebView
 * by callback id. Together these check the download, the re-download gated on version, and the
 * error answers for a denial or an unreachable server.
 */
package velledor.lbs.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import brabenia.lbsofflineclient.util.Config;
import stubs.DataServer;

/**
 * The plugin's initialize in the Cordova host, against the data server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VelledorCordovaSDKTest {

    /** Web view that keeps every plugin result sent through it. */
    static class RecordingWebView extends CordovaWebViewImpl {
        /**
         * Holds one entry per callback id; a later result for the same id replaces the earlier
         * one.
         */
        final Map<String, PluginResult> results = new HashMap<>();

        RecordingWebView(Activity activity, CordovaPreferences preferences) {
            super(createEngine(activity, preferences));
        }

        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            results.put(callbackId, result);
            super.sendPluginResult(result, callbackId);
        }
    }

    private DataServer server;
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private RecordingWebView webView;

    @Before
    public void setUp() throws Exception {
        SiteFixture.reset();
        server = new DataServer(0, SiteFixture.SITES, "1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("VelledorDataServerUrl", server.getUrl());
        webView = new RecordingWebView(activity, preferences);
        webView.init(cordova, Collections.singletonList(
                new PluginEntry("VelledorCordovaSDK", "velledor.lbs.sdk.VelledorCordovaSDK", false)), preferences);
        cordova.onCordovaInit(webView.getPluginManager());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initializeDownloadsTheSiteAndAgainWhenTheVersionRises() throws Exception {
        initialize("c1");
        // The permission request raised by c1 is answered before its result is awaited.
        answerPermissionRequest(true);
        assertEquals(PluginResult.Status.OK.ordinal(), result("c1").getStatus());
        File site = new File(activity.getFilesDir(), "UST_June");
        // One file from the downloaded site shows the site was unpacked into the app's files
        // directory.
        assertTrue(new File(site, "map/6F/walkable/0.txt").isFile());
        // Config.loaded shows the site's configuration was loaded after the download.
        assertTrue(Config.loaded);

        // This file never came from the server, so it survives only as long as the site is not
        // downloaded again.
        File stray = new File(site, "stray.txt");
        assertTrue(stray.createNewFile());
        // The version is still "1" and permissions are already granted, so the site is kept, as
        // stray.txt shows.
        initialize("c2");
        assertEquals(PluginResult.Status.OK.ordinal(), result("c2").getStatus());
        assertTrue(stray.exists());

        // A higher version makes initialize replace the whole directory. The stray file goes, and
        // the version file then reads "2".
        server.setVersion("2");
        initialize("c3");
        assertEquals(PluginResult.Status.OK.ordinal(), result("c3").getStatus());
        assertFalse(stray.exists());
        assertEquals("2", new String(Files.readAllBytes(new File(site, "version").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void initializeAnswersAnErrorWhenAPermissionIsDeniedOrTheServerIsDown() throws Exception {
        initialize("d1");
        answerPermissionRequest(false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result("d1").getStatus());
        // The denial is answered as an error with the message "Permission Denied".
        assertEquals("Permission Denied", result("d1").getStrMessage());

        server.stop();
        // Grants what was asked for last time, so d2 gets past the permission step and reaches the
        // stopped server.
        shadowOf(activity.getApplication()).grantPermissions(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        initialize("d2");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result("d2").getStatus());
        // A failed download leaves no site directory behind.
        assertFalse(new File(activity.getFilesDir(), "UST_June").exists());
    }

    /** As the JS bridge calls the plugin. */
    private void initialize(String callbackId) {
        webView.getPluginManager().exec("VelledorCordovaSDK", "initialize", callbackId, "[]");
    }

    /** Answers the activity's permission request, as the system would: all granted, or the first denied. */
    private void answerPermissionRequest(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The array starts zero-filled, and PERMISSION_GRANTED is 0, so every entry starts out
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        // Granting also grants the permissions to the application, so later permission checks
        // pass. Denying marks only the first entry as denied.
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else
            results[0] = PackageManager.PERMISSION_DENIED;
        // The request code routes the answer back to the plugin that asked.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
    }

    private PluginResult result(String callbackId) throws Exception {
        // Waits until any result for the id is recorded, then returns the newest one.
        SiteFixture.await(() -> webView.results.containsKey(callbackId));
        return webView.results.get(callbackId);
    }
}
