/*
 * Single-choice type whose options map integer codes to labels in insertion order, and which
 * numbers options added without a code.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceIntegerType extends Type<Integer> implements ChoiceType {
    /**
     * Highest code added so far; starting at -1 makes the first auto-numbered option 0.
     */
    private int largest = -1;
    private LinkedHashMap<Integer, String> options = new LinkedHashMap<Integer, String>();

    public SingleChoiceIntegerType(Map<Integer, String> options) {
        super(Integer.class);
        for (Map.Entry<Integer, String> entry : options.entrySet()) {
            addOption(entry.getKey(), entry.getValue());
        }
    }

    public SingleChoiceIntegerType() {
        this(new LinkedHashMap<Integer, String>());
    }

    public void addOption(int value, String option) {
        // Re-adding a code replaces its label but keeps its original position in the map.
        options.put(value, option);
        largest = Math.max(largest, value);
    }

    public void addOption(String option) {
        // Takes the next code above the largest: after addOption("a") gets 0 and addOption(5, "b")
        // runs, addOption("c") gets 6. Negative codes never lower largest.
        addOption(largest + 1, option);
    }

    @Override
    public boolean hasOption(Object value) {
        return options.containsKey(value);
    }

    @Override
    public Map<Integer, String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "single-choice-integer " + options;
    }

    @Override
    public String getName() {
        return "single-choice-integer";
    }

    @Override
    protected String valueToString(Integer value, String format) {
        String label = options.get(value);
        if (label == null)
            label = "";
        return label;
    }

    @Override
    public Object asJSONImplementation(Integer value) {
        return value;
    }

    @Override
    protected Integer fromJSONImplementation(Object value) {
        // Any Number is truncated, so 3.7 becomes 3; a non-Number throws ClassCastException, which
        // Type.fromJSON turns into null.
        return ((Number) value).intValue();
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.NUMERIC);
        v.setNumeric((Integer) value);
        return v.build();
    }
}
