package com.brinorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.brinorio.UUID;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.data.Item;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The sample app's pictures from the launcher: taken or picked, cached, uploaded, previewed and downloaded again. */
@RunWith(HostRunner.class)
public class PhotosTest {
    private Device device;
    private StubServer server;

    @Test
    public void photosAreCachedUploadedAndPreviewed() throws Exception {
        server = Servers.start(null);
        try {
            device = new Device(null);
            Servers.enrol(server, device.getContext());
            device.launch(device.launcherIntent());
            device.menu("Synchronize");

            // The camera gets a content URI it may write to; its picture is scaled down to about 1024 x 1024 pixels.
            device.tap("form_picture_primary_button");
            Intent camera = device.outside(MediaStore.ACTION_IMAGE_CAPTURE).intent;
            assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
            assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            device.photo(Device.picture(1600, 1200));
            UUID taken = shown(800, 600);
            assertEquals("Photo " + taken, ((ViewActivity) device.top()).getViewInstance().get("message"));

            // A picked picture gets an id of its own; a small one keeps its size.
            device.tap("form_picture_secondary_button");
            device.photo(Device.picture(640, 480));
            UUID picked = shown(640, 480);
            assertNotEquals(taken, picked);

            // A failed capture says so once and keeps the picture.
            device.tap("form_picture_primary_button");
            int toasts = ShadowToast.shownToastCount();
            device.answer(device.outside(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_FIRST_USER, null);
            assertEquals(Arrays.asList(toasts + 1, "Failed to take picture", picked),
                    Arrays.asList(ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast(), job().get("photo")));

            // The saved job's photo, missing from the cache, comes from the server.
            device.type("Title", "Roof");
            device.tap("Save job");
            File cached = new AndroidAttachmentCache(device.getContext()).getCachedAttachment(picked, "jpg");
            assertTrue(cached.delete());
            openPhoto("Roof");
            assertEquals(picked, shown(640, 480));

            // A failed download offers a retry, which loads it.
            device.back();
            assertTrue(cached.delete());
            server.setFailing(true);
            device.tap("Job photo");
            assertEquals(View.VISIBLE, device.top().findViewById(R.id.status_error).getVisibility());
            server.setFailing(false);
            device.tap("Retry");
            assertEquals(picked, shown(640, 480));

            // A job without a photo cannot be kept.
            device.back();
            device.back();
            openPhoto("Fit the pump");
            device.tap("Keep");
            assertEquals("A picture is required.", ShadowToast.getTextOfLatestToast());
            assertEquals("Photo of Fit the pump", device.top().getTitle());
        } finally {
            server.stop();
        }
    }

    private void openPhoto(String job) {
        device.tap(job);
        device.tap("Open");
        device.tap("Job photo");
    }

    private Item job() {
        return (Item) ((ViewActivity) device.top()).getViewInstance().get("job");
    }

    /** The view's picture: cached as a JPEG of this size, bound, uploaded and shown. */
    private UUID shown(int width, int height) throws Exception {
        UUID id = (UUID) job().get("photo");
        File cached = new AndroidAttachmentCache(device.getContext()).getCachedAttachment(id, "jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cached.getPath(), options);
        byte[] jpeg = Files.readAllBytes(cached.toPath());
        assertEquals(Arrays.asList((byte) 0xff, (byte) 0xd8, width, height), Arrays.asList(jpeg[0], jpeg[1], options.outWidth, options.outHeight));
        assertArrayEquals(jpeg, server.getAttachment(id.toString()));
        PicturePreview preview = (PicturePreview) device.top().findViewById(R.id.form_picture_preview);
        assertNotNull(((ImageView) preview.findViewById(R.id.image)).getDrawable());
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), Arrays.asList(preview.findViewById(R.id.progress).getVisibility(),
                preview.findViewById(R.id.status_error).getVisibility(), preview.findViewById(R.id.status_no_photo).getVisibility()));
        return id;
    }
}
