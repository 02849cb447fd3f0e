package com.brinorio.rhino;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The app developer's log, shown on the diagnostics screen: errors met while running views, and
 * what scripts write with console.log, console.warn and console.error. Only the latest
 * MAX_MESSAGES are kept.
 */
public class DevLog {
    public enum Severity {
        INFO, WARNING, ERROR
    }

    private static final int MAX_MESSAGES = 200;
    private static final DevLog instance = new DevLog();

    private final LinkedList<Message> messages = new LinkedList<Message>();

    public static DevLog getInstance() {
        return instance;
    }

    public synchronized Message log(Severity severity, String text, Throwable t) {
        Message message = new Message(severity, text, t);
        messages.add(message);
        if (messages.size() > MAX_MESSAGES) {
            messages.removeFirst();
        }
        return message;
    }

    public Message error(String text, Throwable t) {
        return log(Severity.ERROR, text, t);
    }

    /**
     * The latest messages, at most max, oldest first.
     */
    public synchronized List<Message> getMessages(int max) {
        return new ArrayList<Message>(messages.subList(Math.max(0, messages.size() - max), messages.size()));
    }

    public synchronized void markAllAsRead() {
        for (Message message : messages) {
            message.read();
        }
    }

    public synchronized void clear() {
        messages.clear();
    }

    /**
     * One entry. It is unread until shown to the user.
     */
    public static class Message {
        private Severity severity;
        private String text;
        private Throwable throwable;
        private boolean read;

        private Message(Severity severity, String text, Throwable throwable) {
            this.severity = severity;
            this.text = text;
            this.throwable = throwable;
        }

        public Severity getSeverity() {
            return severity;
        }

        public boolean isRead() {
            return read;
        }

        /** Marks the message as read and returns it. */
        public Message read() {
            read = true;
            return this;
        }

        @Override
        public String toString() {
            return severity + ": " + text + (throwable == null ? "" : " (" + (throwable.getMessage() == null ? throwable : throwable.getMessage()) + ")");
        }
    }
}
