/*
 * Walks the sample app's main view through each widget kind in one test against a stub server on a
 * temporary copy of the seed data, so the test can rewrite an endpoint file while it runs. Helpers
 * find an input by the label just before it, type text, pick spinner entries by text or by an
 * item's display, read the view's message binding, and read jobs back from the main store. tap and
 * message call idle first, which settles the device up to 30 times while the top ViewActivity
 * reports busy, so assertions see the script's result.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.ui.InputField;
import com.brinorio.data.Day;
import com.brinorio.data.DatabaseTest;
import com.brinorio.data.Item;
import com.brinorio.host.Device;
import com.brinorio.host.HostRunner;
import com.brinorio.host.Servers;
import com.brinorio.server.StubServer;
import com.google.protobuf.ByteString;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TreeSet;

/** The sample app's main view from the launcher: each widget kind edits, validates, saves and links. */
@RunWith(HostRunner.class)
public class WidgetsTest {
    /**
     * Set inside the test; every helper reads the top activity through it.
     */
    private Device device;

    @Test
    public void mainViewWidgetsWriteValidateSaveAndLink() throws Exception {
        // The folder is kept in data so the quote endpoint file can be rewritten in it later in
        // the test.
        File data = java.nio.file.Files.createTempDirectory("server").toFile();
        FileUtils.copyDirectory(Servers.seedData(), data);
        StubServer server = Servers.start(data);
        try {
            device = new Device(null);
            Servers.enrol(server, device.getContext());
            // The customer is put on the server before launch, so a sync can bring it and the
            // Customer spinner can offer Bolt.
            server.putObject("sample", Message.Item.newBuilder().setId(ByteString.copyFrom(UUID.create().getBytes()))
                    .setType("customer").addAttribute(StubServer.text("name", "Bolt")).build());
            device.launch(device.launcherIntent());
            // A sync that ran while the view's script saved its first objects may have cleared them; this one brings them back.
            device.menu("Synchronize");
            assertEquals("Jobs for Acme", device.top(ViewActivity.class).getTitle());

            // An empty required field and wrong typed values show their messages; nothing is saved.
            type("Hours", "abc");
            tap("Save job");
            assertEquals("Please fill in this field.", ShadowToast.getTextOfLatestToast());
            assertEquals("Please fill in this field.", ((EditText) field("Title")).getError());
            View title = (View) field("Title").getParent();
            // Focus is checked on the Title row (the field's InputField parent), not on the
            // EditText itself.
            assertEquals("the first failure has the focus", title, ((ViewGroup) title.getParent()).getFocusedChild());
            assertEquals("Please enter a valid number.", ((EditText) field("Hours")).getError());
            type("Hours", "30");
            // 30 is a valid number but is expected to be rejected all the same, with the same
            // message.
            assertEquals("out of range", "Please enter a valid number.", ((EditText) field("Hours")).getError());
            // The count is unchanged, so neither failed save stored a job.
            assertEquals("1 open of 1 jobs", message());

            // Each widget writes its binding, and the script saves the job.
            type("Title", "Mend the roof");
            type("Hours", "5");
            assertNull(((EditText) field("Title")).getError());
            field("Due").performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 2);
            tap("OK");
            // Started opens a date picker and then a time picker; 3 January plus 9:30 gives
            // GregorianCalendar(2030, 0, 3, 9, 30).
            field("Started").performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 3);
            tap("OK");
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
            tap("OK");
            tap("Monday");
            tap("Wednesday");
            choose("Status", "Done");
            tap("High");
            choose("Customer", "Bolt");
            // The location fix is handed to the view, whose script is expected to report the site
            // in message.
            device.location(-33.9, 18.4, 5f, 0);
            assertEquals("Site at -33.9, 18.4", message());
            tap("Save job");
            assertEquals("Saved Mend the roof", message());
            Item job = job("Mend the roof");
            // The days are compared as a TreeSet, so Set equality ignores the order they were
            // tapped in. The choices "Done" and "High" are expected to be stored as "done" and 2,
            // and the customer is read through its belongs-to link.
            assertEquals(Arrays.asList(5, new Day("2030-01-02"), new GregorianCalendar(2030, 0, 3, 9, 30).getTime(),
                    new TreeSet<Object>(Arrays.asList("mon", "wed")), "done", 2, "Bolt"),
                    Arrays.asList(job.get("hours"), job.get("due"), job.get("started_at"), job.get("days"), job.get("status"),
                            job.get("priority"), job.getBelongsTo("customer").get("name")));
            // After a save the form is expected to hold a new, empty job.
            assertEquals("the form has a new job", "", ((EditText) field("Title")).getText().toString());

            // A row's action, chosen from its menu.
            tap("Fit the pump");
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            // Index 1 is taken as Delete, and the title check guards that position before the
            // listener is called directly.
            MenuItem delete = menu.getMenu().getItem(1);
            assertEquals("Delete", delete.getTitle());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(delete);
            // The click is not sent through tap, so the device is settled here before message is
            // read.
            device.settle();
            assertEquals("Deleted Fit the pump", message());
            // job returns null when no stored job has the title.
            assertNull(job("Fit the pump"));

            // A script's HTTP call answers through its callback.
            tap("Get a quote");
            assertEquals("R 450 for a call-out", message());
            // The second quote call reads this rewritten file and is expected to get a 204 with no
            // body.
            FileUtils.writeStringToFile(new File(data, "apps/sample/endpoints/quote.json"), "{\"status\": 204}", "UTF-8");
            tap("Get a quote");
            assertEquals("an answer without a body reaches the callback", "No quote (204)", message());

            // The link opens the job view with the job; back runs resume, Done its on-dismiss function.
            type("Title", "Paint");
            tap("Open this job");
            assertEquals("Job: Paint", device.top(ViewActivity.class).getTitle());
            device.back();
            // Back from the job view is expected to run the main view's resume, which sets
            // message.
            assertEquals("Back from job", message());
            tap("Open this job");
            tap("Done");
            assertEquals("Job done", message());
            // Done is expected to run the on-dismiss function, which marks the job done in the
            // store.
            assertEquals("done", job("Paint").get("status"));

            // Recreating the activity keeps the view's values.
            type("Title", "Kept");
            tap("High");
            // Recreating the top activity, then settling, checks that typed and checked values
            // survive.
            device.top().recreate();
            device.settle();
            assertEquals("Kept", ((EditText) field("Title")).getText().toString());
            assertTrue(((RadioButton) device.find("High")).isChecked());
        } finally {
            server.stop();
        }
    }

    /** Taps once the view's script is idle: the device counts a slow script action as quiet after a while. */
    private void tap(String text) {
        // Idling before the tap waits for pending script work; idling after lets the tap's own
        // action finish.
        idle();
        device.tap(text);
        idle();
    }

    private void idle() {
        // The cap of 30 settles keeps a script that stays busy from hanging the test. The loop
        // also stops as soon as the top activity is not a ViewActivity.
        for (int i = 0; i < 30 && device.top() instanceof ViewActivity && ((ViewActivity) device.top()).isBusy(); i++) {
            device.settle();
        }
    }

    /** The field under the label in the top view. */
    private View field(String label) {
        // The first child of main_container holds the label and input rows in order.
        ViewGroup content = (ViewGroup) ((ViewGroup) device.top().findViewById(R.id.main_container)).getChildAt(0);
        // i + 1 < count keeps the child after a label in range; a label counts only when an
        // InputField follows it, and that InputField's inner field is returned.
        for (int i = 0; i + 1 < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && label.equals(((TextView) child).getText().toString())
                    && content.getChildAt(i + 1) instanceof InputField) {
                return ((InputField) content.getChildAt(i + 1)).getField();
            }
        }
        // The screen dump is added to the error so a missing label can be seen.
        throw new AssertionError("No field " + label + "\n" + device.screen());
    }

    private void type(String label, String text) {
        // The field gets focus before its text is set, as it would when a user types.
        field(label).requestFocus();
        ((EditText) field(label)).setText(text);
        // Settling lets the view react to the new text before the next step.
        device.settle();
    }

    private void choose(String label, String entry) {
        Spinner spinner = (Spinner) field(label);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object value = spinner.getItemAtPosition(i);
            // An Item entry is matched by its display text and any other entry by the value
            // itself; the first match is selected.
            if (entry.equals(value instanceof Item ? ((Item) value).getDisplay() : value)) {
                spinner.setSelection(i);
                device.settle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " in " + label);
    }

    private Object message() {
        // Idling first, so the value read is the one the last action's script wrote.
        idle();
        return ((ViewActivity) device.top()).getViewInstance().get("message");
    }

    /** The stored job with this title, read back from the store. */
    private Item job(final String title) throws Exception {
        // The store read runs inside DatabaseTest.off, and its result is returned from there.
        return DatabaseTest.off(() -> {
            for (Item job : device.top(ViewActivity.class).getApplicationInstance().getStores().getMain().getAll("job")) {
                if (title.equals(job.get("title"))) {
                    return job;
                }
            }
            // Null when no job has the title, which the deletion check relies on.
            return null;
        });
    }
}
