/*
 * Tests the client's data update against a local DataServer serving the sample sites. UpdateData
 * must replace the whole site folder between the two site-switch callbacks and then reload it.
 * DataUpdater must put the old folder back when a download can't be extracted. setUp clears static
 * state, starts the server and installs the sample site, so site already holds a loaded copy;
 * tearDown stops the server after each test.
 */
package velledor.lbs.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import brabenia.lbsofflineclient.util.Config;
import brabenia.lbsofflineclient.util.FloorPlan;
import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private DataServer server;
    private Application app;
    private File site;

    @Before
    public void setUp() throws Exception {
        SiteFixture.reset();
        server = new DataServer(0, SiteFixture.SITES, "1");
        app = RuntimeEnvironment.getApplication();
        SiteFixture.install(app);
        site = new File(app.getFilesDir(), "UST_June");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateDataReplacesTheSiteBetweenTheSiteSwitchListenersCalls() throws Exception {
        final File stray = new File(site, "stray.txt");
        // A file the served copy doesn't have, used to tell the old folder from the new one.
        assertTrue(stray.createNewFile());
        // Emptied so that the size asserted later can only come from the reload after the update.
        FloorPlan.walkableAreas.clear();
        final List<String> events = new ArrayList<>();
        Client.AttachSiteSwitchListener(new Client.SiteSwitchListener() {
            @Override
            public void onPreSiteSwitch(String siteName) {
                events.add("pre " + siteName + " " + stray.exists());
            }

            @Override
            public void onPostSiteSwitched(String siteName) {
                events.add("post " + siteName + " " + stray.exists() + " " + Config.loaded);
            }
        });
        // Configuring the same site name fires no switch callbacks, as the two events asserted
        // below show; only a different name does.
        Client.Configure(server.getUrl(), "UST_June", app);
        final List<String> answers = new ArrayList<>();
        Client.UpdateData(new Client.DataUpdateCallback() {
            @Override
            public void onProgressUpdated(int progress) {
            }

            @Override
            public void onFailed(Exception e) {
                answers.add("failed " + e);
            }

            @Override
            public void onCompleted() {
                answers.add("completed");
            }
        }, app);
        // UpdateData answers asynchronously; await runs the main looper until a callback has been
        // recorded.
        SiteFixture.await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("completed"), answers);
        // pre still sees the old folder with the stray file; post sees it gone and the site
        // already loaded.
        assertEquals(Arrays.asList("pre UST_June true", "post UST_June false true"), events);
        assertEquals(2, FloorPlan.walkableAreas.size());
        // No backup or temporary folder is left beside the site.
        assertArrayEquals(new String[] {"UST_June"}, app.getFilesDir().list());

        Client.Configure(server.getUrl(), "Elsewhere", app);
        assertEquals("Elsewhere", Client.GetSiteName());
        // There is no folder for Elsewhere, so the switch fires both callbacks but leaves the
        // client unloaded.
        assertFalse(Config.loaded);
        assertEquals(Arrays.asList("pre Elsewhere false", "post Elsewhere false false"), events.subList(2, 4));
    }

    @Test
    public void dataUpdaterRestoresTheSiteFromABrokenZip() throws Exception {
        // good itself is never extracted; it only supplies the truncated copy below.
        byte[] good = zip("info.json", "{}", "wifi/", null, "wifi/5F.txt", new String(new char[5000]).replace('\0', 'x'));
        byte[][] broken = {
                zip("wifi/", null, "../evil.txt", "outside"),   // an entry out of the site folder
                zip("wifi/5F.txt", "before its folder"),       // a file before its directory entry
                Arrays.copyOf(good, good.length / 2)};          // a cut download
        byte[] info = Files.readAllBytes(new File(site, "info.json").toPath());
        for (byte[] zip : broken) {
            // A fresh updater for each case, all on the same site folder.
            DataUpdater updater = new DataUpdater(site.getPath());
            updater.prepareDataDir();
            try {
                updater.extractZip(new ByteArrayInputStream(zip));
                fail();
            } catch (IOException e) {
                // Each broken zip must fail extraction with an IOException. restoreBackup must
                // then bring info.json back byte for byte and leave nothing else in the files
                // folder.
                updater.restoreBackup();
            }
            assertArrayEquals(info, Files.readAllBytes(new File(site, "info.json").toPath()));
            assertArrayEquals(new String[] {"UST_June"}, app.getFilesDir().list());
        }
    }

    /** A zip of name, content pairs; a null content makes a directory entry. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null)
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Closing the stream in try-with-resources writes the zip's central directory before the
        // bytes are taken.
        return bytes.toByteArray();
    }
}
