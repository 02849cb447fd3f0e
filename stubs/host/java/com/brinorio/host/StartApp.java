package com.brinorio.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the app on Robolectric (AppHost) with the server in stubs/.
 * Options: --enrolled (the device starts enrolled for the sample app), --intent <uri> (open this
 * link at start, as another app would), --bundle <id> (the package name of a branded build),
 * --data <folder> (the server's data folder, kept as it is; by default a fresh copy of the seed data).
 */
public final class StartApp {
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--enrolled")) {
                System.setProperty("host.enrolled", "true");
            } else if (args[i].equals("--intent") && i + 1 < args.length) {
                System.setProperty("host.intent", args[++i]);
            } else if (args[i].equals("--bundle") && i + 1 < args.length) {
                System.setProperty("host.bundle", args[++i]);
            } else if (args[i].equals("--data") && i + 1 < args.length) {
                System.setProperty("host.data", args[++i]);
            } else {
                System.err.println("Unknown option " + args[i]);
                System.exit(2);
            }
        }
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        // Robolectric leaves threads behind; end the process explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
