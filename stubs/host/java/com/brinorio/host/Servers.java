package com.brinorio.host;

import android.content.Context;

import com.brinorio.UUID;
import com.brinorio.android.Env;
import com.brinorio.server.StubServer;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Starts the server in stubs/ for a run on a copy of its seed data (stubs/server/data), and points
 * the app's settings at it.
 */
public class Servers {
    public static final String SAMPLE_KEY = "sample-key";

    /** The seed data folder: stubs/server/data, found through the system property stubs.dir. */
    public static File seedData() {
        return new File(System.getProperty("stubs.dir", "../stubs"), "server/data");
    }

    /**
     * The outside address that the app's network check tries, when the app's server does not
     * answer: one for the process, as the app reads the setting once.
     */
    private static StubServer internet;

    /** Starts a server on a fresh copy of the seed data, or on the given folder as it is. */
    public static StubServer start(File data) throws IOException {
        if (data == null) {
            data = Files.createTempDirectory("server").toFile();
            FileUtils.copyDirectory(seedData(), data);
        }
        StubServer server = StubServer.start(data, 0);
        System.setProperty("brinorio.configuration.url", server.getConfigUrl());
        if (internet == null) {
            internet = StubServer.start(seedData(), 0);
        }
        System.setProperty("brinorio.connectivity.url", internet.getConfigUrl() + "online.txt");
        return server;
    }

    /** Enrols the device for the sample app, as an enrolment would, without the screens. */
    public static void enrol(StubServer server, Context context) throws IOException {
        server.addEnrollmentKey(SAMPLE_KEY, "sample", "Sam Sample", "sam@example.com");
        Map<String, Object> device = server.enrollDevice(SAMPLE_KEY);
        Env.getSettings(context).enroll(server.getBaseUrl(), UUID.from((String) device.get("enrollment_id")),
                (Long) device.get("enrollment_key"), UUID.from((String) device.get("user_id")),
                (String) device.get("user_name"), (String) device.get("account_id"), (String) device.get("account_label"));
    }
}
