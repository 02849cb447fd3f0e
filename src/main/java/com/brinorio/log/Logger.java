/*
 * Loggers hold only a name, and every call hands its level, name, message and throwable to one
 * shared static output. setOutput swaps that output for all loggers at once, including those made
 * earlier and SYSTEM, because each write reads the field when it runs. The default output ignores
 * the level and prints to standard error.
 */
package com.brinorio.log;

/**
 * Named loggers that write to one output, which the platform may replace (see setOutput).
 */
public class Logger {
    /**
     * These levels are only passed on to the output; nothing here filters messages by level.
     */
    public static final int TRACE = 2, DEBUG = 3, INFO = 4, WARN = 5, ERROR = 6;

    /** Where every logger writes. */
    public interface Output {
        void write(int level, String name, String message, Throwable t);
    }

    /**
     * Volatile, so an output set on one thread is used by logging on other threads.
     */
    private static volatile Output output = new Output() {
        @Override
        public void write(int level, String name, String message, Throwable t) {
            System.err.println(name + ": " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    };

    public static final Logger SYSTEM = get("System");

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger get(String name) {
        // Each call makes a new logger, so two loggers with the same name write alike but are
        // different objects.
        return new Logger(name);
    }

    public static void setOutput(Output newOutput) {
        output = newOutput;
    }

    public void trace(String message) {
        output.write(TRACE, name, message, null);
    }

    public void debug(String message) {
        output.write(DEBUG, name, message, null);
    }

    public void info(String message) {
        output.write(INFO, name, message, null);
    }

    public void warn(String message) {
        output.write(WARN, name, message, null);
    }

    public void warn(String message, Throwable t) {
        output.write(WARN, name, message, t);
    }

    public void error(String message) {
        output.write(ERROR, name, message, null);
    }

    public void error(String message, Throwable t) {
        output.write(ERROR, name, message, t);
    }

    public void error(Throwable t) {
        // The throwable's toString becomes the message, so the output also gets its class name.
        output.write(ERROR, name, String.valueOf(t), t);
    }

    /** Logs the memory in use, so a log shows how close the process is to its limit. */
    public void logStatus() {
        Runtime runtime = Runtime.getRuntime();
        // Memory used is total minus free, in whole KB; for example, 3 MB total with 1 MB free
        // logs 2048 KB.
        info("Memory used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB of "
                + runtime.maxMemory() / 1024 + " KB");
    }
}
