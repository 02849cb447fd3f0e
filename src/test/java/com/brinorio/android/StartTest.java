/*
 * Launches the app through the launcher intent against a stub server running on a temporary copy
 * of the seed data, whose sample app.xml serve can edit by plain text replacement. Device prints
 * each screen into the screens buffer, so a test can check screens that passed by as well as the
 * last one. The tests cover an unenrolled start, the app download and first sync after enrolment,
 * a launcher-version update prompt, and a failed first sync followed by retry and then the
 * server's removal of the device.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** The app starts and routes through MainActivity, as the launcher starts it. */
@RunWith(HostRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private final ByteArrayOutputStream screens = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so the buffer already holds everything Device printed when
     * screens.toString() is read.
     */
    private final Device device = new Device(new PrintStream(screens, true));

    /** Starts the server on the seed data, with app.xml's text changed as given. */
    private void serve(String from, String to) throws Exception {
        File data = folder.newFolder();
        FileUtils.copyDirectory(Servers.seedData(), data);
        File app = new File(data, "apps/sample/app.xml");
        // replace changes every occurrence. serve("", "") leaves the text as it is, so it serves
        // the seed data unchanged.
        FileUtils.writeStringToFile(app, FileUtils.readFileToString(app, "UTF-8").replace(from, to), "UTF-8");
        // The server is set only here; stop() needs it, so each test calls serve first.
        server = Servers.start(data);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void anEnrolledDeviceDownloadsItsAppSyncsAndOpensTheMainView() throws Exception {
        serve("", "");
        device.launch(device.launcherIntent());
        // The device is not enrolled yet, so the launch ends on EnrollActivity.
        device.top(EnrollActivity.class);

        Servers.enrol(server, device.getContext());
        // Backs out of enrolment so the next launch starts from the launcher again.
        device.back();
        device.launch(device.launcherIntent());
        String seen = screens.toString();
        assertTrue(seen.contains("Application Download"));
        assertTrue(seen.contains("~ 0/100")); // the first sync's progress
        ViewActivity view = device.top(ViewActivity.class);
        assertEquals("main", view.getViewInstance().getView().getPath());
        // The first-sync flag is expected to be cleared after the sync that opened the main view.
        assertFalse(Env.isFirstSync(device.getContext()));
    }

    @Test
    public void anAppForANewerLauncherAsksForTheUpdate() throws Exception {
        // Raising the required launcher version from 4.0 to 99.0 makes the sample app need a newer
        // launcher.
        serve("launcher-version=\"4.0\"", "launcher-version=\"99.0\"");
        Servers.enrol(server, device.getContext());
        device.launch(device.launcherIntent());
        device.tap("Update");
        Intent update = device.outside(Intent.ACTION_VIEW).intent;
        assertEquals("https://example.com/brinorio.apk", update.getDataString());
    }

    @Test
    public void aFailedFirstSyncOffersRetryAndA401Unenrols() throws Exception {
        serve("", "");
        Servers.enrol(server, device.getContext());
        server.setClockOffsetMillis(60 * 60 * 1000L); // the device's clock looks an hour off
        device.launch(device.launcherIntent());
        device.find("btnInitSyncRetry");
        server.setClockOffsetMillis(0);
        device.tap("btnInitSyncRetry");
        device.top(ViewActivity.class);

        // Once the server drops this enrollment, the next sync is expected to leave the device
        // unenrolled.
        server.removeDevice(Env.getSettings(device.getContext()).getEnrollmentId().toString());
        device.menu("menu_synchronize");
        assertFalse(Env.isEnrolled(device.getContext()));
    }
}
