/*
 * Host-run tests that drive the app through a simulated Device against a StubServer started fresh
 * for each test and stopped afterwards. A scan is simulated by answering the external scanner
 * intent with a SCAN_RESULT extra. Links carry the key and the URL-encoded server base URL. The
 * tests cover an unknown key, an unreachable server in the legacy form, a good scan, enrolment
 * from an incoming link, re-enrolment with queued data, and a sign-up enrolment after its screen
 * is recreated.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brinorio.Message;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.remote.StfImplementation;
import com.brinorio.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Enrolment from a scanned code, a link or a key, as the user meets it from the app's start. */
@RunWith(HostRunner.class)
public class EnrollTest {
    /**
     * Replaced partway through the re-enrolment test, so stop() stops whichever server is current
     * at the end.
     */
    private StubServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        server = Servers.start(null);
        device = new Device(null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void scan(String code) {
        device.tap("ButtonScanEnrollment");
        // The scan button hands off to the external scanner activity; answering it with RESULT_OK
        // and a SCAN_RESULT extra stands for a successful scan of that code.
        device.answer(device.outside("com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
    }

    private String link(String key) {
        // Encoding keeps the ":" and "/" of the server URL from breaking the query string.
        return "https://enroll.example/enroll?k=" + key + "&u=" + Uri.encode(server.getBaseUrl());
    }

    @Test
    public void aScannedCodeEnrolsAndOpensTheApp_badCodesShowTheirErrors() throws Exception {
        device.launch(device.launcherIntent());
        scan(link("unknown"));
        assertTrue(device.screen().contains(device.getContext().getString(R.string.err_invalid_enrollment)));
        device.tap("OK");
        scan("sample-key|http://127.0.0.1:9/mobile/"); // the legacy form, to a server that is not there
        assertTrue(device.screen().contains(device.getContext().getString(R.string.err_connection_failed)));
        device.tap("OK");
        scan(link("sample-key"));
        device.top(ViewActivity.class);
        // The saved base URL matches the one in the link's u parameter, so enrolment used the
        // server the link named.
        assertEquals(server.getBaseUrl(), Env.getSettings(device.getContext()).getBaseURL());
    }

    @Test
    public void aLinkFromOutsideEnrols_reEnrollingWithQueuedDataAsksFirst() throws Exception {
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link("sample-key"))));
        device.top(ViewActivity.class);
        // data that cannot reach the server, which has gone
        server.stop();
        // The delete is queued while no server is running, so it is still waiting when
        // re-enrolment starts, and re-enrolment must ask before going on.
        StfImplementation.enqueue(Env.getStfQueue(device.getContext()), Message.StfMessage.Type.CRUD,
                Message.CRUD.newBuilder().addDelete(Message.Item.newBuilder().setType("job")).build());
        server = Servers.start(null);
        device.menu("menu_re_enroll");
        scan("sample-key|" + server.getBaseUrl()); // the legacy form
        assertTrue(device.screen().contains("Continue?"));
        device.tap("Yes");
        device.top(ViewActivity.class);
        assertEquals(server.getBaseUrl(), Env.getSettings(device.getContext()).getBaseURL());
        assertFalse(Env.getStfQueue(device.getContext()).haveWaitingMessages());
    }

    @Test
    public void aSignUpEnrolmentIsNotSentAgainWhenItsScreenIsRecreated() throws Exception {
        // The first attempt fails, leaving EnrollActivity on screen; the server then accepts
        // again, so if recreate sent the enrolment again it would succeed and isEnrolled would
        // turn true.
        server.setFailing(true);
        device.launch(new Intent(device.getContext(), EnrollActivity.class).putExtra("signUpBarcode", link("sample-key")));
        assertTrue(device.screen().contains(device.getContext().getString(R.string.enrollment_failed)));
        server.setFailing(false);
        device.top(EnrollActivity.class).recreate();
        // Lets any work started by recreate finish before enrolment is checked.
        device.settle();
        assertFalse(Env.getSettings(device.getContext()).isEnrolled());
    }
}
