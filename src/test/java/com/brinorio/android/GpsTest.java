package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The sample's main view shows its GPS item on a map and binds the device's fixes to job.site. */
@RunWith(HostRunner.class)
public class GpsTest {
    private Device device;

    @Test
    public void betterRecentFixesAreBoundTheMapZoomsAndPausingStopsTheUpdates() throws Exception {
        StubServer server = Servers.start(null);
        try {
            device = new Device(null);
            Servers.enrol(server, device.getContext());
            device.launch(device.launcherIntent());
            MapView map = (MapView) device.top(ViewActivity.class).findViewById(R.id.mapview);
            assertEquals(14f, map.getZoomLevel(), 0);

            // A fix older than two minutes is not bound, nor kept to compare the next one with.
            Object before = message();
            device.location(-33.0, 18.0, 5f, 150);
            assertNull(site());
            assertEquals(before, message());
            device.location(-33.9, 18.4, 100f, 60);
            assertEquals("Site at -33.9, 18.4", message());
            // Accuracy worsens by a metre a second of age: 500 m taken 30 s ago is worse than 100 m taken 60 s ago.
            device.location(-34.0, 18.5, 500f, 30);
            assertEquals("Site at -33.9, 18.4", message());
            device.location(-34.1, 18.6, 20f, 10);
            assertEquals("Site at -34.1, 18.6", message());
            Location site = site();
            assertEquals(20f, site.getHorizontalAccuracy(), 0);
            long age = System.currentTimeMillis() - site.getTimestamp();
            assertTrue(age >= 10000 && age < 60000);
            assertEquals(-34.1, map.getCenter().getLatitude(), 0.001);
            assertEquals(18.6, map.getCenter().getLongitude(), 0.001);

            device.tap("Zoom in");
            assertEquals(15f, map.getZoomLevel(), 0);
            device.tap("Zoom out");
            assertEquals(14f, map.getZoomLevel(), 0);

            // While the job view covers the main view, its fixes are not listened for; back on it they are again.
            device.type("Title", "Roof");
            device.tap("Open this job");
            assertEquals("Job: Roof", device.top().getTitle());
            device.location(-34.2, 18.7, 5f, 0);
            device.back();
            assertEquals("Back from job", message());
            assertEquals(-34.1, site().getLatitude(), 0);
            device.location(-34.3, 18.8, 5f, 0);
            assertEquals("Site at -34.3, 18.8", message());
        } finally {
            server.stop();
        }
    }

    private Location site() {
        return (Location) ((Item) device.top(ViewActivity.class).getViewInstance().get("job")).get("site");
    }

    private Object message() {
        for (int i = 0; i < 30 && device.top(ViewActivity.class).isBusy(); i++) {
            device.settle();
        }
        return device.top(ViewActivity.class).getViewInstance().get("message");
    }
}
