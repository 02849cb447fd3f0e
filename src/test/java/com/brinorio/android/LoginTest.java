/*
 * Drives the branded build from its launcher start against a stub server whose branding
 * configuration each test picks: a named seed file, raw JSON text, or none. The nested runner
 * makes every test run under the demo bundle, and the branding file that serve replaces is named
 * after that bundle. serve copies the seed data into a fresh temporary folder, swaps in the chosen
 * file and starts the server. stop shuts the server down after each test. Tests tap and type
 * through Device, then check screen text, the top activity and what Env stored.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.junit.runners.model.InitializationError;

import java.io.File;

/** A branded build's landing screen, sign-up, log-in and password reset. */
@RunWith(LoginTest.Branded.class)
public class LoginTest {
    /** Runs the app as the branded build. */
    public static class Branded extends HostRunner {
        public Branded(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected String getBundle() {
            // The branding file that serve writes, "com.brinorio.branding.demo.json", carries this
            // same bundle name.
            return "com.brinorio.branding.demo";
        }
    }

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so every test edits its
     * own copy of the seed data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only serve sets this, and stop() dereferences it, so each test must call serve or serveText
     * before it ends.
     */
    private StubServer server;
    private final Device device = new Device(System.out);

    /** Serves the seed data with this branding configuration for the build (null for none); gives the data folder. */
    private File serve(String configuration) throws Exception {
        File data = folder.newFolder();
        FileUtils.copyDirectory(Servers.seedData(), data);
        // The copy's file for this build is deleted first, so serve(null) leaves the build with no
        // configuration; delete() simply returns false if the file was absent.
        File branding = new File(data, "branding/com.brinorio.branding.demo.json");
        branding.delete();
        if (configuration != null) {
            // The chosen file comes from the untouched seed data and is stored under the build's
            // name, e.g. serve("com.brinorio.branding.multi.json") serves the multi configuration
            // as the demo build's own.
            FileUtils.copyFile(new File(Servers.seedData(), "branding/" + configuration), branding);
        }
        // The server starts on the copy, so changing files in data never touches the shared seed
        // folder.
        server = Servers.start(data);
        return data;
    }

    /** Serves the seed data with this configuration text for the build. */
    private void serveText(String configuration) throws Exception {
        // serve(null) starts the server without a branding file for the build; the given text is
        // then written under the build's file name in the returned folder.
        FileUtils.writeStringToFile(new File(serve(null), "branding/com.brinorio.branding.demo.json"), configuration, "UTF-8");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void assertShows(int text) {
        // The expected text is read from the app's resources through the device context, and the
        // screen dump is the failure message.
        assertTrue(device.screen(), device.screen().contains(device.getContext().getString(text)));
    }

    @Test
    public void signUpWithANewAddressEndsInTheApp_badInputShowsItsDialogs() throws Exception {
        serve("com.brinorio.branding.demo.json");
        device.launch(device.launcherIntent());
        device.tap("sign_up_button");
        device.tap("action_button");
        // Submitting the empty form gives the invalid-input dialog before any address is checked.
        assertShows(R.string.invalid_input_message);
        device.tap("OK");
        device.type("email", "not-an-address");
        device.tap("action_button");
        assertShows(R.string.invalid_email_address_error);
        device.tap("OK");
        device.type("email", "sam@example.com"); // already registered
        device.tap("action_button");
        assertTrue(device.screen().contains("already registered"));
        device.tap("OK");
        device.type("email", " New.User@Example.com ");
        device.tap("action_button");
        device.top(ViewActivity.class);
        assertEquals("new.user@example.com", Env.getUserName(device.getContext()));
    }

    @Test
    public void logInChecksThePassword_resetAnswersForKnownAddressesOnly() throws Exception {
        serve("com.brinorio.branding.multi.json");
        device.launch(device.launcherIntent());
        device.choose("spinner", "Sample Jobs (log in only)");
        // Choosing the log-in-only entry is expected to show the question for log-in-only
        // environments.
        assertShows(R.string.only_log_in_question);
        device.tap("log_in_button");
        device.choose("spinner", "Backup"); // only the selected environments are listed
        device.tap("forgot_password");
        device.choose("spinner", "Backup");
        device.type("email", "nobody@example.com");
        device.tap("submit_button");
        assertTrue(device.screen().contains("No account"));
        device.tap("OK");
        device.type("email", "sam@example.com");
        device.tap("submit_button");
        // A known address ends on LoginActivity, ready for the password steps below.
        device.top(LoginActivity.class);

        device.type("email", "sam@example.com");
        device.type("password", "wrong");
        device.tap("action_button");
        assertShows(R.string.log_in_failed);
        device.tap("OK");
        device.type("password", "secret");
        device.tap("action_button");
        device.top(ViewActivity.class);
    }

    @Test
    public void aLogoThatFailsStillShowsTheButtons_anAppWithoutEnvironmentsOpensItsLogIn() throws Exception {
        // This app has a logo path and no environments; tapping log in is still expected to reach
        // LoginActivity.
        serveText("{\"apps\": [{\"name\": \"sample\", \"label\": \"Sample\", \"logo_file_name\": \"{server}/config/none.png\"}]}");
        device.launch(device.launcherIntent());
        device.tap("log_in_button");
        device.top(LoginActivity.class);
    }

    @Test
    public void anUnreadableConfigurationFallsBackToEnrolment() throws Exception {
        // Two apps that carry only names are expected to send the launch to enrolment with
        // sign-ups off.
        serveText("{\"apps\": [{\"name\": \"a\"}, {\"name\": \"b\"}]}");
        device.launch(device.launcherIntent());
        device.top(EnrollActivity.class);
        assertFalse(Env.getSettings(device.getContext()).getUseSignUps());
    }

    @Test
    public void anUnreachableServerOffersRetry_anUnknownBuildFallsBackToEnrolment() throws Exception {
        serve(null);
        String configuration = System.getProperty("brinorio.configuration.url");
        // The property is saved and then pointed at port 9 on the loopback address, where the test
        // expects no configuration to be served, so the network error shows.
        System.setProperty("brinorio.configuration.url", "http://127.0.0.1:9/");
        device.launch(device.launcherIntent());
        assertShows(R.string.config_network_error);
        // The saved URL is put back before Retry, so the retry asks the stub server; with no
        // branding file for this build, it then falls back to enrolment.
        System.setProperty("brinorio.configuration.url", configuration);
        device.tap("retry_button");
        device.top(EnrollActivity.class);
    }
}
