/*
 * Boolean schema type with an optional label for true and for false, kept in insertion order; the
 * labels drive display text, while JSON and protobuf carry the raw value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceBooleanType extends Type<Boolean> implements ChoiceType {
    private LinkedHashMap<Boolean, String> options = new LinkedHashMap<Boolean, String>();

    public SingleChoiceBooleanType() {
        this(new LinkedHashMap<Boolean, String>());
    }

    public SingleChoiceBooleanType(Map<Boolean, String> options) {
        super(Boolean.class);
        for (Map.Entry<Boolean, String> entry : options.entrySet()) {
            addOption(entry.getKey(), entry.getValue());
        }
    }

    public void addOption(boolean value, String option) {
        options.put(value, option);
    }

    @Override
    public boolean hasOption(Object value) {
        // The key must be a Boolean: an Integer 1 is not an option even when true is.
        return options.containsKey(value);
    }

    @Override
    public Map<Boolean, String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "boolean " + options;
    }

    @Override
    public String getName() {
        return "boolean";
    }

    @Override
    protected String valueToString(Boolean value, String format) {
        // A value with no label prints as an empty string rather than failing.
        String label = options.get(value);
        if (label == null)
            label = "";
        return label;
    }

    @Override
    public Object asJSONImplementation(Boolean value) {
        return value;
    }

    @Override
    protected Boolean fromJSONImplementation(Object value) {
        // Numbers are read as nonzero-is-true, so 2 and -0.5 give true and 0.0 gives false; any
        // other class, such as the string "true", gives null.
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Integer)
            return ((Integer) value) != 0;
        if (value instanceof Long)
            return ((Long) value) != 0;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return null;
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.NUMERIC);
        // Encoded as NUMERIC 1 or 0; null never reaches here because toPb handles it.
        if (value.equals(Boolean.TRUE))
            v.setNumeric(1);
        else
            v.setNumeric(0);
        return v.build();
    }
}
