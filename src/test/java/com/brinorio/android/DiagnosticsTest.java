package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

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

import java.io.File;
import java.io.RandomAccessFile;

/** The diagnostics screen, opened from the options menu of the app's main view. */
@RunWith(HostRunner.class)
public class DiagnosticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private final Device device = new Device(null);

    /** Serves the seed data, with these items added to the job view; enrols and opens the main view. */
    private void start(String jobItems) throws Exception {
        File data = folder.newFolder();
        FileUtils.copyDirectory(Servers.seedData(), data);
        File job = new File(data, "apps/sample/views/job.xml");
        FileUtils.writeStringToFile(job, FileUtils.readFileToString(job, "UTF-8").replace("</view>", jobItems + "</view>"), "UTF-8");
        server = Servers.start(data);
        Servers.enrol(server, device.getContext());
        device.launch(device.launcherIntent());
        device.top(ViewActivity.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A group of the diagnostics list as the screen shows it: its name, status icon and, when expanded, its rows. */
    private String group(String name) {
        String screen = device.screen();
        int start = screen.indexOf("\"" + name + "\"");
        int end = screen.indexOf("[image #diagnostics_expand_icon", start);
        assertTrue(screen, start >= 0);
        return screen.substring(start, end < 0 ? screen.length() : end);
    }

    private void assertGroup(String name, String icon, String text) {
        assertTrue(group(name), group(name).contains(icon) && group(name).contains(text));
    }

    @Test
    public void eachCheckTicksThenShowsItsFailureExpanded_restartRunsThemAgain() throws Exception {
        start("");
        device.menu("Diagnostics");
        for (String name : new String[] { "1. Network", "2. Storage", "3. GPS", "4. Application" }) {
            assertGroup(name, "icon_tick", "");
        }
        assertFalse(group("2. Storage").contains("free")); // an ok group stays closed until tapped
        device.tap("2. Storage");
        assertGroup("2. Storage", "icon_tick", "2.1 GB free. Waiting to be uploaded: nothing.");

        // the server's clock ten minutes and more off, the device almost full, GPS off
        server.setClockOffsetMillis(15 * 60 * 1000L);
        device.storage(1 << 20);
        device.gps(false);
        device.menu("Run the tests again");
        assertGroup("1. Network", "icon_cross", "108. The device date or time (");
        assertGroup("2. Storage", "icon_cross", "201. The device is almost full: 1.0 MB free.");
        assertGroup("3. GPS", "icon_cross", "301. GPS is turned off.");
        assertGroup("4. Application", "icon_tick", "");
        device.back();
        device.menu("Error"); // the options menu shows its error icon while a check fails
        device.top(DiagnosticsActivity.class);

        // a key the server does not know; room again, but a large upload queue
        server.setClockOffsetMillis(0);
        server.removeDevice(Env.getSettings(device.getContext()).getEnrollmentId().toString());
        device.storage(2L << 30);
        File queued = new File(new AttachmentQueue(device.getContext()).getQueueDir(), "queued");
        new RandomAccessFile(queued, "rw").setLength(10 << 20);
        device.gps(true);
        device.menu("Run the tests again");
        assertGroup("1. Network", "icon_cross", "107. The server did not accept this device.");
        assertGroup("2. Storage", "icon_cross", "202. A lot of data is waiting to be uploaded: 10 MB.");
        assertGroup("3. GPS", "icon_tick", "");

        // the server down while the network answers
        server.stop();
        device.menu("Run the tests again");
        assertGroup("1. Network", "icon_cross", "105. The internet can be reached, but the server cannot.");
    }

    @Test
    public void appErrorsAndLogs_reportAndAppInfoGoToOtherPrograms_clearCacheSyncsAgain() throws Exception {
        start("<link name=\"report\" view=\"report\"/>");
        ViewActivity before = device.top(ViewActivity.class);
        device.tap("High"); // the main view's script logs the priority
        device.menu("Diagnostics");
        assertGroup("4. Application", "icon_cross", "job: link `report` opens `report`, which is not a view");
        device.tap("Logs");
        assertGroup("Logs", "", "INFO: Priority 2");
        device.tap("Clear"); // empties the log and closes its group
        device.tap("Logs");
        assertGroup("Logs", "", "(empty)");

        device.menu("E-mail a report");
        Intent send = device.outside(Intent.ACTION_CHOOSER).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        assertEquals("support@brinorio.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("User: Sam Sample") && report.contains("## 4. Application\njob: link")
                && report.contains("/Diagnostic: ApplicationDiagnostic result: 401"));
        device.menu("Application info");
        assertEquals("package:com.brinorio.android",
                device.outside(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).intent.getDataString());

        device.menu("Clear cache");
        device.tap("Yes");
        device.back();
        // the open view held the closed database's stores: the app started again from its main view
        ViewActivity after = device.top(ViewActivity.class);
        assertNotSame(before, after);
        assertTrue(device.screen().contains("Fit the pump"));
        device.type("Title", "After the purge");
        device.tap("Save job");
        assertTrue(device.screen(), device.screen().contains("Saved After the purge"));
    }
}
