package com.brinorio.android.impl;

import android.util.Log;

import com.brinorio.log.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

/**
 * The app's log on Android: every logger writes to the system log, and the latest lines are kept
 * for the diagnostics report.
 */
public class AndroidLog implements Logger.Output {
    private static final int KEPT_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<String>();

    /** Makes every Logger write here. */
    public static void install() {
        Logger.setOutput(new AndroidLog());
    }

    @Override
    public void write(int level, String name, String message, Throwable t) {
        Log.println(level, name, t == null ? message : message + "\n" + Log.getStackTraceString(t));
        String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()) + " " + "??VDIWE".charAt(level)
                + "/" + name + ": " + message + (t == null ? "" : " (" + t + ")");
        synchronized (lines) {
            lines.addLast(line);
            if (lines.size() > KEPT_LINES) {
                lines.removeFirst();
            }
        }
    }

    /** The latest log lines, oldest first. */
    public static String readLog() throws IOException {
        StringBuilder log = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                log.append(line).append('\n');
            }
        }
        return log.toString();
    }
}
