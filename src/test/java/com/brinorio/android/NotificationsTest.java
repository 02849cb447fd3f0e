package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Notifications of received jobs, and the push id, from the app's start. */
@RunWith(HostRunner.class)
public class NotificationsTest {
    private StubServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        server = Servers.start(null);
        device = new Device(null);
        Servers.enrol(server, device.getContext());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A job on the server for this recipient, received at this time (seconds; 0 for not yet). */
    private UUID job(String title, UUID recipient, long receivedAt) throws Exception {
        UUID id = UUID.create();
        server.putObject("sample", Message.Item.newBuilder().setId(ByteString.copyFrom(id.getBytes())).setType("job")
                .addAttribute(StubServer.text("title", title))
                .addAttribute(Message.Attribute.newBuilder().setKey("received_at").setValue(
                        Message.Value.newBuilder().setType(Message.Value.Type.TIMESTAMP).setTimestamp(receivedAt)))
                .addRelationship(Message.Relationship.newBuilder().setName("assignee").setType("job")
                        .setLeft(ByteString.copyFrom(recipient.getBytes())).setRight(ByteString.copyFrom(id.getBytes())))
                .build());
        return id;
    }

    private List<String> notifications() {
        List<String> seen = new ArrayList<String>();
        for (android.app.Notification notification : device.notifications()) {
            seen.add(Device.describe(notification));
        }
        return seen;
    }

    /** The titles of the server's jobs that the device marked received. */
    private List<String> receivedOnServer() {
        List<String> titles = new ArrayList<String>();
        for (Message.Item item : server.getObjects("sample")) {
            String title = null;
            boolean received = false;
            for (Message.Attribute attribute : item.getAttributeList()) {
                title = attribute.getKey().equals("title") ? attribute.getValue().getText() : title;
                received |= attribute.getKey().equals("received_at") && attribute.getValue().getTimestamp() > 1000;
            }
            if (received) {
                titles.add(title);
            }
        }
        return titles;
    }

    @Test
    public void newJobsForTheUserNotifyOnce_tappingOpensTheAppWhichClearsAndSyncs() throws Exception {
        UUID user = Env.getUserId(device.getContext());
        List<String> lines = new ArrayList<String>();
        for (int i = 1; i <= 6; i++) {
            job("Job " + i, user, 0);
            lines.add("New job: Job " + i);
        }
        job("Not mine", UUID.create(), 0);
        job("Seen before", user, 1000);
        device.launch(device.launcherIntent());
        String app = device.getContext().getString(R.string.app_name);
        assertEquals("one merged notification: the count, a line for each of the first five new jobs of this user, and the rest",
                "[" + app + ": " + device.getContext().getString(R.string.notification_number_messages, 6) + " (6) "
                        + lines.subList(0, 5) + " " + device.getContext().getString(R.string.notification_more, 1) + "]",
                notifications().toString());
        assertEquals("their received field is saved and sent", "[Job 1, Job 2, Job 3, Job 4, Job 5, Job 6]",
                receivedOnServer().toString());

        // The tap opens the app, which clears the notification and syncs: only the job that sync brings is told.
        UUID later = job("Sweep the yard", user, 0);
        device.tapNotification(1);
        device.top(ViewActivity.class);
        assertEquals("[" + app + ": New job: Sweep the yard]", notifications().toString());

        // A job deleted on the server takes its line off the notification; the last one takes it away.
        server.deleteObject("sample", "job", later.getBytes());
        device.menu("Synchronize");
        assertEquals("[]", notifications().toString());
    }

    @Test
    public void thePushIdReachesTheServer_aMismatchRegistersAgain() throws Exception {
        // The device kept an id that the server does not hold.
        Env.getSettings(device.getContext()).setGcmId("stale");
        device.launch(device.launcherIntent());
        String enrollment = Env.getSettings(device.getContext()).getEnrollmentId().toString();
        String id = Env.getSettings(device.getContext()).getGcmId();
        assertNotEquals("stale", id);
        assertEquals(id, server.getGcmId(enrollment));

        // The app's next process finds the ids alike and keeps its own.
        new Device(null).launch(device.launcherIntent());
        assertTrue(server.getGcmId(enrollment).equals(id) && Env.getSettings(device.getContext()).getGcmId().equals(id));
    }
}
