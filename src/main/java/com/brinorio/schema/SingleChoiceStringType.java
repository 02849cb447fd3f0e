/*
 * Single-choice type over string codes, each with a display label and kept in insertion order; the
 * code itself is what goes to JSON and protobuf.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceStringType extends Type<String> implements ChoiceType {
    private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

    public SingleChoiceStringType() {
        super(String.class);
    }

    public void addOption(String value, String label) {
        // Adding an existing code replaces its label in place.
        options.put(value, label);
    }

    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public boolean hasOption(Object value) {
        // Matches by code using equals, not by label.
        return options.containsKey(value);
    }

    @Override
    public String toString() {
        return "single-choice " + options;
    }

    @Override
    public String getName() {
        return "single-choice";
    }

    @Override
    protected String valueToString(String value, String format) {
        // A code with no label prints as an empty string.
        String label = options.get(value);
        if (label == null)
            label = "";
        return label;
    }

    @Override
    public Object asJSONImplementation(String value) {
        return value;
    }

    @Override
    protected String fromJSONImplementation(Object value) {
        // A non-String value throws ClassCastException here, which Type.fromJSON turns into null.
        return (String) value;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.TEXT);
        v.setText((String) value);
        return v.build();
    }
}
