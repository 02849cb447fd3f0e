/*
 * Checks that Application.load turns an app folder into its views, schema, scripts and files. The
 * sample app must load with no errors. Faults in a folder written piece by piece into a temporary
 * directory must be reported as messages that carry the file and the line where each was found.
 * The TemporaryFolder rule gives each test an empty directory and removes it afterwards.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.CodeError;
import com.brinorio.Version;
import com.brinorio.host.Servers;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewItem;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The sample app that the server in stubs/ serves. */
    static File sample() {
        // ViewInstanceTest also reads the sample app through this method, so the app's location is
        // set only here.
        return new File(Servers.seedData(), "apps/sample");
    }

    @Test
    public void sampleAppLoadsWithItsViewsAndNoErrors() throws Exception {
        Application app = Application.load(sample());
        assertEquals("[]", app.getAllErrors().toString());
        // The tag is compared as the string "1", not as a number.
        assertEquals(Arrays.asList("sample", "Sample Jobs", "1"), Arrays.asList(app.getName(), app.getLabel(), app.getTag()));
        assertTrue(app.isV3() && app.isV3_1());
        // The launcher check must accept 4.13.0 and refuse 3.9, so the app's minimum launcher
        // version lies between the two.
        assertTrue(app.isSupportedLauncherVersion(new Version("4.13.0")));
        assertFalse(app.isSupportedLauncherVersion(new Version("3.9")));
        assertTrue(app.getSchema().getObjectType("job").getNotificationConfiguration() != null);

        View main = app.getMainView();
        List<String> kinds = new ArrayList<String>();
        for (ViewItem item : main.getContent().getItems()) {
            kinds.add(item.getClass().getSimpleName());
        }
        // Items are compared by simple class name in document order. Adding, removing or
        // reordering an item in the sample's main view shifts the indexes 11 to 13 used below and
        // in ViewInstanceTest.
        assertEquals(Arrays.asList("InfoItem", "TextInputItem", "TextInputItem", "DateItem", "DateTimeItem", "ChecklistItem",
                "SingleChoiceDropdownItem", "SingleChoiceRadioItem", "GpsItem", "PictureItem", "ButtonItem", "ListItem", "ListItem",
                "ButtonItem", "ButtonItem", "ButtonItem", "ButtonItem"), kinds);
        ListItem jobs = (ListItem) main.getContent().getItems().get(11);
        // The first ListItem at index 11 has 2 columns, 2 actions and list type 2; the second, at
        // index 12, has list type 1.
        assertEquals(Arrays.asList(2, 2, 2, 1), Arrays.asList(jobs.getColumns().size(), jobs.getActions().size(), jobs.getListType(),
                ((ListItem) main.getContent().getItems().get(12)).getListType()));
        // The first ButtonItem after the two lists links to the view path job, and that view
        // declares one parameter, also named job.
        assertEquals("job", ((ButtonItem) main.getContent().getItems().get(13)).getLink().getViewPath());
        assertEquals(Arrays.asList("job"), app.getView("job").getParameters());
        assertTrue(app.getView("job").getScripts().get("job.js").contains("dismiss()"));
        // A script name the app does not have gives null, not an exception.
        assertNull(app.getScript("missing.js"));
        assertTrue(app.getFile("icons/job.png").isFile());
    }

    @Test
    public void brokenAppReportsItsErrorsWithTheirPlaces() throws Exception {
        // An empty folder has no app.xml, so load must throw IOException rather than return an app
        // that holds errors.
        try {
            Application.load(folder.getRoot());
            fail("no app.xml");
        } catch (IOException expected) {
        }
        // main-view names start, which no view file defines; this gives the first expected
        // message, which has no file or line.
        write("app.xml", "<application name='broken' format='3.1' main-view='start'/>");
        // The whole schema is written on one line, so the unknown type weird is reported at
        // schema.xml:1.
        write("schema.xml", "<data-model><model name='job' label='J'><field name='title' label='T' type='text'/>"
                + "<field name='due' label='D' type='date'/></model><model name='n' label='N'><field name='n' label='N' type='weird'/></model></data-model>");
        // Each element of a.xml sits on its own line, so each expected message's line points at
        // one element: the third line is the var of type nothing, the twelfth the datetime without
        // bind. The final textinput binds a string, so it gives no message.
        write("views/a.xml", "<view title='A'>\n<var name='job' type='job'/>\n<var name='x' type='nothing'/>\n"
                + "<link name='go' view='nowhere'/>\n<link name='bad' view='a' arguments='job.nope'/>\n"
                + "<textinput label='T' bind='job.due'/>\n<date bind='job.missing'/>\n<list collection='job'/>\n"
                + "<list collection='job.title'/>\n<button link='unknown'/>\n<slider bind='job.title'/>\n<datetime/>\n"
                + "<textinput bind='job.title'/>\n</view>");
        // b.xml is cut off after <info>, so only the file and line prefix of the parser's own
        // message is compared.
        write("views/b.xml", "<view><info>");
        write("views/c.xml", "<page/>");
        List<String> messages = new ArrayList<String>();
        for (CodeError error : Application.load(folder.getRoot()).getAllErrors()) {
            messages.add(error.getMessage());
        }
        // The first twelve messages come in this order: app-level faults, then schema.xml, then
        // a.xml by line.
        assertEquals(Arrays.asList(
                "The main view `start` is missing",
                "a: link `go` opens `nowhere`, which is not a view",
                "schema.xml:1: weird is not defined",
                "views/a.xml:3: nothing is not defined",
                "views/a.xml:5: job.nope is not defined",
                "views/a.xml:6: textinput can only be used for a string, int or decimal",
                "views/a.xml:7: job.missing is not defined",
                "views/a.xml:8: job must be an array of objects",
                "views/a.xml:9: job.title must be an array of objects",
                "views/a.xml:10: unknown is not a link of this view",
                "views/a.xml:11: <slider> is not a view item",
                "views/a.xml:12: bind is required on <datetime>"), messages.subList(0, 12));
        assertTrue(messages.get(12), messages.get(12).startsWith("views/b.xml:1: "));
        // The wrong root tag of c.xml must be the last message, after whatever b.xml produced.
        assertEquals("views/c.xml:1: <view> root tag expected", messages.get(messages.size() - 1));
    }

    private void write(String name, String text) throws IOException {
        // A name with a folder, such as views/a.xml, works because FileUtils creates missing
        // parent directories.
        FileUtils.writeStringToFile(new File(folder.getRoot(), name), text, "UTF-8");
    }
}
