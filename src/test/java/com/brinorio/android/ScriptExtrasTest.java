package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.data.DatabaseTest;
import com.brinorio.data.Item;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A view script's dialogs, sync, HTTP calls and external links, from the app's start. */
@RunWith(HostRunner.class)
public class ScriptExtrasTest {
    private Device device;
    private StubServer server;

    @Test
    public void dialogsWaitForTheUser_syncHttpCallsAndLinksReachTheirTargets() throws Exception {
        server = Servers.start(null);
        try {
            device = new Device(null);
            Servers.enrol(server, device.getContext());
            device.launch(device.launcherIntent());
            device.type("Title", "Paint");
            tap("Open this job");

            // dialog() waits for OK, then confirmDialog() gives the user's answer: yes syncs, no does not.
            customer("Bolt");
            tap("Send now");
            assertTrue(device.screen().contains("\"App 4.13.0, server " + server.getServerUrl() + "/\""));
            assertEquals("the script waits", null, message());
            tap("OK");
            tap("Yes");
            assertEquals("Sending", message());
            customer("Cole");
            tap("Send now");
            tap("OK");
            tap("No");
            assertEquals("Not sent", message());
            assertEquals("synced once", Arrays.asList(true, false), Arrays.asList(customers().contains("Bolt"), customers().contains("Cole")));

            // An HTTP call to a path the app holds no endpoint for gets the server's 404.
            tap("Track");
            assertEquals("Track: 404", message());

            // An external link is opened by another program.
            device.back();
            tap("Help");
            assertEquals("https://example.com/help", device.outside(Intent.ACTION_VIEW).intent.getDataString());
        } finally {
            server.stop();
        }
    }

    private void customer(String name) throws Exception {
        server.putObject("sample", Message.Item.newBuilder().setId(ByteString.copyFrom(UUID.create().getBytes())).setType("customer")
                .addAttribute(StubServer.text("name", name)).build());
    }

    /** Taps once the view's script is idle: the device counts a script that waits as quiet after a while. */
    private void tap(String text) {
        idle();
        device.tap(text);
        idle();
    }

    private void idle() {
        for (int i = 0; i < 30 && device.top() instanceof ViewActivity && ((ViewActivity) device.top()).isBusy()
                && !device.screen().contains("-- dialog --"); i++) {
            device.settle();
        }
    }

    private Object message() {
        idle();
        return ((ViewActivity) device.top()).getViewInstance().get("message");
    }

    private List<Object> customers() throws Exception {
        return DatabaseTest.off(() -> {
            List<Object> names = new ArrayList<Object>();
            for (Item customer : device.top(ViewActivity.class).getApplicationInstance().getStores().getMain().getAll("customer")) {
                names.add(customer.get("name"));
            }
            return names;
        });
    }
}
